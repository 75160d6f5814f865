package com.nortetix.sync;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A place that records are synced from and to.
 */
public interface Node
{
    /**
     * The records changed at or after the timestamp (-1: all of them).
     *
     * @throws UnsupportedOperationException when the node can only be written to
     */
    SyncObjectStream getModificationsSince(long timestamp, String changeToken, boolean includeEtag, boolean includeData, boolean applyFilter) throws DatabaseException;

    /**
     * Fills in the record of each node id in the map.
     */
    void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> nodeIds, boolean includeData, boolean applyFilter) throws UnsupportedOperationException;

    int getMaxBatchInsertSize();

    int getMaxBatchUpdateSize();

    int getMaxBatchDeleteSize();

    int getMaxGetSyncObjectsSize();

    /**
     * Every operation's result, failed or not, goes to the callback.
     */
    void insert(@NotNull List<WriteOperation> inserts, @NotNull OperationCallback callback, boolean skipWritebackValue) throws AbortException;

    void update(@NotNull List<WriteOperation> updates, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException, UnsupportedOperationException;

    void delete(@NotNull List<DeleteOperation> deletions, @NotNull OperationCallback callback) throws AbortException, UnsupportedOperationException;

    String updateSyncTimestamp();

    @NotNull
    String getName();

    String getDataDescription(@NotNull Object data);

    /**
     * How far before the last sync the next fetch of changes starts, in milliseconds.
     */
    int getFetchOverlapTime();

    void deleteAll() throws UnsupportedOperationException;

    @NotNull
    Database getDatabase();

    void loadEventData(Collection<SyncChangeEvent> objects, @Nullable NodeGroup nodeGroup, @NotNull HsqlSyncJoin syncJoin, boolean isSkippingFieldsAllowed) throws DatabaseException, AbortException;

    boolean isUUID();

    boolean isEmpty();

    boolean isHub();

    String hashForDataObject(@NotNull Object data, boolean fromThisNode, String sourceNodeId, boolean logStringValues);

    void free(Object data);
}
