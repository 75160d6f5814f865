package com.nortetix.sync;

/**
 * A node that can list all of its node ids, so that records deleted from it can be found.
 */
public interface DeleteScanningNode
{
    NodeIdIterator getNodeIds();
}
