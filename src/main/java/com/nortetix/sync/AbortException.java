package com.nortetix.sync;

/**
 * Thrown by a node to stop the rest of a batch of writes.
 */
public class AbortException extends Exception
{
    private final boolean retry;

    /**
     * @param retry whether the aborted writes should be tried again on the next sync
     */
    public AbortException(String message, boolean retry)
    {
        super(message);
        this.retry = retry;
    }

    public boolean isRetry()
    {
        return retry;
    }
}
