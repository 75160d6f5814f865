package com.nortetix.sync;

import java.sql.SQLException;
import java.util.logging.Logger;

/**
 * A hub and a spoke that are kept in sync, with the join store that records what was synced. The
 * join is kept under the configuration's name, so it survives a restart.
 */
public class NodeConfiguration
{
    private final Database database;
    private final String id;
    private final String name;
    private final HsqlJoinStore joinStore;
    private final Logger log;
    private final Logger errorLog;
    private final NodeReference hub;
    private final NodeReference spoke;

    public NodeConfiguration(Database database, String id, HsqlJoinStore joinStore, Logger log, Logger errorLog, String name, Node hub, Node spoke) throws SQLException
    {
        this.database = database;
        this.id = id;
        this.name = name;
        this.joinStore = joinStore;
        this.log = log;
        this.errorLog = errorLog;
        HsqlSyncJoin syncJoin = joinStore.getSyncJoin(name);
        this.hub = new NodeReference(hub, true, syncJoin);
        this.spoke = new NodeReference(spoke, false, syncJoin);
    }

    HsqlJoinStore getJoinStore()
    {
        return joinStore;
    }

    Logger getLog()
    {
        return log;
    }

    Logger getErrorLog()
    {
        return errorLog;
    }

    NodeReference getHub()
    {
        return hub;
    }

    NodeReference getSpoke()
    {
        return spoke;
    }

    @Override
    public String toString()
    {
        return name + " (" + id + ")";
    }
}
