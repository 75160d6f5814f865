package com.nortetix.sync;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A SyncChangeEvent is an event representing a change.
 */
public class SyncChangeEvent extends SyncEvent
{
    private final SyncObject syncObject;
    private final OperationType operationType;
    private final boolean sourceNodeContentsAreIdentical;
    private String syncObjectEtag;
    private static final Logger log = Logger.getLogger(SyncChangeEvent.class.getName());
    /**
     * Etag given to synthetic conflict events, which have no real source etag.
     */
    static final String SYNTHETIC_EVENT_FROM_CONFLICT = "NoETagBecauseItIsSyntheticEventFromConflict";

    /**
     * @param sourceNode                   The node the syncObject occurred on.
     * @param syncObjectStateBeforeChange  the sync state of the object, may be null
     * @param syncId                       the id for the event
     * @param syncObject                   the object that has changed
     * @param originalOperationType        whether the change was an insert,update, or other.
     */
    SyncChangeEvent(NodeReference sourceNode, @Nullable SyncState syncObjectStateBeforeChange, long syncId, @NotNull SyncObject syncObject,
                    Engine.SyncRun syncRun, OperationType originalOperationType)
    {
        this(Collections.singletonList(sourceNode), syncObjectStateBeforeChange, syncId, syncObject, syncRun, originalOperationType, false);
    }

    /**
     * Keeps every field unchanged, so replaceSyncState can swap only the state.
     */
    @SuppressWarnings("SameParameterValue")
    private SyncChangeEvent(@NotNull List<NodeReference> sourceNodes, @Nullable SyncState syncObjectStateBeforeChange, long syncId, @NotNull SyncObject syncObject,
                            Engine.SyncRun syncRun, OperationType originalOperationType,
                            boolean sourceNodeContentsAreIdentical)
    {
        super(sourceNodes, syncObjectStateBeforeChange, syncId, syncRun);
        this.syncObject = syncObject;
        this.operationType = originalOperationType;
        this.sourceNodeContentsAreIdentical = sourceNodeContentsAreIdentical;
    }

    /**
     * Constructor for a synthetic change event created from a conflict.
     *
     * @param sourceNodes       one or more source nodes for the change
     * @param syncId            the id for the event
     * @param data              the data - not a SyncObject!
     * @param sourceNodeContentsAreIdentical are the source node contents already identical
     */
    public SyncChangeEvent(@NotNull List<NodeReference> sourceNodes, long syncId, @NotNull Object data, Engine.SyncRun syncRun, boolean sourceNodeContentsAreIdentical)
    {
        super(sourceNodes, null, syncId, syncRun);
        this.sourceNodeContentsAreIdentical = sourceNodeContentsAreIdentical;
        // The data is wrapped in a new SyncObject below, so passing a SyncObject here would nest
        // one inside another.
        if (data instanceof SyncObject)
            throw new IllegalArgumentException("A SyncObject was received as the data parameter for a conflict - it should just be the data() propery of that SyncObject.");
        // Synthetic change event: treated as an update with a placeholder etag.
        this.syncObject = new SyncObject(data, System.currentTimeMillis(), -1, null, SYNTHETIC_EVENT_FROM_CONFLICT, -1, -1);
        this.operationType = OperationType.update;
    }

    /**
     * @return The object representing the change
     */
    public SyncObject getSyncObject()
    {
        return syncObject;
    }

    /**
     * Determines whether the change differs from the recorded sync state.
     * @return True if this is an external change, False otherwise.
     */
    boolean isExternalChange()
    {
        // Try and use modcounts if we can, if not fall back on etags
        SyncState syncState = getState();
        // With no recorded state, the change always counts as external.
        if (syncState == null) return true;
        // A modcount of -1 or a differing modcount falls back to comparing etags. Matching known
        // modcounts settle it without fetching the etag.
        if (syncState.getModCount() == -1L || syncState.getModCount() != syncObject.getModcount())
            return !syncState.getEtag().equals(getSyncObjectEtag());
        else
            return false;
    }

    public String getSyncObjectEtag()
    {
        // Fetched once and cached. A null etag throws and leaves the cache empty, so the next call
        // asks the SyncObject again.
        if (syncObjectEtag == null)
        {
            syncObjectEtag = syncObject.getEtag();
            if (syncObjectEtag == null)
                throw new IllegalStateException("syncObject is returning null for getEtag()");
        }

        return syncObjectEtag;
    }

    OperationType getOperationType()
    {
        return operationType;
    }

    String getNodeId()
    {
        return syncObject.getNodeID();
    }

    public boolean isSourceNodeContentsAreIdentical()
    {
        return sourceNodeContentsAreIdentical;
    }

    /**
     * A SyncChangeEvent turns into a write operation. If both the source and target states are known, the target
     * state takes the source's ModCount.
     *
     * @param syncRun     the current sync run
     * @param write       whether the operation writes
     * @param targetState the state on the target node, may be null
     * @return A write operation for a node (see also {@link WriteOperation}
     */
    Optional<Operation> convertToOperation(Engine.SyncRun syncRun, NodeReference targetNode, @Nullable SyncState targetState, boolean write)
    {
        SyncState sourceState = getState();
        // The returned state replaces targetState, so the write records the source's modcount.
        // This happens only when both states are known.
        if (sourceState != null && targetState != null)
        {
            targetState = targetState.setModCount(sourceState.getModCount());
        }
        WriteOperation writeOperation = new WriteOperation(this, targetNode, targetState, write, null, syncRun.whichNodes);

        // Counts as the hub side only with exactly one source node that is the hub. Several source
        // nodes are treated as the spoke side.
        boolean isSourceHub = getSourceNodes().size() == 1 && getSourceNodes().get(0).isHub();


        // The source side is not marked as holding the object, so the write should create it
        // rather than update it.
        if (sourceState != null && ((isSourceHub && !sourceState.isExistsOnHub()) || (!isSourceHub && !sourceState.isExistsOnSpoke())))
        {
            // The state doesn't record the object as existing on the source side, so an insert is expected.
            writeOperation.setExpectInsert(true);
        }

        return Optional.of(writeOperation);
    }

    @Override
    public SyncChangeEvent replaceSyncState(SyncState replacementState)
    {
        return new SyncChangeEvent(getSourceNodes(), replacementState, getSyncId(), syncObject, getSyncRun(), operationType, sourceNodeContentsAreIdentical);
    }

    @Override
    void doCleanup(@Nullable Collection<Future<?>> resultFutures)
    {
        // Errors from free() are logged rather than thrown, so super.doCleanup always runs. A
        // failure on one node skips free() for the remaining nodes.
        try
        {
            for (NodeReference sourceNode : getSourceNodes())
                sourceNode.getNode().free(syncObject.getData());
        }
        catch (Throwable e)
        {
            log.log(Level.WARNING, "Error occurred when calling free() on node for " + this, e);
        }

        super.doCleanup(resultFutures);
    }

    @Override
    public String toString()
    {
        return "SyncChangeEvent{" +
                "syncObject=" + syncObject +
                ", operationType=" + operationType +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality uses only the SyncObject and operation type. Events with different sync ids,
        // source nodes or states can still be equal.
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        SyncChangeEvent that = (SyncChangeEvent) o;
        return Objects.equals(syncObject, that.syncObject) &&
                operationType == that.operationType;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(syncObject, operationType);
    }
}
