/*
 * Builds string comparators for key values read from SQL columns, and picks the ordering from a
 * java.sql.Types code. comparatorForSqlType maps the code to case-insensitive text, whole-number
 * or floating-point ordering, and falls back to text with a logged warning. All of these
 * comparators share one base compare, which settles identical, null and empty strings itself and
 * passes only two distinct non-empty strings to the subclass. A compound comparator splits a
 * two-part key at a delimiter and orders by the first part, then by the second, so each column of
 * a two-column key keeps its own rule.
 */
package com.nortetix.sync;

import java.sql.Types;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public final class SqlComparators
{

    /**
     * Receives the warnings for columns whose type has no specific ordering.
     */
    private static final Logger log = Logger.getLogger(SqlComparators.class.getName());

    private SqlComparators() {}

    /**
     * tableName and fieldName are used only in the warning text.
     */
    public static @NotNull Comparator<String> comparatorForSqlType(int type, String tableName, String fieldName)
    {
        switch (type)
        {
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                return new CaseInsensitiveStringComparator();

            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.BIT:
            case Types.BOOLEAN:
                return new IntegerNodeIdComparator();

            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.DECIMAL:
                return new FloatingPointNodeIdComparator();

            // Types.OTHER has no fixed meaning, so its values are compared as text.
            case Types.OTHER:
                log.log(Level.WARNING, tableName + '.' + fieldName + " column type is Types.OTHER, will compare as a string");
                return new CaseInsensitiveStringComparator();

            default:
                log.log(Level.WARNING, tableName + '.' + fieldName + " is an unknown SQL type: " + type + ", will compare as a string");
                return new CaseInsensitiveStringComparator();
        }
    }

    public static @NotNull Comparator<String> compoundComparator(String delimiter, Comparator<String> comparator1, Comparator<String> comparator2)
    {
        return new CompoundComparator(delimiter, comparator1, comparator2);
    }

    public static Comparator<String> compoundComparator(String delimiter,
                                                        int type1, String tableName1, String fieldName1,
                                                        int type2, String tableName2, String fieldName2)
    {
        // Each part gets its own ordering. With delimiter "|", a text type and then an integer
        // type, "a|10" against "A|9" ties on the first part and is positive on the second.
        Comparator<String> comparator1 = comparatorForSqlType(type1, tableName1, fieldName1);
        Comparator<String> comparator2 = comparatorForSqlType(type2, tableName2, fieldName2);
        return compoundComparator(delimiter, comparator1, comparator2);
    }

    private static abstract class AbstractStringComparator implements Comparator<String>
    {
        /**
         * Null sorts below every string, including the empty string, and the empty string sorts
         * below any non-empty one. Equal text returns 0 before any parsing.
         */
        public final int compare(String o1, String o2)
        {
            if (o1 == o2)
                return 0;
            if (o1 == null)
                return -1;
            if (o2 == null)
                return 1;

            if (o1.equals(o2))
                return 0;
            // o1 & o2 are not equal value, but might still be equal numeric values.
            // I.e. 4 may equal 4.0
            if (o1.length() == 0)
                return o2.length() == 0 ? 0 : -1;
            if (o2.length() == 0)
                return 1;

            return compareNonEmpty(o1, o2);
        }

        /**
         * Called only with two non-empty strings that differ as text.
         */
        abstract int compareNonEmpty(String o1, String o2);
    }

    // Compares the values as long integers
    private static final class IntegerNodeIdComparator extends AbstractStringComparator
    {

        int compareNonEmpty(String o1, String o2)
        {
            // A leading zero or a plus sign parses away, so "007" and "7" compare as 0. Text that
            // is not a whole number within long range makes valueOf throw NumberFormatException,
            // which passes out of compare.
            Long l1 = Long.valueOf(o1);
            Long l2 = Long.valueOf(o2);
            return l1.compareTo(l2);

        }
    }

    // Floating point comparator
    private static class FloatingPointNodeIdComparator extends AbstractStringComparator
    {

        int compareNonEmpty(String o1, String o2)
        {
            Double d1 = Double.valueOf(o1);
            Double d2 = Double.valueOf(o2);

            // Double.compareTo puts -0.0 below 0.0 and NaN above every other value, unlike the ==
            // operator.
            return d1.compareTo(d2);
        }
    }

    private static class CompoundComparator extends AbstractStringComparator
    {
        final String delimiter;
        final Comparator<String> comparator1;
        final Comparator<String> comparator2;

        private CompoundComparator(String delimiter, Comparator<String> comparator1, Comparator<String> comparator2)
        {
            this.delimiter = delimiter;
            this.comparator1 = comparator1;
            this.comparator2 = comparator2;
        }

        int compareNonEmpty(String o1, String o2)
        {
            // indexOf finds the first delimiter, so the second part keeps any further delimiters.
            int p1 = o1.indexOf(delimiter);
            if (p1 == -1)
                throw new IllegalArgumentException("Expected to receive a compound key with a " + delimiter + " delimiter, but received a single value: "
                        + o1);
            int p2 = o2.indexOf(delimiter);
            if (p2 == -1)
                throw new IllegalArgumentException("Expected to receive a compound key with a " + delimiter + " delimiter, but received a single value: "
                        + o2);

            // The second parts are compared only when the first parts tie.
            int val = comparator1.compare(o1.substring(0, p1), o2.substring(0, p2));

            if (val == 0)
                val = comparator2.compare(o1.substring(p1 + delimiter.length()), o2.substring(p2 + delimiter.length()));

            return val;
        }

    }

    private static class CaseInsensitiveStringComparator extends AbstractStringComparator
    {

        int compareNonEmpty(String o1, String o2)
        {
            // toLowerCase uses the default locale. "Apple" and "apple" compare as 0, and other
            // values order by their lowered text.
            String left = o1.toLowerCase();
            String right = o2.toLowerCase();
            return left.compareTo(right);
        }
    }

}
