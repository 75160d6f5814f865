/*
 * Date converter that picks its parser by whether the text contains a space.
 */
package com.nortetix.wicket.convert;

import com.nortetix.format.FlexibleDateFormat;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.wicket.util.convert.converter.AbstractConverter;
import org.apache.wicket.util.string.Strings;

public class FlexibleDateTimeConverter extends AbstractConverter
{
    @Override
    protected Class getTargetType() {
        return Date.class;
    }

    @Override
    public Object convertToObject(String value, Locale locale) {
        // Null or empty input converts to null rather than failing.
        if (Strings.isEmpty(value)) {
            return null;
        }
        // Text without a space goes to the flexible date format; any space switches to the
        // default-locale date-time format, not one for the given locale.
        int spaceIndex = value.indexOf(' ');
        if (spaceIndex == -1) {
            return parse(new FlexibleDateFormat(), value, locale);
        }
        return parse(DateFormat.getDateTimeInstance(), value, locale);
    }
}
