/*
 * Keeps one HubData row and one SpokeData row per syncId of a join, plus one LastSync row per
 * side, all keyed by the join's name. The set methods upsert: they try an UPDATE through the
 * shared write helper and, if no row changed, run the matching INSERT. Single-value lookups go
 * through queryLong, which always binds joinName as the first parameter. getSyncStateForNodeId
 * turns a node id into its syncId, then reads both sides' rows through getSyncState. newSyncId
 * reads the highest stored syncId once and counts up from it in memory, so rows added later by
 * other means are not seen by the counter.
 */
package com.nortetix.sync;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

/**
 * The state of the records synced between one hub and one spoke: a HubData and a SpokeData row for
 * each syncId. A SQL failure is thrown as an IllegalStateException.
 */
public class HsqlSyncJoin
{
    /**
     * With IncludeDeleted, getSyncStateForNodeId also finds rows whose rowExists is false; any
     * other argument, including null, limits the lookup to rows that exist.
     */
    public enum SyncStateFilter
    {
        IncludeDeleted
    }

    /**
     * COALESCE keeps the stored creationStamp when the bound value is null, which is what
     * setHubDataOnly binds for a creation stamp of -1.
     */
    private static final String UPDATE_HUB = "UPDATE HubData SET nodeId = ?, insertOrder = ?, rowExists = ?, modstamp = ?, etag = ?, modcount = ?, "
            + "creationStamp = COALESCE(?, creationStamp) WHERE joinName = ? AND syncId = ?";
    /**
     * The columns are in the same order as UPDATE_HUB's parameters, so write binds both with one
     * sequence; a null creation stamp is stored as NULL.
     */
    private static final String INSERT_HUB = "INSERT INTO HubData (nodeId, insertOrder, rowExists, modstamp, etag, modcount, creationStamp, joinName, syncId) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Has no creationStamp column, so write is called with no varargs and joinName and syncId move
     * up to parameters 7 and 8.
     */
    private static final String UPDATE_SPOKE = "UPDATE SpokeData SET nodeId = ?, insertOrder = ?, rowExists = ?, modstamp = ?, etag = ?, modcount = ? "
            + "WHERE joinName = ? AND syncId = ?";
    private static final String INSERT_SPOKE = "INSERT INTO SpokeData (nodeId, insertOrder, rowExists, modstamp, etag, modcount, joinName, syncId) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

    private final Connection connection;
    private final String joinName;
    /**
     * Stays -1 until the first newSyncId call loads the stored maximum; it is only read and
     * changed inside that synchronized method.
     */
    private long lastSyncId = -1;

    HsqlSyncJoin(Connection connection, String joinName)
    {
        this.connection = connection;
        this.joinName = joinName;
    }

    public void setHubDataOnly(long syncId, String nodeId, Long insertOrder, boolean exists, long modstamp, long creationStamp, String etag,
                               long modcount, @Nullable Collection<Future<?>> resultFutures)
    {
        // A creation stamp of -1 becomes null: an update then keeps the stored stamp and an insert
        // stores NULL. For example, 42 is written as 42, while -1 leaves an existing 42 in place.
        Long storedCreationStamp = creationStamp == -1 ? null : creationStamp;
        // write returns the number of updated rows; 0 means this join has no hub row for the
        // syncId yet, so one is inserted.
        if (write(UPDATE_HUB, syncId, nodeId, insertOrder, exists, modstamp, etag, modcount, storedCreationStamp) == 0)
        {
            write(INSERT_HUB, syncId, nodeId, insertOrder, exists, modstamp, etag, modcount, storedCreationStamp);
        }
    }

    public void setSpokeDataOnly(long syncId, @Nullable String nodeId, Long insertOrder, boolean exists, long modstamp, long modcount, String etag,
                                 @Nullable Collection<Future<?>> resultFutures)
    {
        // Same update-then-insert order as on the hub side, without a creation stamp.
        if (write(UPDATE_SPOKE, syncId, nodeId, insertOrder, exists, modstamp, etag, modcount) == 0)
        {
            write(INSERT_SPOKE, syncId, nodeId, insertOrder, exists, modstamp, etag, modcount);
        }
    }

    /**
     * Both rows of a record at once. The hub's creation stamp is kept unless the hub record was inserted.
     */
    public void setHubAndSpokeData(boolean insertedHub, long syncId, String hubNodeId, @Nullable String spokeNodeId, long hubInsertOrder,
                                   long spokeInsertOrder, boolean existsOnSpoke, boolean existsOnHub, long modstamp, long hubCreationStamp,
                                   String hubEtag, String spokeEtag, long spokeModcount, long hubModcount,
                                   @Nullable Collection<Future<?>> resultFutures)
    {
        // Unless insertedHub is true, -1 goes to setHubDataOnly so the stored creation stamp is
        // kept; both rows get the same modstamp.
        setHubDataOnly(syncId, hubNodeId, hubInsertOrder, existsOnHub, modstamp, insertedHub ? hubCreationStamp : -1, hubEtag, hubModcount, resultFutures);
        setSpokeDataOnly(syncId, spokeNodeId, spokeInsertOrder, existsOnSpoke, modstamp, spokeModcount, spokeEtag, resultFutures);
    }

    /**
     * The state of the record with this node id on the hub or the spoke side, or null when the join
     * does not know it.
     */
    @Nullable
    public SyncState getSyncStateForNodeId(String nodeId, boolean hubSide, SyncStateFilter filter)
    {
        // The rowExists condition is added only when deleted rows are excluded; if several rows
        // share the node id, queryLong takes the first row the query returns.
        Long syncId = queryLong("SELECT syncId FROM " + (hubSide ? "HubData" : "SpokeData") + " WHERE joinName = ? AND nodeId = ?"
                + (filter == SyncStateFilter.IncludeDeleted ? "" : " AND rowExists"), nodeId);
        return syncId == null ? null : getSyncState(syncId, hubSide);
    }

    /**
     * The state of a record from one side; null when that side has no row for it.
     */
    @Nullable
    SyncState getSyncState(long syncId, boolean hubSide)
    {
        // The asked side's row gives nodeId, etag and modcount. The two left joins give each
        // side's rowExists, with FALSE where that side has no row, so a record known only on the
        // spoke reads existsOnHub false.
        String sql = "SELECT s.nodeId, s.etag, s.modcount, COALESCE(h.rowExists, FALSE), COALESCE(p.rowExists, FALSE) FROM "
                + (hubSide ? "HubData" : "SpokeData") + " s LEFT JOIN HubData h ON h.joinName = s.joinName AND h.syncId = s.syncId "
                + "LEFT JOIN SpokeData p ON p.joinName = s.joinName AND p.syncId = s.syncId WHERE s.joinName = ? AND s.syncId = ?";
        try (PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setString(1, joinName);
            statement.setLong(2, syncId);
            try (ResultSet resultSet = statement.executeQuery())
            {
                // Null when the asked side has no row, even if the other side has one.
                if (!resultSet.next())
                {
                    return null;
                }
                return new SyncState(syncId, resultSet.getString(1), resultSet.getString(2), resultSet.getLong(3), resultSet.getBoolean(4), resultSet.getBoolean(5));
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    public Long getHubCreationstamp(String nodeId)
    {
        // Newest syncId first, so when a node id was used by several hub records the latest one's
        // stamp is returned; null when there is no row or the stamp is NULL.
        return queryLong("SELECT creationStamp FROM HubData WHERE joinName = ? AND nodeId = ? ORDER BY syncId DESC LIMIT 1", nodeId);
    }

    /**
     * A syncId that no record of this join has yet.
     */
    synchronized long newSyncId()
    {
        // On the first call only, start from the larger maximum of the two tables, or 0 when both
        // are empty. For example, a hub maximum of 7 and a spoke maximum of 9 give 10, then 11;
        // empty tables give 1 first.
        if (lastSyncId < 0)
        {
            Long hubMax = queryLong("SELECT MAX(syncId) FROM HubData WHERE joinName = ?");
            Long spokeMax = queryLong("SELECT MAX(syncId) FROM SpokeData WHERE joinName = ?");
            lastSyncId = Math.max(hubMax == null ? 0 : hubMax, spokeMax == null ? 0 : spokeMax);
        }
        return ++lastSyncId;
    }

    /**
     * The node ids of the records whose other side is to be written again, by the side they are
     * read from.
     */
    LinkedHashMap<String, SyncObject> getNodeIdsToRetry(boolean hubSide)
    {
        LinkedHashMap<String, SyncObject> nodeIds = new LinkedHashMap<>();
        // Rows whose etag is 'retryNextSync' are gathered in syncId order. The LinkedHashMap keeps
        // that order, and a repeated node id keeps its first position. Values are left null, which
        // matches the map shape that Node.getSyncObjects fills in.
        try (PreparedStatement statement = connection.prepareStatement("SELECT nodeId FROM " + (hubSide ? "HubData" : "SpokeData")
                + " WHERE joinName = ? AND etag = 'retryNextSync' ORDER BY syncId"))
        {
            statement.setString(1, joinName);
            try (ResultSet resultSet = statement.executeQuery())
            {
                while (resultSet.next())
                {
                    nodeIds.put(resultSet.getString(1), null);
                }
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
        return nodeIds;
    }

    /**
     * When the side last synced, or -1 before its first sync.
     */
    long getLastSync(boolean hubSide)
    {
        // hubSide is bound as the second parameter, after joinName.
        Long lastSync = queryLong("SELECT syncTime FROM LastSync WHERE joinName = ? AND hub = ?", hubSide);
        return lastSync == null ? -1 : lastSync;
    }

    void setLastSync(boolean hubSide, long syncTime)
    {
        // MERGE inserts the row on a side's first sync and updates it afterwards, so each joinName
        // and side has one row. The casts give the VALUES row its column types.
        try (PreparedStatement update = connection.prepareStatement("MERGE INTO LastSync USING (VALUES (CAST(? AS VARCHAR(256)), CAST(? AS BOOLEAN), CAST(? AS BIGINT))) "
                + "AS v (joinName, hub, syncTime) ON LastSync.joinName = v.joinName AND LastSync.hub = v.hub "
                + "WHEN MATCHED THEN UPDATE SET LastSync.syncTime = v.syncTime WHEN NOT MATCHED THEN INSERT VALUES v.joinName, v.hub, v.syncTime"))
        {
            update.setString(1, joinName);
            update.setBoolean(2, hubSide);
            update.setLong(3, syncTime);
            update.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs an UPDATE or INSERT of HubData or SpokeData whose parameters are nodeId, insertOrder,
     * rowExists, modstamp, etag, modcount[, creationStamp], joinName, syncId.
     */
    private int write(String sql, long syncId, @Nullable String nodeId, Long insertOrder, boolean exists, long modstamp, String etag, long modcount,
                      Long... creationStamp)
    {
        try (PreparedStatement statement = connection.prepareStatement(sql))
        {
            // The index counts up, so an optional creation stamp pushes joinName and syncId into
            // the last two places: 9 parameters for the hub SQL, 8 for the spoke SQL.
            int index = 1;
            statement.setString(index++, nodeId);
            // setObject with BIGINT lets a null insertOrder be stored as NULL, where setLong would
            // need a primitive.
            statement.setObject(index++, insertOrder, Types.BIGINT);
            statement.setBoolean(index++, exists);
            statement.setLong(index++, modstamp);
            statement.setString(index++, etag);
            statement.setLong(index++, modcount);
            for (Long stamp : creationStamp)
            {
                statement.setObject(index++, stamp, Types.BIGINT);
            }
            statement.setString(index++, joinName);
            statement.setLong(index, syncId);
            return statement.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    private Long queryLong(String sql, Object... parameters)
    {
        try (PreparedStatement statement = connection.prepareStatement(sql))
        {
            // joinName always fills parameter 1 and the extra parameters follow from 2 in order,
            // so every SQL passed in must start its conditions with joinName = ?.
            statement.setString(1, joinName);
            for (int i = 0; i < parameters.length; i++)
            {
                statement.setObject(i + 2, parameters[i]);
            }
            try (ResultSet resultSet = statement.executeQuery())
            {
                if (!resultSet.next())
                {
                    return null;
                }
                // getLong returns 0 for SQL NULL, so wasNull is what tells a NULL (such as MAX
                // over no rows) apart from a real 0. Both a NULL and a missing row give null.
                long value = resultSet.getLong(1);
                return resultSet.wasNull() ? null : value;
            }
        }
        catch (SQLException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
