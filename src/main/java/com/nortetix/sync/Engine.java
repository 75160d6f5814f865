package com.nortetix.sync;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Runs one sync of a hub and a spoke. Each node reports what changed since its last sync; each
 * change that the sync join does not know yet is written to the other node and recorded. When both
 * nodes changed the same record, the hub's change wins. A new Engine is built for every run: what
 * it must remember lives in the join store.
 */
public class Engine
{
    private final NodeConfiguration configuration;
    private final Logger log;

    public Engine(NodeConfiguration configuration)
    {
        this.configuration = configuration;
        this.log = configuration.getLog();
    }

    /**
     * One run of the engine. Its pending events are keyed by identity, as equal events are distinct.
     */
    public static class SyncRun
    {
        private final Map<SyncEvent, Object> pendingEvents = Collections.synchronizedMap(new IdentityHashMap<>());
        boolean presync = false;
        final List<NodeReference> whichNodes;

        SyncRun(List<NodeReference> whichNodes)
        {
            this.whichNodes = whichNodes;
        }

        public Map<SyncEvent, Object> getPendingEvents()
        {
            return pendingEvents;
        }

        public void finishedPendingEvent(SyncEvent event)
        {
            pendingEvents.remove(event);
        }
    }

    /**
     * Called when a node's database could not be read, so that it can be repaired.
     */
    protected void flagDatabaseForRecovery(Database whichDatabase)
    {
        configuration.getErrorLog().warning("The database " + whichDatabase + " of " + configuration + " needs to be recovered");
    }

    /**
     * Syncs the two nodes once and commits the sync join. Stops early, with the thread's interrupt
     * flag still set, when the thread is interrupted.
     */
    public void doSync() throws SQLException
    {
        final long startTime = System.currentTimeMillis();
        final NodeReference hub = configuration.getHub();
        final NodeReference spoke = configuration.getSpoke();
        final HsqlSyncJoin syncJoin = hub.getSyncJoin();
        final SyncRun syncRun = new SyncRun(List.of(hub, spoke));

        final List<SyncChangeEvent> hubEvents = fetchChanges(syncRun, hub);
        final List<SyncChangeEvent> spokeEvents = fetchChanges(syncRun, spoke);

        // The hub wins: a spoke change to a record that the hub also changed is dropped
        final Set<Long> hubSyncIds = new HashSet<>();
        final Set<String> newHubNodeIds = new HashSet<>();
        for (SyncChangeEvent event : hubEvents)
        {
            hubSyncIds.add(event.getSyncId());
            if (event.getState() == null)
            {
                newHubNodeIds.add(event.getNodeId());
            }
        }
        spokeEvents.removeIf(event -> {
            boolean conflict = event.getState() == null ? newHubNodeIds.contains(event.getNodeId()) : hubSyncIds.contains(event.getSyncId());
            if (conflict)
            {
                log.info("Both nodes changed " + event.getNodeId() + "; the hub's version is kept");
            }
            return conflict;
        });

        write(syncRun, hub, spoke, hubEvents);
        write(syncRun, spoke, hub, spokeEvents);

        // Events whose writes never reported back are recorded as failed, to be retried next sync
        for (SyncEvent event : new ArrayList<>(syncRun.getPendingEvents().keySet()))
        {
            try
            {
                event.doCleanup(null);
            }
            finally
            {
                syncRun.finishedPendingEvent(event);
            }
        }

        if (!Thread.currentThread().isInterrupted())
        {
            syncJoin.setLastSync(true, startTime);
            syncJoin.setLastSync(false, startTime);
        }
        configuration.getJoinStore().save(false);
        log.info("Synced " + hubEvents.size() + " changes from " + hub + " and " + spokeEvents.size() + " from " + spoke);
    }

    /**
     * The node's records that changed since its last sync, or whose last write to the other node is
     * to be tried again, and that the sync join does not know in this form.
     */
    private List<SyncChangeEvent> fetchChanges(SyncRun syncRun, NodeReference source)
    {
        final Node node = source.getNode();
        final HsqlSyncJoin syncJoin = source.getSyncJoin();
        final List<SyncChangeEvent> events = new ArrayList<>();
        if (Thread.currentThread().isInterrupted())
        {
            return events;
        }
        try
        {
            final long lastSync = syncJoin.getLastSync(source.isHub());
            final SyncObjectStream changes = node.getModificationsSince(lastSync == -1 ? -1 : lastSync - node.getFetchOverlapTime(), null, true, true, true);
            final LinkedHashMap<String, SyncObject> retries = syncJoin.getNodeIdsToRetry(source.isHub());
            final List<SyncObject> syncObjects = new ArrayList<>();
            for (SyncObject syncObject : changes)
            {
                syncObjects.add(syncObject);
                retries.remove(syncObject.getNodeID());
            }
            if (!retries.isEmpty())
            {
                node.getSyncObjects(retries, true, true);
                syncObjects.addAll(retries.values());
            }
            for (SyncObject syncObject : syncObjects)
            {
                final SyncState state = syncJoin.getSyncStateForNodeId(syncObject.getNodeID(), source.isHub(), HsqlSyncJoin.SyncStateFilter.IncludeDeleted);
                final long syncId = state == null ? syncJoin.newSyncId() : state.getSyncId();
                final SyncChangeEvent event = new SyncChangeEvent(source, state, syncId, syncObject, syncRun,
                        state == null ? OperationType.insert : OperationType.update);
                if (event.isExternalChange())
                {
                    events.add(event);
                }
            }
            node.loadEventData(events, null, syncJoin, false);
        }
        catch (UnsupportedOperationException e)
        {
            // A node that can only be written to has no changes of its own
            log.fine(node.getName() + " does not report changes");
        }
        catch (DatabaseException e)
        {
            configuration.getErrorLog().log(Level.SEVERE, "Could not read the changes of " + node.getName(), e);
            flagDatabaseForRecovery(node.getDatabase());
            events.clear();
        }
        catch (AbortException | RuntimeException e)
        {
            configuration.getErrorLog().log(Level.SEVERE, "Could not read the changes of " + node.getName(), e);
            events.clear();
        }
        return events;
    }

    /**
     * Writes each event's record to the target in the order the source reported them, in batches as
     * large as the target takes, after acknowledging it on the source.
     */
    private void write(SyncRun syncRun, NodeReference source, NodeReference target, List<SyncChangeEvent> events)
    {
        final List<WriteOperation> batch = new ArrayList<>();
        final OperationCallback callback = result -> {
            try
            {
                result.getOperation().getSyncEvent().addFinishedResult(result, null);
            }
            catch (RuntimeException e)
            {
                configuration.getErrorLog().log(Level.SEVERE, "Could not record " + result, e);
            }
        };
        for (SyncChangeEvent event : events)
        {
            if (Thread.currentThread().isInterrupted())
            {
                break;
            }
            final SyncState targetState = targetState(event, target);
            final WriteOperation write = (WriteOperation) event.convertToOperation(syncRun, target, targetState, true).orElseThrow();
            final WriteOperation acknowledgement = new WriteOperation(event, source, event.getState(), false, null, syncRun.whichNodes);
            event.addPendingOperation(write);
            event.addPendingOperation(acknowledgement);
            event.addFinishedResult(new UpdateResult(acknowledgement, event.getSyncObjectEtag(), event.getSyncObject().getModcount(), null, false, null), null);

            if (!batch.isEmpty() && (batch.get(0).getOperationType() != write.getOperationType() || batch.size() >= maxBatchSize(target.getNode(), write)))
            {
                dispatch(target, batch, callback);
            }
            batch.add(write);
        }
        if (!Thread.currentThread().isInterrupted())
        {
            dispatch(target, batch, callback);
        }
    }

    private static int maxBatchSize(Node node, WriteOperation operation)
    {
        return operation.getOperationType() == OperationType.insert ? node.getMaxBatchInsertSize() : node.getMaxBatchUpdateSize();
    }

    @Nullable
    private static SyncState targetState(SyncChangeEvent event, NodeReference target)
    {
        return event.getState() == null ? null : target.getSyncJoin().getSyncState(event.getSyncId(), target.isHub());
    }

    private void dispatch(NodeReference target, List<WriteOperation> batch, OperationCallback callback)
    {
        if (batch.isEmpty())
        {
            return;
        }
        final Node node = target.getNode();
        try
        {
            if (batch.get(0).getOperationType() == OperationType.insert)
            {
                node.insert(new ArrayList<>(batch), callback, true);
            }
            else
            {
                node.update(new ArrayList<>(batch), WritebackMode.skipWriteback, callback);
            }
        }
        catch (AbortException e)
        {
            configuration.getErrorLog().log(Level.WARNING, "Writing to " + node.getName() + " was aborted" + (e.isRetry() ? "; will retry next sync" : ""), e);
        }
        catch (RuntimeException e)
        {
            configuration.getErrorLog().log(Level.SEVERE, "Could not write to " + node.getName(), e);
        }
        batch.clear();
    }
}
