package com.nortetix.sync;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Writes a changed record to a node, or, when write is false, only acknowledges it on the node it
 * came from.
 */
public class WriteOperation extends Operation
{
    private boolean expectInsert;

    /**
     * The engine keeps writes and acknowledgements apart itself, so write, writtenValues and
     * syncedNodes are taken as SyncChangeEvent passes them and not kept.
     *
     * @param write         false for an acknowledgement on the source node
     * @param writtenValues values to write in place of the record's own; none when null
     * @param syncedNodes   the nodes of the sync run
     */
    WriteOperation(SyncChangeEvent syncEvent, NodeReference targetNode, @Nullable SyncState state, boolean write,
                   @Nullable Object writtenValues, List<NodeReference> syncedNodes)
    {
        super(syncEvent, targetNode, state);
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
