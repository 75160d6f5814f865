package com.nortetix.filesync;

import com.nortetix.sync.AbortException;
import com.nortetix.sync.Database;
import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.InitialSyncModeUnspecifiedException;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.TestDatabase;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Syncs two folders through an Engine, repeating forever.
 */
public class FileSyncProcess {

	private static final Logger log = Logger.getLogger(FileSyncProcess.class.getName());

	public static void main(String[] args) throws AbortException, IOException, SQLException, InterruptedException, InitialSyncModeUnspecifiedException {
		// Loop-based process of data exchange
		final int frequency = 5 * 1000;
		final File syncDataDir = new File(System.getProperty("user.home"), "FileSync");

		// Setup the default sync state store
		Connection connection = HsqlJoinStore.openConnection(syncDataDir, "filesync", null);
		final HsqlJoinStore syncJoinStore = new HsqlJoinStore(syncDataDir, "filesync");

		try {
			// Setup a hub
			final Node fileNode1 = new FileNode(new File("/Users/sampleuser/Manuals"), new TestDatabase());
			final File node2File = new File("/tmp/FileSync");
			// The result is ignored because the folder may already exist.
			boolean ignored = node2File.mkdir();
			final Node fileNode2 = new FileNode(node2File, new TestDatabase());
			final NodeConfiguration fileNodes = new NodeConfiguration(new TestDatabase(), UUID.randomUUID().toString(), syncJoinStore, log, log, "files", fileNode1, fileNode2);

			// Loop forever
			while (true) {
				long startTime = System.currentTimeMillis();
				try {
					// Ignore errors in particular databases
					Engine engine = new Engine(fileNodes) {
						@Override
						protected void flagDatabaseForRecovery(Database whichDatabase) {
							// No advanced recovery capability
						}
					};
					engine.doSync();
				} catch (Exception e) {
					// Don't stop the while loop for exceptions
					log.log(Level.SEVERE, "Sync failed: " + e, e);
				}
				long duration = System.currentTimeMillis() - startTime;
				log.info("Finished sync in " + duration + " milliseconds");
				Thread.sleep(frequency);
			}
		} finally {
			// Safe exit procedure for the HSQL store
			// Save the sync state even if an exception was thrown
			syncJoinStore.save(true);
			syncJoinStore.close();
			HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.checkpoint, null, null);
		}
	}

}
