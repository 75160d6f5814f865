package com.nortetix.sync;

import java.util.Iterator;
import java.util.List;

/**
 * Changed records held in a list.
 */
public class SyncObjectCollection implements SyncObjectStream
{
    private final List<SyncObject> syncObjects;
    private final int totalCount;

    /**
     * @param totalCount     how many records the node holds in all
     * @param scannedCount   how many records were looked at
     * @param hasMore        whether the node has more changes than these
     */
    public SyncObjectCollection(List<SyncObject> syncObjects, int totalCount, int scannedCount, boolean hasMore)
    {
        this.syncObjects = syncObjects;
        this.totalCount = totalCount;
    }

    @Override
    public Iterator<SyncObject> iterator()
    {
        return syncObjects.iterator();
    }

    @Override
    public String toString()
    {
        return syncObjects.size() + " changed of " + totalCount;
    }
}
