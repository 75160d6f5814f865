/*
 * Outcome of a delete, built either from the operation and its target node id or from the
 * exception that stopped it.
 */
package com.nortetix.sync;

public class DeleteResult extends WriteResult
{
    public DeleteResult(Operation operation)
    {
        super(operation, operation.getTargetNodeId(), null, -1, null, -1, true);
    }

    public DeleteResult(Operation operation, DidNotWriteRecordException writeRecordException)
    {
        super(operation, writeRecordException);
    }
}
