package com.nortetix.format;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads a date typed loosely: month/day/year with '/', '-' or '.' between, a year of two or four
 * digits or none (this year), or year-month-day. Writes MM/dd/yyyy.
 */
public class FlexibleDateFormat extends Format
{
    private static final String[] PATTERNS = {"yyyy-M-d", "M/d/yyyy", "M/d/yy", "M/d"};

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
        return new SimpleDateFormat("MM/dd/yyyy").format(obj, toAppendTo, pos);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
        String text = source.substring(pos.getIndex()).trim();
        String slashed = text.matches("\\d{4}-.*") ? text : text.replace('-', '/').replace('.', '/');
        for (String pattern : PATTERNS)
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            if (pattern.endsWith("yy") && !pattern.endsWith("yyyy") && !slashed.matches(".*/\\d{2}"))
            {
                continue;
            }
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(slashed, position);
            if (date != null && position.getIndex() == slashed.length())
            {
                if (pattern.equals("M/d"))
                {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    calendar.setTime(date);
                    calendar.set(Calendar.YEAR, year);
                    date = calendar.getTime();
                }
                pos.setIndex(source.length());
                return date;
            }
        }
        pos.setErrorIndex(pos.getIndex());
        return null;
    }
}
