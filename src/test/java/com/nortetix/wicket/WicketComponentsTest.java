/*
 * Exercises the library's Wicket components, converters, URL mapper and behaviour inside
 * WicketTester. Most tests build a MarkupPage with inline markup, attach the component under test
 * by wicket:id, render it and inspect the HTML, or submit a form or click a link through the
 * tester. The converter and model tests call the objects directly without rendering. JUnit makes a
 * new instance for each test, so each test gets its own tester and application, and tearDown
 * destroys it.
 */
package com.nortetix.wicket;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

import com.nortetix.wicket.behavior.DateProperBehavior;
import com.nortetix.wicket.component.AutoCompleteTextField;
import com.nortetix.wicket.component.StandardExceptionPage;
import com.nortetix.wicket.component.StaticDropDownChoice;
import com.nortetix.wicket.component.StaticImage;
import com.nortetix.wicket.component.URLDownloadLink;
import com.nortetix.wicket.convert.FileConverter;
import com.nortetix.wicket.convert.FormatConverter;
import com.nortetix.wicket.jpa.EqualsImplementingModel;
import com.nortetix.wicket.mapper.MountedMapperWithoutPageComponentInfo;
import org.apache.wicket.extensions.ajax.markup.html.autocomplete.AutoCompleteBehavior;
import org.apache.wicket.core.request.handler.BookmarkablePageRequestHandler;
import org.apache.wicket.core.request.handler.PageProvider;
import org.apache.wicket.markup.MarkupException;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.convert.ConversionException;
import org.apache.wicket.util.convert.IConverter;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WicketComponentsTest
{
    /**
     * One tester per test instance; the mapper test mounts a path on its application, and that
     * mount stays local to the test.
     */
    private final WicketTester tester = new WicketTester();

    @AfterEach
    void tearDown()
    {
        tester.destroy();
    }

    @Test
    void autoCompleteSuggestsChoicesAndConvertsTheirTextBack()
    {
        // Starts empty; only the form submits below set it.
        Model<File> model = new Model<>();
        MarkupPage page = new MarkupPage("<form wicket:id=\"form\"><input type=\"text\" wicket:id=\"fruit\"/></form>");
        Form<Void> form = new Form<>("form");
        page.add(form);
        // The overrides define both directions: getChoices filters three File objects by name
        // prefix, and getTextValue renders a choice as its name, which the field must map back to
        // the File on submit.
        AutoCompleteTextField field = new AutoCompleteTextField("fruit", model, false)
        {
            @Override
            protected Iterator getChoices(String input)
            {
                return Arrays.stream(new File[]{new File("apple"), new File("apricot"), new File("banana")})
                        .filter(f -> input == null || f.getName().startsWith(input)).iterator();
            }

            @Override
            protected String getTextValue(Object object)
            {
                return ((File) object).getName();
            }
        };
        form.add(field);
        tester.startPage(page);

        // The autocomplete behaviour reads the typed text from parameter "q"; executing it
        // directly returns suggestions, where "ap" should give apple and apricot but not banana.
        tester.getRequest().setParameter("q", "ap");
        tester.executeBehavior(field.getBehaviors(AutoCompleteBehavior.class).get(0));
        String suggestions = tester.getLastResponseAsString();
        assertTrue(suggestions.contains("apple") && suggestions.contains("apricot") && !suggestions.contains("banana"), suggestions);

        FormTester formTester = tester.newFormTester("form");
        // Text equal to a suggestion's name is expected to become that File in the model.
        formTester.setValue("fruit", "apricot");
        formTester.submit();
        assertEquals(new File("apricot"), model.getObject());

        formTester = tester.newFormTester("form");
        // "cherry" matches no choice, and the model, which held apricot, is expected to end up
        // null.
        formTester.setValue("fruit", "cherry");
        formTester.submit();
        assertNull(model.getObject());
    }

    @Test
    void staticDropDownChoiceSelectsTheOptionOfTheModel()
    {
        // The markup marks S as selected while the model holds "M", so rendering must move the
        // selection.
        MarkupPage page = new MarkupPage("<select wicket:id=\"size\"><option value=\"S\" selected=\"selected\">Small</option>"
                + "<option value=\"M\">Medium</option></select>");
        page.add(new StaticDropDownChoice("size", Model.of("M")));
        tester.startPage(page);
        String html = tester.getLastResponseAsString();
        // The option labels come from the markup and are kept; only the selected attribute
        // changes.
        assertTrue(html.contains("<option value=\"S\">Small</option>"), html);
        assertTrue(html.matches("(?s).*<option value=\"M\" selected[^>]*>Medium</option>.*"), html);
    }

    @Test
    void staticImageTakesItsSourceFromTheModel()
    {
        // The placeholder src is expected to be replaced by the model's path.
        MarkupPage page = new MarkupPage("<img wicket:id=\"logo\" src=\"placeholder.png\"/>");
        page.add(new StaticImage("logo", Model.of("/images/logo.png")));
        tester.startPage(page);
        assertTrue(tester.getLastResponseAsString().contains("src=\"/images/logo.png\""));

        // StaticImage on a span instead of an img is expected to fail at render with
        // MarkupException.
        MarkupPage wrongTag = new MarkupPage("<span wicket:id=\"logo\"></span>");
        wrongTag.add(new StaticImage("logo", Model.of("/images/logo.png")));
        assertThrows(MarkupException.class, () -> tester.startPage(wrongTag));
    }

    @Test
    void urlDownloadLinkStreamsTheContentUnderTheFileName(@TempDir File folder) throws Exception
    {
        // The stored name differs from the download name, so the Content-Disposition check shows
        // the header uses the name given to the link.
        File source = new File(folder, "source.bin");
        Files.writeString(source.toPath(), "report body");
        MarkupPage page = new MarkupPage("<a wicket:id=\"download\">Download</a>");
        page.add(new URLDownloadLink("download", source.toURI().toURL(), "report.txt"));
        tester.startPage(page);
        tester.clickLink("download");
        assertEquals("report body", tester.getLastResponseAsString());
        assertTrue(tester.getLastResponse().getHeader("Content-Disposition").contains("report.txt"));
    }

    @Test
    void standardExceptionPageShowsTitleAndMessage()
    {
        tester.startPage(new StandardExceptionPage("Backup failed", "The bucket did not answer"));
        tester.assertLabel("title", "Backup failed");
        tester.assertLabel("message", "The bucket did not answer");
    }

    /**
     * Public and static with a PageParameters constructor, so Wicket can create it from the
     * mounted URL.
     */
    public static class ReportPage extends MarkupPage
    {
        public ReportPage(PageParameters parameters)
        {
            super("<a wicket:id=\"refresh\">Refresh</a>", parameters);
            add(new Link<Void>("refresh")
            {
                @Override
                public void onClick()
                {
                    // Leaves a session message that the mapper test looks for to prove the click
                    // reached onClick.
                    getSession().info("refreshed");
                }
            });
        }
    }

    @Test
    void mountedMapperLeavesOutPageInfoAndListenerUrls()
    {
        tester.getApplication().mount(new MountedMapperWithoutPageComponentInfo("/report", ReportPage.class));
        PageParameters parameters = new PageParameters().add("year", "2024");
        // The expected URL carries only the mount path and the query parameter.
        assertEquals("report?year=2024", tester.urlFor(new BookmarkablePageRequestHandler(new PageProvider(ReportPage.class, parameters))).toString());

        tester.startPage(ReportPage.class, parameters);
        String href = tester.getTagByWicketId("refresh").getAttribute("href");
        // The link's href does not contain the mount path, yet clicking it must still run onClick.
        assertFalse(href.contains("report"), href);
        tester.clickLink("refresh");
        assertTrue(tester.getSession().getFeedbackMessages().hasMessage(m -> "refreshed".equals(m.getMessage().toString())));
    }

    @Test
    void convertersParseAndFormat() throws Exception
    {
        FileConverter fileConverter = new FileConverter();
        assertEquals(new File("notes.txt"), fileConverter.convertToObject("notes.txt", Locale.US));
        // Formatting returns the absolute path, so a relative file does not round-trip to the same
        // text.
        assertEquals(new File("notes.txt").getAbsolutePath(), fileConverter.convertToString(new File("notes.txt"), Locale.US));

        // The subclass supplies only a parse format; parsing and error handling come from
        // FormatConverter.
        FormatConverter dayConverter = new FormatConverter()
        {
            @Override
            protected Format getParseFormat(Locale locale)
            {
                return new SimpleDateFormat("yyyy-MM-dd");
            }
        };
        // GregorianCalendar months start at 0, so month 2 is March, matching "03" in the text.
        assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), dayConverter.convertToObject("2024-03-05", Locale.US));
        // Text the format cannot parse is expected to raise ConversionException.
        assertThrows(ConversionException.class, () -> dayConverter.convertToObject("March", Locale.US));

        // The shared Date converter is expected to accept several layouts: slashes with unpadded
        // numbers and a four-digit year, dashes with a two-digit year, and the JVM's default
        // date-time format.
        IConverter<Date> dates = WicketUtils.converterSupplier().getConverter(Date.class);
        assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), dates.convertToObject("3/5/2024", Locale.US));
        assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), dates.convertToObject("03-05-24", Locale.US));
        Date dateTime = new GregorianCalendar(2024, 2, 5, 13, 30).getTime();
        assertEquals(dateTime, dates.convertToObject(DateFormat.getDateTimeInstance().format(dateTime), Locale.US));
        assertThrows(ConversionException.class, () -> dates.convertToObject("someday", Locale.US));
    }

    @Test
    void equalsImplementingModelsAreEqualWhenTheirObjectsAre()
    {
        // Equality follows the wrapped object, even against a plain Model.
        assertEquals(new EqualsImplementingModel(Model.of("a")), Model.of("a"));
        assertNotEquals(new EqualsImplementingModel(Model.of("a")), Model.of("b"));
    }

    @Test
    void datePropperBehaviorLoadsItsScriptAndHooksTheField()
    {
        MarkupPage page = new MarkupPage("<form wicket:id=\"form\"><input type=\"text\" wicket:id=\"due\"/></form>");
        Form<Void> form = new Form<>("form");
        page.add(form.add(new TextField<>("due", Model.of("")).add(new DateProperBehavior())));
        tester.startPage(page);
        String html = tester.getLastResponseAsString();
        // (?s) lets .* cross line breaks; the script whose src contains dateProper and ends in .js
        // must appear inside the head.
        assertTrue(html.matches("(?s)<html><head>.*<script[^>]*src=\"[^\"]*dateProper[^\"]*\\.js\".*</head>.*"), html);
        // The behaviour must also add an onchange handler that passes the field itself to
        // dateProper.
        assertTrue(html.contains("onchange=\"dateProper(this);\""), html);
    }
}
