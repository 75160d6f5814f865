/*
 * Holds what a node reports for one operation: either the record's node id, etag, modcount, insert
 * order and modification timestamp, or a DidNotWriteRecordException. The failure constructor
 * stores null or -1 for the reported values and takes the node id from the operation, so a failed
 * result still names its record. getWriteRecordException and retry tell the two cases apart.
 */
package com.nortetix.sync;

import org.jetbrains.annotations.Nullable;

/**
 * What became of an operation on its node.
 */
public abstract class WriteResult
{
    private final Operation operation;
    /**
     * Null only for results built by the first constructor.
     */
    @Nullable private final DidNotWriteRecordException writeRecordException;
    @Nullable private final String nodeId;
    private final String etag;
    private final long modcount;
    @Nullable private final Long insertOrder;
    private final long modificationTimestamp;
    private final boolean nodeChanged;

    WriteResult(Operation operation, @Nullable String nodeId, String etag, long modcount, @Nullable Long insertOrder,
                long modificationTimestamp, boolean nodeChanged)
    {
        this.operation = operation;
        this.writeRecordException = null;
        this.nodeId = nodeId;
        this.etag = etag;
        this.modcount = modcount;
        this.insertOrder = insertOrder;
        this.modificationTimestamp = modificationTimestamp;
        this.nodeChanged = nodeChanged;
    }

    WriteResult(Operation operation, DidNotWriteRecordException writeRecordException)
    {
        this.operation = operation;
        this.writeRecordException = writeRecordException;
        // Uses the node id the operation targeted, because the node reported none.
        this.nodeId = operation.getTargetNodeId();
        this.etag = null;
        this.modcount = -1;
        this.insertOrder = null;
        this.modificationTimestamp = -1;
        this.nodeChanged = false;
    }

    public Operation getOperation()
    {
        return operation;
    }

    @Nullable
    public DidNotWriteRecordException getWriteRecordException()
    {
        return writeRecordException;
    }

    /**
     * The timestamp the node gave, else, when fromRecord is true, the written record's.
     */
    public long getModificationTimestamp(boolean fromRecord)
    {
        // -1 means the node gave no timestamp. When fromRecord is true and the operation is a
        // WriteOperation, the record's timestamp is used instead; for example, -1 with a record
        // stamped 500 gives 500. Otherwise -1 is returned.
        if (modificationTimestamp == -1 && fromRecord && operation instanceof WriteOperation writeOperation)
        {
            return writeOperation.getRecord().getModificationTimestamp();
        }
        return modificationTimestamp;
    }

    public Long getInsertOrder()
    {
        // A missing insert order is returned as -1, so callers always get a value.
        return insertOrder == null ? -1L : insertOrder;
    }

    public long getModcount()
    {
        return modcount;
    }

    public String getEtag()
    {
        return etag;
    }

    @Nullable
    public String getNodeId()
    {
        return nodeId;
    }

    /**
     * The write failed and is to be tried again on the next sync.
     */
    public boolean retry()
    {
        // False for successful results and for failures not marked to retry on the next sync.
        return writeRecordException != null && writeRecordException.isRetryNextSync();
    }

    public boolean isNodeChanged()
    {
        return nodeChanged;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + '{' + operation + (writeRecordException == null ? ", etag=" + etag : ", failed: " + writeRecordException) + '}';
    }
}
