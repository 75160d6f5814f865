/*
 * An operation that removes a record from a target node; it passes its event, target and state up
 * unchanged.
 */
package com.nortetix.sync;

/**
 * Deletes a record from a node.
 */
public class DeleteOperation extends Operation
{
    DeleteOperation(SyncEvent syncEvent, NodeReference targetNode, SyncState state)
    {
        super(syncEvent, targetNode, state);
    }

    @Override
    public OperationType getOperationType()
    {
        return OperationType.delete;
    }
}
