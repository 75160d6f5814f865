/*
 * Holds a node's record data together with its modification timestamp, modcount, node id, etag,
 * insert order and creation timestamp. Every field is final and is set once by the constructor.
 */
package com.nortetix.sync;

import org.jetbrains.annotations.Nullable;

/**
 * One record of a node as the engine sees it.
 */
public class SyncObject
{
    private final Object data;
    /**
     * WriteResult.getModificationTimestamp falls back to this value when the node reports none.
     */
    private final long modificationTimestamp;
    private final long modcount;
    @Nullable private final String nodeID;
    private final String etag;
    private final long insertOrder;
    private final long creationTimestamp;

    public SyncObject(Object data, long modificationTimestamp, long modcount, @Nullable String nodeID, String etag, long insertOrder, long creationTimestamp)
    {
        this.data = data;
        this.modificationTimestamp = modificationTimestamp;
        this.modcount = modcount;
        this.nodeID = nodeID;
        this.etag = etag;
        this.insertOrder = insertOrder;
        this.creationTimestamp = creationTimestamp;
    }

    public Object getData()
    {
        return data;
    }

    public long getModificationTimestamp()
    {
        return modificationTimestamp;
    }

    public long getModcount()
    {
        return modcount;
    }

    @Nullable
    public String getNodeID()
    {
        return nodeID;
    }

    public String getEtag()
    {
        return etag;
    }

    @Override
    public String toString()
    {
        // Shows only the node id and etag, never the data.
        return "SyncObject{nodeID=" + nodeID + ", etag=" + etag + '}';
    }
}
