/*
 * Opens one connection to an HSQLDB file database, creates tables for hub rows, spoke rows and
 * last-sync times, and hands out one HsqlSyncJoin per join name, all sharing that connection.
 * Autocommit is off, so what the joins write lasts only once save commits it, and close rolls back
 * the rest. The static helpers open and close connections without needing an instance.
 */
package com.nortetix.sync;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * The sync joins, kept in an HSQLDB file database in a folder. The database closes itself when its
 * last connection closes.
 */
public class HsqlJoinStore
{
    private static final Logger log = Logger.getLogger(HsqlJoinStore.class.getName());

    public enum ShutdownMode
    {
        checkpoint
    }

    /**
     * Shared by every join from getSyncJoin, so one commit in save covers the writes of all joins.
     */
    private final Connection connection;
    private final Map<String, HsqlSyncJoin> syncJoins = new HashMap<>();

    public HsqlJoinStore(File dir, String name) throws SQLException
    {
        connection = openConnection(dir, name, null);
        // With autocommit off, the table creation below and every later join write wait for an
        // explicit commit.
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement())
        {
            // IF NOT EXISTS keeps the rows of an existing database; both data tables are keyed by
            // join name and sync id, so each join numbers its records separately.
            statement.execute("CREATE TABLE IF NOT EXISTS HubData (joinName VARCHAR(256), syncId BIGINT, nodeId VARCHAR(4096), insertOrder BIGINT, "
                    + "rowExists BOOLEAN, modstamp BIGINT, creationStamp BIGINT, etag VARCHAR(1024), modcount BIGINT, PRIMARY KEY (joinName, syncId))");
            statement.execute("CREATE TABLE IF NOT EXISTS SpokeData (joinName VARCHAR(256), syncId BIGINT, nodeId VARCHAR(4096), insertOrder BIGINT, "
                    + "rowExists BOOLEAN, modstamp BIGINT, modcount BIGINT, etag VARCHAR(1024), PRIMARY KEY (joinName, syncId))");
            statement.execute("CREATE TABLE IF NOT EXISTS LastSync (joinName VARCHAR(256), hub BOOLEAN, syncTime BIGINT, PRIMARY KEY (joinName, hub))");
        }
        connection.commit();
    }

    /**
     * Opens a connection to the database dir/name, creating the folder and the database as needed.
     */
    public static Connection openConnection(File dir, String name, @Nullable Properties properties) throws SQLException
    {
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new SQLException("Could not create the folder " + dir.getAbsolutePath());
        }
        Properties connectionProperties = properties == null ? new Properties() : properties;
        // putIfAbsent keeps a caller's user or password and fills in the default account
        // otherwise; a passed-in Properties object is changed itself.
        connectionProperties.putIfAbsent("user", "SA");
        connectionProperties.putIfAbsent("password", "");
        // write_delay=false makes HSQLDB write each commit to its log file at once.
        return DriverManager.getConnection("jdbc:hsqldb:file:" + new File(dir, name).getAbsolutePath() + ";shutdown=true;hsqldb.write_delay=false", connectionProperties);
    }

    /**
     * Runs the shutdown step and closes the connection; failures are logged.
     */
    public static void closeConnection(Connection connection, ShutdownMode mode, @Nullable Logger logger, @Nullable String reason)
    {
        Logger target = logger == null ? log : logger;
        // The connection is closed even when the shutdown statement fails, and an already closed
        // connection skips the statement.
        try (connection)
        {
            if (!connection.isClosed())
            {
                try (Statement statement = connection.createStatement())
                {
                    // The mode's name in upper case is run as SQL, so checkpoint becomes
                    // CHECKPOINT.
                    statement.execute(mode.name().toUpperCase());
                }
            }
        }
        catch (SQLException e)
        {
            target.log(Level.WARNING, "Could not close the sync join store" + (reason == null ? "" : " (" + reason + ")"), e);
        }
    }

    synchronized HsqlSyncJoin getSyncJoin(String joinName)
    {
        // Under the instance lock a join is built once per name, and later calls for that name
        // return the same object.
        return syncJoins.computeIfAbsent(joinName, n -> new HsqlSyncJoin(connection, n));
    }

    /**
     * Commits what the sync joins wrote, and writes a checkpoint when asked.
     */
    public synchronized void save(boolean checkpoint) throws SQLException
    {
        connection.commit();
        if (checkpoint)
        {
            try (Statement statement = connection.createStatement())
            {
                statement.execute("CHECKPOINT");
            }
        }
    }

    public synchronized void close() throws SQLException
    {
        // Rolling back first drops any join writes that save did not commit.
        connection.rollback();
        connection.close();
    }
}
