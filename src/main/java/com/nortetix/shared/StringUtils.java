/*
 * Small string helpers: joining any objects with a separator, null-aware emptiness checks, and
 * masking a character range with asterisks.
 */
package com.nortetix.shared;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class StringUtils
{
    public static final String CR = System.lineSeparator();

    private StringUtils() {}

    public static String join(Object[] values, String separator)
    {
        // String.valueOf turns null elements into the text "null" instead of throwing.
        return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
    }

    public static String join(String separator, Object... values)
    {
        return join(values, separator);
    }

    public static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }

    public static boolean nonEmpty(String value)
    {
        return !isEmpty(value);
    }

    /**
     * Replaces the characters from index from (inclusive) to to (exclusive) with asterisks.
     */
    public static String redactString(String value, int from, int to)
    {
        // Math.max keeps the asterisk count from going negative; for example
        // redactString("abcdef", 1, 4) gives "a***ef".
        return value.substring(0, from) + "*".repeat(Math.max(0, to - from)) + value.substring(to);
    }

    public static String emptyStringForNull(String value)
    {
        return value == null ? "" : value;
    }
}
