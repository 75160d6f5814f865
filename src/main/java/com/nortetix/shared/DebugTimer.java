package com.nortetix.shared;

import java.util.logging.Logger;

/**
 * Logs how long each marked step of a task took, and the whole task when closed.
 */
public class DebugTimer implements AutoCloseable
{
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String name;
    private final long start = System.currentTimeMillis();
    private long last = start;

    public DebugTimer(String name)
    {
        this.name = name;
    }

    public void markTime(String step)
    {
        long now = System.currentTimeMillis();
        log.fine(name + ": " + (now - last) + " ms before " + step);
        last = now;
    }

    @Override
    public void close()
    {
        log.fine(name + ": " + (System.currentTimeMillis() - start) + " ms in all");
    }
}
