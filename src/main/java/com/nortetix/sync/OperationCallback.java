/*
 * Receives one WriteResult per operation from a Node's insert, update or delete.
 */
package com.nortetix.sync;

public interface OperationCallback
{
    void operationDidExecute(WriteResult result);
}
