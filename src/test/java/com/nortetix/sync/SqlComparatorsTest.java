/*
 * Checks the ordering that SqlComparators derives from a JDBC type code: numeric for INTEGER and
 * DOUBLE, case-insensitive text for VARCHAR, and null or empty keys before any value. It also
 * checks that compoundComparator splits keys on a separator and compares part by part, each part
 * by its own type, and that it rejects keys with too few parts.
 */
package com.nortetix.sync;

import java.sql.Types;
import java.util.Comparator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlComparatorsTest
{
    @Test
    void keysAreOrderedByTheirSqlType()
    {
        // Compared as numbers, 4 < 10, whereas plain string order would put "10" first, as the
        // VARCHAR case below shows.
        assertTrue(SqlComparators.comparatorForSqlType(Types.INTEGER, "t", "id").compare("4", "10") < 0);
        // Numeric equality: "4" and "4.0" are the same double, so the result is 0.
        assertEquals(0, SqlComparators.comparatorForSqlType(Types.DOUBLE, "t", "amount").compare("4", "4.0"));
        assertEquals(0, SqlComparators.comparatorForSqlType(Types.VARCHAR, "t", "name").compare("Apple", "aPPLE"));
        assertTrue(SqlComparators.comparatorForSqlType(Types.VARCHAR, "t", "name").compare("10", "4") < 0);
        Comparator<String> anyType = SqlComparators.comparatorForSqlType(Types.INTEGER, "t", "id");
        // Both null and the empty string sort before any value.
        assertTrue(anyType.compare(null, "1") < 0);
        assertTrue(anyType.compare("", "1") < 0);
    }

    @Test
    void compoundKeysCompareFirstPartThenSecond()
    {
        Comparator<String> compound = SqlComparators.compoundComparator("|",
                Types.INTEGER, "t", "a", Types.VARCHAR, "t", "b");
        // The first part decides: 2 < 10 numerically, although "zebra" sorts after "apple".
        assertTrue(compound.compare("2|zebra", "10|apple") < 0);
        assertTrue(compound.compare("2|apple", "2|Zebra") < 0);
        assertEquals(0, compound.compare("2|ABC", "2|abc"));
        // A key with one part where two types were given is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> compound.compare("2", "2|a"));
    }
}
