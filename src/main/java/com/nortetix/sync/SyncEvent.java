/*
 * Models one sync event: a list of source nodes and an optional SyncState, bound to one syncId,
 * that tracks the write operations it produces and records their outcome in the HsqlSyncJoin.
 * Callers register operations with addPendingOperation, and the first registration enrolls the
 * event in the owning SyncRun's pending events. Results come back through addFinishedResult, and
 * once there are as many results as pending operations, doCleanup writes hub and/or spoke data and
 * the SyncRun is told the event has finished. Cleanup picks its path by result count: one result
 * updates one side, two update a hub/spoke pair, and more are grouped per sync join. Both
 * operation lists are read and changed only while holding the event's own monitor.
 */
package com.nortetix.sync;

import com.nortetix.data.MultiMap;
import com.nortetix.infrastructure.AssertUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base whose subclasses supply the operation type, node id, external-change flag and
 * conversion into an Operation; equality and hashing use syncId, sourceNodes and state only.
 */
@SuppressWarnings("ClassCanBeRecord") public abstract class SyncEvent {
  private static final Logger                  log                      =
      Logger.getLogger(SyncEvent.class.getName());
  // Value stored for this event in the SyncRun's map of pending events.
  private static final Object                  emptyObject              = new Object();
  /**
   * Etag stored in the SyncJoin together with a modcount of -1 so that the record is picked up
   * again on the next sync.
   */
  private static final String                  RETRY_NEXT_SYNC          = "retryNextSync";
  /**
   * Filled only when assertions are enabled: each event maps, by identity, to an exception holding
   * the stack of its construction; otherwise it stays null, so every access must sit behind the
   * same assertions check.
   */
  private static       Map<SyncEvent, RuntimeException> creationLog              = null;
  static {
    if ( AssertUtils.isAssertionsEnabled() ) {
      creationLog = new IdentityHashMap<>();
    }
  }

  @NotNull private final List<NodeReference>      sourceNodes;
  @Nullable private final SyncState               state;
  /**
   * Results received so far, in arrival order; doCleanup may append synthesized failure results to
   * it.
   */
  private final          List<WriteResult>        operationResults;
  /**
   * Operations whose results are awaited; its size is the threshold that triggers cleanup in
   * addFinishedResult.
   */
  private final          List<Operation>          pendingOperations;
  /**
   * May be null; then the event is never put into a pending-events map and no finish notification
   * is sent.
   */
  private final          Engine.SyncRun           syncRun;
  private final          long                     syncId;
  private                boolean                  undo;
  private                boolean                  notifyOnly;
  protected              List<ConflictElement>    conflictingElements;

  /**
   * Both lists start with capacity 2 because the usual case is one hub write plus one spoke write.
   */
  SyncEvent( @SuppressWarnings("NullableProblems")@NotNull final List<NodeReference> sourceNodes,
      @Nullable final SyncState state, final long syncId, @Nullable final Engine.SyncRun syncRun ) {
    operationResults = new ArrayList<>( 2 );
    pendingOperations = new ArrayList<>( 2 );
    this.sourceNodes = sourceNodes;
    this.state = state;
    this.syncId = syncId;
    this.syncRun = syncRun;

    // The guard is required because creationLog is null when assertions are disabled.
    if ( AssertUtils.isAssertionsEnabled() ) {
      creationLog.put( this, new RuntimeException( "Created SyncEvent" ) );
    }
  }

  @SuppressWarnings("NullableProblems")
  @NotNull
  public List<NodeReference> getSourceNodes() {
    return sourceNodes;
  }

  @Nullable
  public SyncState getState() {
    return state;
  }

  @Override
  public String toString() {
    // Resolves each reference through getNode so that the text shows the nodes themselves rather
    // than the references.
    final List<Node> nodes = new ArrayList<>( sourceNodes.size() );
    for ( final NodeReference node : sourceNodes ) {
      nodes.add( node.getNode() );
    }

    return getClass().getName()
           + "{syncId="
           + syncId
           + ",sourceNodes="
           + nodes
           + ", state="
           + state
           + '}';
  }

  public long getSyncId() {
    return syncId;
  }

  abstract boolean isExternalChange();

  abstract OperationType getOperationType();

  @Nullable abstract String getNodeId();

  abstract Optional<Operation> convertToOperation( Engine.SyncRun syncRun, NodeReference sourceNodeRef,
      @Nullable SyncState currentState, boolean reconsiderIfDeleted );

  public abstract SyncEvent replaceSyncState( SyncState state );

  public void setUndo( final boolean undo ) {
    this.undo = undo;
  }

  public boolean isUndo() {
    return undo;
  }

  public void setNotifyOnly( final boolean notifyOnly ) {
    this.notifyOnly = notifyOnly;
  }

  public boolean isNotifyOnly() {
    return notifyOnly;
  }

  public void setConflictingElements( final List<ConflictElement> conflictingElements ) {
    this.conflictingElements = conflictingElements;
  }

  public List<ConflictElement> getConflictingElements() {
    return conflictingElements;
  }

  /**
   * Only the transition from zero to one pending operation puts the event into the run's pending
   * events, so two operations added in a row lead to exactly one put followed by two appends.
   */
  public void addPendingOperation( final Operation operation ) {
    synchronized ( this ) {
      if ( pendingOperations.isEmpty() && null != syncRun ) {
        // If we're adding the first pending operation, then add this to the
        // list of pending SyncEvents
        syncRun.getPendingEvents()
               .put( this, emptyObject );
      }
      pendingOperations.add( operation );
    }
  }

  /**
   * Removal never takes the event out of the SyncRun's pending events; that happens only through
   * finishedPendingEvent after cleanup.
   */
  public void removePendingOperation( final Operation operation ) {
    synchronized ( this ) {
      pendingOperations.remove( operation );
    }
  }

  /**
   * Cleanup starts on the result that brings the result count up to the pending count. For
   * example, with 2 pending operations the first result only waits (1 < 2), while the second runs
   * cleanup (2 >= 2). With no pending operations, the first result already triggers cleanup, which
   * then throws from doCleanup.
   */
  public void addFinishedResult( final WriteResult result,
      @Nullable final Collection<Future< ? > > resultFutures ) {
    synchronized ( this ) {
      // The check runs only with assertions enabled; the helper throws an AssertionError itself
      // rather than returning false.
      assert operationResultsDoNotContain( result );

      operationResults.add( result );
      // Cleanup runs once a result has arrived for every pending operation
      if ( operationResults.size() >= pendingOperations.size() ) {
        // Reached only with more than 2 results and more results than pending operations, for
        // example 3 results for 2 operations; results carrying a write exception are removed so
        // they do not count as outcomes.
        if ( operationResults.size() > 2 && operationResults.size() > pendingOperations.size() ) {
          log.warning( "Received a writeResult after operation size is already equal to "
                       + "pendingOperation size. This is generally caused by a background thread that "
                       + "could not be canceled, and is still writing to the database. SyncEvent: "
                       + this );

          final ListIterator<WriteResult> it = operationResults.listIterator();

          while ( it.hasNext() ) {
            final WriteResult eachResult = it.next();

            if ( null != eachResult.getWriteRecordException() ) {
              // Drop failed results from earlier attempts
              it.remove();

              log.info( "Found an exception from a previous attempt. This is expected; and indicates that the sync was "
                        + "canceled but the write thread went ahead and wrote to the database. We will not attempt to "
                        + "write to the sync join. "
                        + "Previous exception: "
                        + eachResult.getWriteRecordException() );
            }
          }

          log.severe( "The previous writeResults do not contain an "
                      + "exception, which is unexpected. Need to troubleshoot this situation. "
                      + "All finished results: "
                      + operationResults );
        }

        // The finally block makes sure the SyncRun is notified even when cleanup throws, for
        // example the IllegalStateException for zero pending operations.
        try {
          doCleanup( resultFutures );
        } finally {
          if ( null != syncRun ) {
            syncRun.finishedPendingEvent( this );
          }
        }
      }
    }
  }

  /**
   * Compares by identity, not equals, and returns true so that the call can sit inside an assert
   * statement.
   */
  private boolean operationResultsDoNotContain( final WriteResult result ) {
    for ( final WriteResult eachResult : operationResults ) {
      if ( eachResult == result ) {
        throw new AssertionError( "WriteResult is being added; but it already exists "
                                  + "in operationResults"
                                  + result );
      }
    }

    return true;
  }

  /**
   * With no results it only logs, and results with no pending operations throw. When the counts
   * differ, pending operations that already have a result are removed from pendingOperations. A
   * failure result is then synthesized for each remaining operation. For example, pending A, B, C
   * with a result only for A leaves pending B, C and adds two DidNotWriteRecordException results,
   * giving 3 results.
   */
  void doCleanup( @Nullable final Collection< Future< ? > > resultFutures ) {
    synchronized ( this ) {
      // Cleanup pendingOperations
      if ( operationResults.isEmpty() ) {
        log.info( "doCleanup called with operationResults size of 0 (pendingCount of "
                  + pendingOperations.size()
                  + "). SyncEvent: "
                  + this );
      } else if ( pendingOperations.isEmpty() ) {
        throw new IllegalStateException( "doCleanup called with a pendingCount of 0. This is an error." );
      } else {
        if ( operationResults.size() != pendingOperations.size() ) {
          // Add a DidNotWriteRecordException result for each pending operation
          // that is not accounted for in the operationResults yet.
          final String message = "A timeout or other error condition prevented all the expected operations from "
                                 + "cleaning up for syncId "
                                 + syncId
                                 + ". Expected "
                                 + pendingOperations.size()
                                 + " completed operations, but there are "
                                 + operationResults.size();
          log.log( Level.WARNING, message );

          for ( final WriteResult eachResult : operationResults ) {
            // Note that this mutates pendingOperations itself, so after a mismatch it holds only
            // the operations that had no result.
            pendingOperations.remove( eachResult.getOperation() );
          }

          for ( final Operation pendingOperation : pendingOperations ) {
            // Only delete, insert and update get a synthesized result; an operation of any other
            // type is left without one.
            if ( pendingOperation.getOperationType() == OperationType.delete ) {
              operationResults.add( new DeleteResult( pendingOperation,
                  new DidNotWriteRecordException( message, true, null ) ) );
            } else if ( pendingOperation.getOperationType() == OperationType.insert ) {
              operationResults.add( new InsertResult( pendingOperation,
                  new DidNotWriteRecordException( message, true, null ) ) );
            } else if ( pendingOperation.getOperationType() == OperationType.update ) {
              operationResults.add( new UpdateResult( pendingOperation,
                  new DidNotWriteRecordException( message, true, null ) ) );
            }
          }
        }

        // After this point the result count alone decides the path: exactly 2 results are treated
        // as a hub/spoke pair and 1 result as a single side.
        if ( operationResults.size() == 2 ) {
          final WriteResult firstResult = operationResults.get( 0 );
          final WriteResult secondResult = operationResults.get( 1 );

          cleanupOperationPair( firstResult, secondResult, resultFutures );
        } else if ( operationResults.size() == 1 ) {
          final WriteResult result = operationResults.get( 0 );

          cleanupOperationSingle( result, resultFutures );
        } else {
          // With 0 or more than 2 results, the results are grouped by the sync join of their
          // target node, and each group is cleaned up on its own.
          final MultiMap< HsqlSyncJoin, WriteResult > resultsBySyncJoin = new MultiMap<>();
          for ( final WriteResult result : operationResults ) {
            resultsBySyncJoin.addValue( result.getOperation()
                                              .getTargetNode()
                                              .getSyncJoin(),
                result );
          }

          for ( final Collection< WriteResult > results : resultsBySyncJoin.values() ) {
            if ( results.size() == 1 ) {
              cleanupOperationSingle( results.iterator()
                                             .next(),
                  resultFutures );
            } else if ( results.size() == 2 ) {
              final Iterator< WriteResult > it = results.iterator();
              cleanupOperationPair( it.next(), it.next(), resultFutures );
            } else {
              final String msg = "There are more than 2 operations for a single SyncEvent: "
                                 + results;
              log.warning( msg );
              if ( AssertUtils.isAssertionsEnabled() ) {
                throw new IllegalStateException( msg );
              }
            }
          }
        }
      }
    }
  }

  /**
   * Only one WriteResult is known, so only the HubData or the SpokeData of the SyncJoin
   * is updated, depending on the target node of the operation.
   */
  private void cleanupOperationSingle( final WriteResult writeResult,
      @Nullable final Collection< Future< ? > > resultFutures ) {
    // A negative syncId means nothing is written to the SyncJoin for this result.
    if ( syncId < 0 ) {
      log.config( "Skipping cleanup for syncId "
                  + syncId );
      return;
    }

    final Operation operation = writeResult.getOperation();
    final NodeReference targetNode = operation.getTargetNode();
    final boolean firstResultIsHub = targetNode.isHub();
    final HsqlSyncJoin syncJoin = targetNode.getSyncJoin();
    final DidNotWriteRecordException writeRecordException = writeResult.getWriteRecordException();
    // syncRun is dereferenced here, so a single-result cleanup with a non-negative syncId needs a
    // non-null SyncRun.
    final long modstamp = writeResult.getModificationTimestamp( ! syncRun.presync );
    final Long insertOrder = writeResult.getInsertOrder();
    long modcount = writeResult.getModcount();
    final String etag;
    // A retry overrides the result's own etag and modcount with the retry marker and -1.
    if ( writeResult.retry() ) {
      etag = RETRY_NEXT_SYNC;

      // Marks the modcount as unknown so the record is retried next sync
      modcount = -1;
    } else {
      etag = writeResult.getEtag();
    }

    // Success needs both no write exception and a node id; a DeleteResult still counts as success
    // but is recorded as not existing.
    if ( null == writeRecordException && null != writeResult.getNodeId() ) {
      // We had a successful write with the node we expect to be in the database.
      boolean exists = true;
      if ( writeResult instanceof DeleteResult ) {
        exists = false;
      }

      if ( firstResultIsHub ) {
        final long hubCreationstamp;

        if ( writeResult instanceof InsertResult ) {
          hubCreationstamp = ( (InsertResult) writeResult ).getCreationTimestamp();
        } else {
          // Without an InsertResult, the creation stamp is looked up by this event's node id in
          // HubData, with -1 standing for none known.
          final Long creationstamp = syncJoin.getHubCreationstamp( getNodeId() );
          hubCreationstamp = creationstamp == null ? -1L : creationstamp;
        }

        // I don't know the spoke's syncId in this method, so update the HubData record only
        syncJoin.setHubDataOnly( syncId,
            Objects.requireNonNull( writeResult.getNodeId() ),
            insertOrder, exists, modstamp, hubCreationstamp, etag, modcount,
            resultFutures );
      } else {
        // I don't know the hub's syncId in this method, so update the SpokeData record only
        syncJoin.setSpokeDataOnly( syncId,
            writeResult.getNodeId(),
            insertOrder, exists, modstamp, modcount, etag, resultFutures );
      }
    } else if ( operation instanceof final WriteOperation writeOp
                && writeOp.isExpectInsert() && ! firstResultIsHub ) {
      // The expected insert on the spoke did not happen, so record the spoke data as not existing
      syncJoin.setSpokeDataOnly( syncId,
          operation.getTargetNodeId(),
          insertOrder, false, modstamp, modcount, etag, resultFutures );
    } else {
      log.config( "nothing for us to change in the SyncJoin" );
    }
  }

  /**
   * Both WriteResults are known: one for the hub and one for the spoke. Depending on the kind of
   * results and on which writes failed, the HubData and/or SpokeData of the SyncJoin is updated.
   */
  private void cleanupOperationPair( final WriteResult firstResult,
      final WriteResult secondResult, @Nullable final Collection< Future< ? > > resultFutures ) {
    // Identity check: passing the same result twice would make it both hub and spoke.
    if ( firstResult == secondResult ) {
      throw new IllegalStateException( "Same WriteResult was passed in as the pair of operations to cleanup: "
                                       + firstResult );
    }

    final boolean firstResultIsHub = firstResult.getOperation()
                                                .getTargetNode()
                                                .isHub();
    final HsqlSyncJoin syncJoin = firstResult.getOperation()
                                             .getTargetNode()
                                             .getSyncJoin();
    final boolean secondOpIsHub = secondResult.getOperation()
                                              .getTargetNode()
                                              .isHub();

    // The hub result is the first result whose target is a hub and the spoke result is the first
    // whose target is not; if both are hub or both are spoke, nothing is written and the method
    // returns after logging.
    final WriteResult hubResult;
    if ( firstResultIsHub ) {
      hubResult = firstResult;
    } else if ( secondOpIsHub ) {
      hubResult = secondResult;
    } else {
      // This should never happen.
      log.log( Level.SEVERE, "There is no hub operation for this SyncEvent: "
                             + this
                             + ". Received these two WriteResults: "
                             + firstResult
                             + "; "
                             + secondResult );
      return;
    }

    final WriteResult spokeResult;
    if ( ! firstResultIsHub ) {
      spokeResult = firstResult;
    } else if ( ! secondOpIsHub ) {
      spokeResult = secondResult;
    } else {
      // This should never happen.
      log.log( Level.SEVERE, "There is no spoke operation for this SyncEvent: "
                             + this
                             + ". Received these two WriteResults: "
                             + firstResult
                             + "; "
                             + secondResult );
      return;
    }

    // Both results must belong to the same sync join by identity; otherwise the method throws at
    // the end.
    final boolean syncJoinsMatch = syncJoin == secondResult.getOperation()
                                                           .getTargetNode()
                                                           .getSyncJoin();

    if ( syncJoinsMatch ) {
      final long hubInsertOrder = hubResult.getInsertOrder();
      final long spokeInsertOrder = spokeResult.getInsertOrder();
      // Spoke rules are used to determine whether we set the syncId field
      final long modstamp = spokeResult.getModificationTimestamp( ! syncRun.presync );
      long spokeModcount = spokeResult.getModcount();
      long hubModcount = hubResult.getModcount();
      String hubEtag = hubResult.getEtag();
      String spokeEtag = spokeResult.getEtag();
      long hubCreationStamp;
      boolean insertedHub = false;
      long hubSyncIdRequested;
      long spokeSyncIdRequested;

      // A hub InsertResult provides the creation stamp and marks the hub as inserted; every other
      // result type starts with -1.
      if ( hubResult instanceof InsertResult ) {
        insertedHub = true;
        hubCreationStamp = ( (InsertResult) hubResult ).getCreationTimestamp();
      } else {
        hubCreationStamp = -1;
      }

      // The syncIds requested come from the events that own each operation and can differ from
      // this event's syncId.
      hubSyncIdRequested = hubResult.getOperation()
                                    .getSyncEvent()
                                    .getSyncId();
      spokeSyncIdRequested = spokeResult.getOperation()
                                        .getSyncEvent()
                                        .getSyncId();

      final DidNotWriteRecordException hubWriteException = hubResult.getWriteRecordException();
      final DidNotWriteRecordException spokeWriteException = spokeResult.getWriteRecordException();

      // When a hub update hits a syncId other than the one requested, two separate rows are
      // written. The spoke row is skipped if its operation ignores cleanup, while the hub row is
      // always written under the target syncId. Both use getModificationTimestamp(true), whatever
      // the presync flag says.
      if ( hubResult instanceof final UpdateResult updateResult
           && ( hubWriteException == null && hubResult.getNodeId() != null
                && updateResult.getTargetSyncId() != hubSyncIdRequested ) ) {
        // The insert from the spoke became an update of another syncId on the hub,
        // so the two rows are updated separately.
        log.warning( "syncId "
                     + hubSyncIdRequested
                     + " inserted on the spoke was converted to an update for syncId "
                     + updateResult.getTargetSyncId()
                     + " / nodeId "
                     + updateResult.getNodeId()
                     + " on the hub. We need to update these two rows in the SyncJoin separately." );

        if ( ! spokeResult.getOperation()
                          .isIgnoreCleanup() ) {
          syncJoin.setSpokeDataOnly( spokeSyncIdRequested, spokeResult.getNodeId(),
              spokeResult.getInsertOrder(), true,
              spokeResult.getModificationTimestamp( true ),
              spokeModcount, spokeResult.getEtag(), resultFutures );
        }
        syncJoin.setHubDataOnly( updateResult.getTargetSyncId(), hubResult.getNodeId(),
            updateResult.getInsertOrder(), true,
            updateResult.getModificationTimestamp( true ),
            hubCreationStamp, updateResult.getEtag(), hubModcount, resultFutures );
      } else if ( spokeResult instanceof final UpdateResult updateResult
                  && ( spokeWriteException == null && hubResult.getNodeId() != null
                       && updateResult.getTargetSyncId() != spokeSyncIdRequested ) ) {
        // The insert from the hub became an update of another syncId on the spoke,
        // so the two rows are updated separately.
        log.warning( "syncId "
                     + spokeSyncIdRequested
                     + " inserted on the hub was converted to an update for syncId "
                     + updateResult.getTargetSyncId()
                     + " / nodeId "
                     + updateResult.getNodeId()
                     + " on the spoke. We need to update these two rows in the SyncJoin separately." );

        syncJoin.setSpokeDataOnly( updateResult.getTargetSyncId(), updateResult.getNodeId(),
            updateResult.getInsertOrder(), true,
            updateResult.getModificationTimestamp( true ),
            spokeModcount, updateResult.getEtag(), resultFutures );
        if ( ! hubResult.getOperation()
                        .isIgnoreCleanup() ) {
          syncJoin.setHubDataOnly( hubSyncIdRequested, hubResult.getNodeId(),
              hubResult.getInsertOrder(), true,
              hubResult.getModificationTimestamp( true ),
              hubCreationStamp, hubResult.getEtag(), hubModcount, resultFutures );
        }
      } else {
        // A retry on one side makes the other side retry next sync as well
        if ( hubResult.retry() ) {
          spokeEtag = RETRY_NEXT_SYNC;
          spokeModcount = -1;
        }
        if ( spokeResult.retry() ) {
          hubEtag = RETRY_NEXT_SYNC;
          hubModcount = -1;
        }

        // Defaults to this event's syncId and is replaced only when an expected insert turned into
        // an update of a row already known to the SyncJoin.
        long actualSyncId = syncId;

        // An expected insert that ended up as an update may belong to the syncId of another row
        if ( hubResult instanceof UpdateResult && hubResult.getOperation() instanceof final WriteOperation writeOp
             && writeOp.isExpectInsert() ) {
          final @Nullable String actualNodeId = hubResult.getNodeId();

          if ( actualNodeId == null ) {
            actualSyncId = syncId;
          } else {
            final SyncState actualSyncState =
                syncJoin.getSyncStateForNodeId( actualNodeId, true, HsqlSyncJoin.SyncStateFilter.IncludeDeleted );

            if ( actualSyncState == null ) {
              actualSyncId = syncId;
              final Long previousCreationTimestamp = syncJoin.getHubCreationstamp( actualNodeId );
              log.warning( "cleanupOperationPair: No creation timestamp is available for an update that is "
                           + "converted to an insert; fetching last known value for nodeId "
                           + actualNodeId
                           + " from HubData resulted in "
                           + previousCreationTimestamp );
              hubCreationStamp = previousCreationTimestamp == null ? -1L : previousCreationTimestamp;
              insertedHub = true;
            } else {
              actualSyncId = actualSyncState.getSyncId();
            }
          }
        } else if ( spokeResult instanceof UpdateResult && spokeResult.getOperation() instanceof final WriteOperation writeOp
                    && writeOp.isExpectInsert() ) {
          final String actualNodeId = spokeResult.getNodeId();

          // On the spoke side, the lookup happens only when the returned node id differs from the
          // requested one; an unknown node id keeps the current syncId.
          if ( actualNodeId != null && ! actualNodeId.equals( ( (UpdateResult) spokeResult ).getRequestedNodeId() ) ) {
            final SyncState actualSyncState = syncJoin.getSyncStateForNodeId( actualNodeId, false,
                HsqlSyncJoin.SyncStateFilter.IncludeDeleted );

            if ( actualSyncState != null ) {
              // If null, the current syncId is kept
              actualSyncId = actualSyncState.getSyncId();
            }
          }
        }

        // Both writes succeeded
        if ( hubWriteException == null && spokeWriteException == null ) {
          // A DeleteResult on either side is stored as not existing on that side, while both sides
          // are still written in one call.
          final boolean existsOnHub = ! ( hubResult instanceof DeleteResult );
          final boolean existsOnSpoke = ! ( spokeResult instanceof DeleteResult );

          if ( hubResult.getNodeId() == null ) {
            throw new IllegalStateException( "hubWriteException and spokeWriteException are null, but "
                                             + "hubResult.getNodeId() is also null. This should never happen. "
                                             + "Hub result: "
                                             + hubResult );
          }

          syncJoin.setHubAndSpokeData( insertedHub, actualSyncId,
              hubResult.getNodeId(), spokeResult.getNodeId(), hubInsertOrder, spokeInsertOrder,
              existsOnSpoke, existsOnHub, modstamp, hubCreationStamp, hubEtag, spokeEtag,
              spokeModcount, hubModcount, resultFutures );
        }
        // If they both have errors, then do nothing.
        else if ( hubWriteException != null && spokeWriteException != null ) {
          // Both failed, do nothing
          log.fine( "Both operations failed" );
        }
        // If we have only the hub exception, then we only update the spoke
        else if ( hubWriteException != null ) {
          // Only the spoke side is written. A hub failure flagged for retry pushes the spoke to
          // retry too, and a spoke operation without state is taken to exist.
          if ( hubWriteException.isRetryNextSync() ) {
            spokeEtag = RETRY_NEXT_SYNC;
            spokeModcount = -1;
          }
          // Without a state on the operation, the spoke record is taken to exist
          final SyncState spokeState = spokeResult.getOperation()
                                                  .getState();
          final boolean existsOnSpoke = spokeState == null || spokeState.isExistsOnSpoke();
          // Only update the spoke data when the hub write fails
          syncJoin.setSpokeDataOnly( actualSyncId, spokeResult.getNodeId(), spokeInsertOrder,
              existsOnSpoke, modstamp, spokeModcount, spokeEtag, resultFutures );
        }
        // If we have only the spoke exception, the hub data is updated unless the hub operation is a removal
        else if ( ! ( hubResult instanceof DeleteResult ) ) {
          // We only update the hub data at this point
          final String etagToStore;
          // spokeWriteException is non-null here because the earlier branches already handled the
          // case where it is null.
          if ( spokeWriteException.isRetryNextSync() ) {
            etagToStore = RETRY_NEXT_SYNC;
            hubModcount = -1;
          } else {
            etagToStore = hubEtag;
          }

          if ( hubResult.getNodeId() == null ) {
            throw new IllegalStateException( "hubWriteException is null, but "
                                             + "hubResult.getNodeId() is also null. This should never happen. "
                                             + "Hub result: "
                                             + hubResult );
          }
          final SyncState hubState = hubResult.getOperation()
                                              .getState();
          // Unlike the spoke case above, a hub operation without state is recorded as not existing
          // on the hub.
          final boolean existsOnHub = hubState != null && hubState.isExistsOnHub();

          syncJoin.setHubDataOnly( actualSyncId, hubResult.getNodeId(),
              hubInsertOrder, existsOnHub,
              hubResult.getModificationTimestamp( ! syncRun.presync ),
              hubCreationStamp, etagToStore, hubModcount, resultFutures );
        }
      }
    } else {
      throw new IllegalStateException( "Two operations for the same SyncEvent have different "
                                       + "SyncJoins: "
                                       + firstResult
                                       + ", "
                                       + secondResult );
    }
  }

  /**
   * Returns the earliest result, in arrival order, whose node changed; synthesized failure results
   * come last in that order, and null is returned when none changed.
   */
  @Nullable public WriteResult getFirstChangeResult() {
    for ( final WriteResult writeResult : operationResults ) {
      if ( writeResult.isNodeChanged() ) {
        return writeResult;
      }
    }

    return null;
  }

  @Nullable public Engine.SyncRun getSyncRun() {
    return syncRun;
  }

  /**
   * Requires the exact same runtime class, so events of two different subclasses with equal fields
   * are never equal.
   */
  @Override
  public boolean equals( final Object o ) {
    if ( this == o ) {
      return true;
    }
    if ( o == null || getClass() != o.getClass() ) {
      return false;
    }

    final SyncEvent syncEvent = (SyncEvent) o;

    return syncId == syncEvent.syncId && Objects.equals( sourceNodes, syncEvent.sourceNodes ) && Objects.equals( state,
        syncEvent.state );
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, keeping hashing consistent with equality.
    return Objects.hash( sourceNodes, state, syncId );
  }
}
