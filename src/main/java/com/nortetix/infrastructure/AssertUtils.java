/*
 * Tells whether Java assertions are on.
 */
package com.nortetix.infrastructure;

public final class AssertUtils
{
    private AssertUtils() {}

    @SuppressWarnings({"AssertWithSideEffects", "ConstantConditions"})
    public static boolean isAssertionsEnabled()
    {
        boolean enabled = false;
        // The assignment runs only when assertions are enabled, for example with -ea.
        assert enabled = true;
        return enabled;
    }
}
