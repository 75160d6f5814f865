package com.nortetix.bugreport;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs exceptions that no code caught; it shows nothing, so it is safe on a headless server.
 */
public class SwingExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final Logger log = Logger.getLogger(SwingExceptionHandler.class.getName());

    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        log.log(Level.SEVERE, "Uncaught exception in thread " + thread.getName(), throwable);
    }
}
