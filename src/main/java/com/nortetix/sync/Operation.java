package com.nortetix.sync;

import org.jetbrains.annotations.Nullable;

/**
 * Something to be done to a record on one node on behalf of a SyncEvent.
 */
public abstract class Operation
{
    private final SyncEvent syncEvent;
    private final NodeReference targetNode;
    @Nullable private final SyncState state;

    Operation(SyncEvent syncEvent, NodeReference targetNode, @Nullable SyncState state)
    {
        this.syncEvent = syncEvent;
        this.targetNode = targetNode;
        this.state = state;
    }

    public abstract OperationType getOperationType();

    public SyncEvent getSyncEvent()
    {
        return syncEvent;
    }

    public NodeReference getTargetNode()
    {
        return targetNode;
    }

    @Nullable
    public SyncState getState()
    {
        return state;
    }

    /**
     * The record's node id on the target: the one the sync join knows, else the source record's.
     */
    @Nullable
    public String getTargetNodeId()
    {
        return state != null && state.getNodeId() != null ? state.getNodeId() : syncEvent.getNodeId();
    }

    public boolean isIgnoreCleanup()
    {
        return false;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + '{' + getOperationType() + " " + getTargetNodeId() + " on " + targetNode + '}';
    }
}
