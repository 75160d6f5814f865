package com.nortetix.infrastructure;

public final class LogUtils
{
    private LogUtils() {}

    /**
     * One line naming the operating system, the Java runtime and the memory available.
     */
    public static String getSystemInfo()
    {
        Runtime runtime = Runtime.getRuntime();
        return System.getProperty("os.name") + ' ' + System.getProperty("os.version") + " (" + System.getProperty("os.arch") +
                "), Java " + System.getProperty("java.version") + ", " + runtime.availableProcessors() + " processors, " +
                runtime.maxMemory() / (1024 * 1024) + " MB maximum memory";
    }
}
