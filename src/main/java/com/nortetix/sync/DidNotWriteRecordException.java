package com.nortetix.sync;

import org.jetbrains.annotations.Nullable;

/**
 * A record could not be written to a node.
 */
public class DidNotWriteRecordException extends Exception
{
    private final boolean retryNextSync;

    public DidNotWriteRecordException(boolean retryNextSync, Throwable cause)
    {
        super(cause);
        this.retryNextSync = retryNextSync;
    }

    public DidNotWriteRecordException(String message, boolean retryNextSync, @Nullable Throwable cause)
    {
        super(message, cause);
        this.retryNextSync = retryNextSync;
    }

    /**
     * False where trying again is pointless, for example when the record is already gone.
     */
    public boolean isRetryNextSync()
    {
        return retryNextSync;
    }
}
