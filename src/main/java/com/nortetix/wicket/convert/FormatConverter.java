/*
 * Base converter that parses and formats through java.text Format objects chosen per locale;
 * subclasses give the parse format, and output reuses it unless overridden.
 */
package com.nortetix.wicket.convert;

import java.text.Format;
import java.text.ParseException;
import java.util.Locale;

import org.apache.wicket.util.convert.ConversionException;
import org.apache.wicket.util.convert.IConverter;

public abstract class FormatConverter implements IConverter
{
    protected abstract Format getParseFormat(Locale locale);
    
    protected Format getOutputFormat(Locale locale) {
        return getParseFormat(locale);
    }
    
    @Override
    public Object convertToObject(String value, Locale locale) {
        // Null converts to null in both directions.
        if (value == null) {
            return null;
        }
        try {
            // parseObject throws ParseException when the start of the text cannot be parsed,
            // wrapped here as a ConversionException; trailing unparsed text is ignored.
            return getParseFormat(locale).parseObject(value);
        } catch (ParseException ex) {
            throw new ConversionException(ex);
        }
    }
    
    @Override
    public String convertToString(Object value, Locale locale) {
        if (value == null) {
            return null;
        }
        return getOutputFormat(locale).format(value);
    }
}
