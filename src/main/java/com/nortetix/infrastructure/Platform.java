/*
 * Tells whether the operating system name starts with mac.
 */
package com.nortetix.infrastructure;

public final class Platform
{
    private Platform() {}

    public static boolean isMac()
    {
        return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
    }
}
