/*
 * Adds to the shared write result the creation timestamp that a node reports for an inserted
 * record; the failure constructor sets it to -1.
 */
package com.nortetix.sync;

import org.jetbrains.annotations.Nullable;

public class InsertResult extends WriteResult
{
    private final long creationTimestamp;

    /**
     * @param writtenValues values the node created while writing; none when null
     */
    public InsertResult(Operation operation, String nodeId, String etag, long modcount, @Nullable Long insertOrder,
                        long modificationTimestamp, long creationTimestamp, boolean nodeChanged, @Nullable Object writtenValues)
    {
        super(operation, nodeId, etag, modcount, insertOrder, modificationTimestamp, nodeChanged);
        this.creationTimestamp = creationTimestamp;
    }

    public InsertResult(Operation operation, DidNotWriteRecordException writeRecordException)
    {
        super(operation, writeRecordException);
        // -1 means no timestamp, the same value the WriteResult failure constructor uses for its
        // own timestamps.
        this.creationTimestamp = -1;
    }

    public long getCreationTimestamp()
    {
        return creationTimestamp;
    }
}
