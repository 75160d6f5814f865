/*
 * An immutable view of what the join stores for one record, as built by HsqlSyncJoin.getSyncState.
 * The node id, etag and modcount come from one side, and the existence flags cover both sides.
 * setModCount returns a changed copy instead of changing this object.
 */
package com.nortetix.sync;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * What the sync join knows of one synced record, seen from one side: that side's node id, etag and
 * modcount, and whether the record exists on each side.
 */
public final class SyncState
{
    private final long syncId;
    /**
     * Null when the side's row holds no node id; Operation.getTargetNodeId then uses the event's
     * node id.
     */
    @Nullable private final String nodeId;
    private final String etag;
    private final long modCount;
    private final boolean existsOnHub;
    private final boolean existsOnSpoke;

    SyncState(long syncId, @Nullable String nodeId, String etag, long modCount, boolean existsOnHub, boolean existsOnSpoke)
    {
        this.syncId = syncId;
        this.nodeId = nodeId;
        this.etag = etag;
        this.modCount = modCount;
        this.existsOnHub = existsOnHub;
        this.existsOnSpoke = existsOnSpoke;
    }

    public long getSyncId()
    {
        return syncId;
    }

    @Nullable
    String getNodeId()
    {
        return nodeId;
    }

    public String getEtag()
    {
        return etag;
    }

    public long getModCount()
    {
        return modCount;
    }

    /**
     * Copies every field except modCount; the original object is left as it is.
     */
    public SyncState setModCount(long modCount)
    {
        return new SyncState(syncId, nodeId, etag, modCount, existsOnHub, existsOnSpoke);
    }

    public boolean isExistsOnHub()
    {
        return existsOnHub;
    }

    public boolean isExistsOnSpoke()
    {
        return existsOnSpoke;
    }

    @Override
    public boolean equals(Object o)
    {
        // Compares all six fields.
        return o instanceof SyncState that && syncId == that.syncId && modCount == that.modCount && existsOnHub == that.existsOnHub
                && existsOnSpoke == that.existsOnSpoke && Objects.equals(nodeId, that.nodeId) && Objects.equals(etag, that.etag);
    }

    @Override
    public int hashCode()
    {
        // Leaves out the two existence flags; states that are equal agree on every field, so they
        // still get equal hashes.
        return Objects.hash(syncId, nodeId, etag, modCount);
    }

    @Override
    public String toString()
    {
        return "SyncState{syncId=" + syncId + ", nodeId=" + nodeId + ", etag=" + etag + ", existsOnHub=" + existsOnHub + ", existsOnSpoke=" + existsOnSpoke + '}';
    }
}
