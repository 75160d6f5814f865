/*
 * Text field with Ajax autocompletion that turns the submitted text back into one of the suggested
 * objects. The behavior's choice callback records the last typed input, and the converter later
 * calls getChoices again with that input, matching each choice's text value against the submitted
 * string. Subclasses supply the choices and may override how an object is shown; the same text
 * value feeds both the suggestion list and the conversion, so the two must agree.
 */
package com.nortetix.wicket.component;

import java.util.Iterator;
import java.util.Locale;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.extensions.ajax.markup.html.autocomplete.AbstractAutoCompleteTextRenderer;
import org.apache.wicket.extensions.ajax.markup.html.autocomplete.AutoCompleteBehavior;
import org.apache.wicket.extensions.ajax.markup.html.autocomplete.IAutoCompleteRenderer;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.convert.IConverter;

public abstract class AutoCompleteTextField extends TextField
{
    /**
     * Set on each suggestion request; until the first request it is null, and getChoices then
     * receives null during conversion.
     */
    private String lastInput;

    protected AutoCompleteTextField(final String id)
    {
        this(id, null, false);
    }

    protected AutoCompleteTextField(final String id, final boolean preselect)
    {
        this(id, null, preselect);
    }

    @SuppressWarnings("serial")
    public AutoCompleteTextField(final String id, final IModel model, final boolean preselect)
    {
        super(id, model, Object.class);
        // Switches off the browser's own remembered-input suggestions for this field.
        add(new AttributeModifier("autocomplete", "off"));

        final IAutoCompleteRenderer renderer = new AbstractAutoCompleteTextRenderer()
        {
            protected String getTextValue(final Object object)
            {
                return AutoCompleteTextField.this.getTextValue(object);
            }
        };
        add(new AutoCompleteBehavior(renderer, preselect)
        {
            private static final long serialVersionUID = 1L;
            protected Iterator getChoices(final String input)
            {
                lastInput = input;
                return AutoCompleteTextField.this.getChoices(input);
            }
        });
    }

    @Override
    public final IConverter getConverter(Class type)
    {
        return new IConverter()
        {
            @Override
            public Object convertToObject(String value, Locale locale)
            {
                if (value == null)
                {
                    return null;
                }
                // Example: input "ab" gave choices A and B with text "Abc" and "Abd"; submitting
                // "Abd" returns B, and a value matching no choice converts to null rather than
                // failing.
                Iterator it = getChoices(lastInput);
                while (it.hasNext())
                {
                    Object obj = it.next();
                    String tmp = getTextValue(obj);
                    if (value.equals(tmp))
                    {
                        return obj;
                    }
                }
                return null;
            }

            @Override
            public String convertToString(Object value, Locale locale)
            {
                return getTextValue(value);
            }
        };
    }

    protected abstract Iterator getChoices(String input);

    protected String getTextValue(final Object object){
        return String.valueOf(object);
    }
}
