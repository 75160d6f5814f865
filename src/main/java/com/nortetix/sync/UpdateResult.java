package com.nortetix.sync;

import org.jetbrains.annotations.Nullable;

public class UpdateResult extends WriteResult
{
    /**
     * @param writtenValues values the node created while writing; none when null
     */
    public UpdateResult(Operation operation, String etag, long modcount, @Nullable Long insertOrder, boolean nodeChanged, @Nullable Object writtenValues)
    {
        super(operation, operation.getTargetNodeId(), etag, modcount, insertOrder, -1, nodeChanged);
    }

    public UpdateResult(Operation operation, DidNotWriteRecordException writeRecordException)
    {
        super(operation, writeRecordException);
    }

    /**
     * The syncId of the record that was updated: the operation's own.
     */
    public long getTargetSyncId()
    {
        return getOperation().getSyncEvent().getSyncId();
    }

    public String getRequestedNodeId()
    {
        return getOperation().getTargetNodeId();
    }
}
