/*
 * Form component that renders select options written in the page markup itself, marking as
 * selected the option whose value equals the model's string form. It walks the markup elements
 * inside the component tag, re-parses each one, copies text between tags unchanged and rewrites
 * each opening tag's selected attribute, then stops at the matching close tag. If an element
 * cannot be parsed it logs a warning and falls back to the default body rendering.
 */
package com.nortetix.wicket.component;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupElement;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.parser.XmlPullParser;
import org.apache.wicket.markup.parser.XmlTag;
import org.apache.wicket.model.IModel;

public class StaticDropDownChoice extends FormComponent
{
    private static final Logger log = Logger.getLogger(StaticDropDownChoice.class.getName());

    public StaticDropDownChoice(String id, IModel model)
    {
        super(id, model);
    }

    @Override
    public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag)
    {
        // A null model object becomes the string "null", which only an option with that literal
        // value would match.
        String modelValue = String.valueOf(getModelObject());

        MarkupElement element;
        while ((element = markupStream.get()) != null)
        {
            // The component's own close tag ends the loop and is written out before breaking.
            if (element.closes(openTag))
            {
                getResponse().write(element.toCharSequence());
                break;
            }

            try
            {
                XmlPullParser parser = new XmlPullParser();
                parser.parse(element.toCharSequence());

                XmlTag tag;
                // Marks how far this element's text has been written; each tag writes from here up
                // to its own end.
                int pos = 0;
                while((tag = parser.nextTag()) != null)
                {
                    int end;
                    if (!tag.isClose())
                    {
                        getResponse().write(parser.getInput(pos, tag.getPos()));
                        // Example: for the text x<option value="2"> with pos 0, the "x" before the
                        // tag is written first, then the rewritten tag, and end moves just past
                        // the tag.
                        end = tag.getPos() + tag.getLength();

                        // <option value="" selected />
                        // <option value="" />

                        if (modelValue != null && modelValue.equals(tag.getAttributes().getString("value")))
                        {
                            // Matching options gain selected and all others lose it, so any
                            // selection in the markup is overridden by the model.
                            tag.put("selected", (String) null);
                        }
                        else
                        {
                            tag.remove("selected");
                        }

                        getResponse().write(tag.toCharSequence());
                    }
                    else
                    {
                        // Close tags are copied exactly as written, together with any text between
                        // pos and the tag.
                        int len = tag.getPos() + tag.getLength() - pos;
                        end = pos + len;
                        getResponse().write(parser.getInput(pos, end));
                    }
                    pos = end;
                }
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "Could not parse <select> element; adding original unmodified content", e);
                super.onComponentTagBody(markupStream, openTag);
            }

            markupStream.next();
        }
    }
}
