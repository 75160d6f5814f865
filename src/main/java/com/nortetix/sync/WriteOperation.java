package com.nortetix.sync;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Writes a changed record to a node, or, when write is false, only acknowledges it on the node it
 * came from.
 */
public class WriteOperation extends Operation
{
    private final boolean write;
    private final List<NodeReference> syncedNodes;
    private boolean expectInsert;

    /**
     * @param writtenValues values to write in place of the record's own; none when null
     * @param syncedNodes   the nodes of the sync run
     */
    WriteOperation(SyncChangeEvent syncEvent, NodeReference targetNode, @Nullable SyncState state, boolean write,
                   @Nullable Object writtenValues, List<NodeReference> syncedNodes)
    {
        super(syncEvent, targetNode, state);
        this.write = write;
        this.syncedNodes = syncedNodes;
    }

    /**
     * An insert when the sync join does not record the record on the target side.
     */
    @Override
    public OperationType getOperationType()
    {
        SyncState state = getState();
        boolean existsOnTarget = state != null && (getTargetNode().isHub() ? state.isExistsOnHub() : state.isExistsOnSpoke());
        return existsOnTarget ? OperationType.update : OperationType.insert;
    }

    boolean isWrite()
    {
        return write;
    }

    public void setExpectInsert(boolean expectInsert)
    {
        this.expectInsert = expectInsert;
    }

    public boolean isExpectInsert()
    {
        return expectInsert;
    }

    public SyncObject getRecord()
    {
        return ((SyncChangeEvent) getSyncEvent()).getSyncObject();
    }

    public Object getData()
    {
        return getRecord().getData();
    }
}
