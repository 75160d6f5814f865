package com.nortetix.sync;

/**
 * The records that a node reports as changed.
 */
public interface SyncObjectStream extends Iterable<SyncObject>
{
}
