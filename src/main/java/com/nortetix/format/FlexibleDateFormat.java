/*
 * Parses a date from loose text by normalising it into one of three fixed patterns and parsing it
 * strictly, and formats dates as MM/dd/yyyy.
 */
package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a date typed loosely: month/day/year with '/', '-' or '.' between, a year of two or four
 * digits or none (this year), or year-month-day. Writes MM/dd/yyyy.
 */
public class FlexibleDateFormat extends Format
{
    private static final Pattern ISO_DATE = Pattern.compile("\\d{4}-\\d{1,2}-\\d{1,2}");
    private static final Pattern US_DATE = Pattern.compile("(\\d{1,2})[/.-](\\d{1,2})(?:[/.-](\\d{2}|\\d{4}))?");

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
        return new SimpleDateFormat("MM/dd/yyyy").format(obj, toAppendTo, pos);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
        // Reads everything from the parse position to the end, so a match must take the whole rest
        // of the string, trimmed.
        String text = source.substring(pos.getIndex()).trim();
        Matcher isoDate = ISO_DATE.matcher(text);
        Matcher usDate = US_DATE.matcher(text);
        String pattern;
        if (isoDate.matches())
        {
            pattern = "yyyy-M-d";
        }
        else if (usDate.matches())
        {
            // With no year the current one is used, so "3.7" becomes "3/7/" plus this year and is
            // read with M/d/yyyy.
            String year = usDate.group(3) == null ? String.valueOf(Calendar.getInstance().get(Calendar.YEAR)) : usDate.group(3);
            text = usDate.group(1) + '/' + usDate.group(2) + '/' + year;
            // A two-digit year is read by yy, which places it within 80 years before and 20 years
            // after now.
            pattern = year.length() == 2 ? "M/d/yy" : "M/d/yyyy";
        }
        else
        {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects dates such as 2/30 instead of rolling them into March.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        if (date == null || position.getIndex() != text.length())
        {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
        // On success the whole source counts as used; on failure the index stays put and the error
        // index marks where the text began.
        pos.setIndex(source.length());
        return date;
    }
}
