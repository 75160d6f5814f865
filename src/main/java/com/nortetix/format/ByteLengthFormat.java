/*
 * Writes a byte count in the largest unit under 1024, from bytes up to TB.
 */
package com.nortetix.format;

import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a number of bytes as bytes, KB, MB, GB or TB; null formats as nothing.
 */
public class ByteLengthFormat extends Format
{
    private static final String[] UNITS = {"bytes", "KB", "MB", "GB", "TB"};

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos)
    {
        if (obj == null)
        {
            return toAppendTo;
        }
        double value = ((Number) obj).doubleValue();
        int unit = 0;
        // Divides by 1024 per step, stopping at TB; so 1536 gives 1.5 KB and 500 gives 500 bytes.
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1)
        {
            value /= 1024;
            unit++;
        }
        // Bytes show no decimals and larger units one at most; an object that is not a Number
        // fails the cast above.
        return toAppendTo.append(new DecimalFormat(unit == 0 ? "#,##0" : "#,##0.#").format(value)).append(' ').append(UNITS[unit]);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos)
    {
        throw new UnsupportedOperationException();
    }
}
