/*
 * Exposes the files below one root folder as a sync node. Change detection rescans the whole tree
 * on each call and builds a sync object for each file whose own or ancestor modification time is
 * at or after the given timestamp. Node IDs are root-relative paths with '/' separators. Inserts
 * and updates copy the source file or create a directory at the resolved path, while deletes
 * remove files or whole directory trees. Each write or delete result goes back through the
 * callback one operation at a time.
 */
package com.nortetix.filesync;

import com.nortetix.io.IOUtils;
import com.nortetix.io.RecursiveDirectoryScanner;
import com.nortetix.sync.Database;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DeleteResult;
import com.nortetix.sync.DeleteScanningNode;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.HsqlSyncJoin;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeGroup;
import com.nortetix.sync.NodeIdIterator;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncChangeEvent;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectCollection;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;
import com.nortetix.sync.WritebackMode;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Node that syncs the files below a root folder.
 */
public class FileNode implements Node, DeleteScanningNode {

	private static final Logger log = Logger.getLogger(FileNode.class.getName());

	private final Database db;
	private final File rootFolder;
	/**
	 * Holds the number of entries seen by the most recent getModificationsSince scan, counting
	 * those older than the timestamp too; getFileCount returns it.
	 */
	private int fileCount;

	public FileNode(File rootFolder, Database localFileDb) {
		this.rootFolder = rootFolder;
		this.db = localFileDb;
	}

	/**
	 * Builds the full result list in memory before returning, so memory grows with the number of
	 * changed files.
	 */
	public SyncObjectStream getModificationsSince(long timestamp, String changeToken, boolean includeEtag, boolean includeData, boolean applyFilter) throws DatabaseException {
		// Iterate through all files
		fileCount = 0;
		// The filter rejects any entry whose name is exactly .DS_Store.
		Iterator<File> scanner = new RecursiveDirectoryScanner(rootFolder, new FileFilter() {
			public boolean accept(File pathname) {
				// Ignore .DS_Store
				final String fileName = pathname.getName();
				return !".DS_Store".equals(fileName);
			}
		});
		List<SyncObject> allFiles = new LinkedList<SyncObject>();
		while (scanner.hasNext()) {
			File next = scanner.next();
			// Counted before the timestamp test, so the total covers every scanned file, not just
			// the ones returned.
			fileCount++;
			long modstamp = modstampForFile(next);
			if (modstamp >= timestamp) {
				allFiles.add(syncObjectForFile(next, modstamp));
			}
		}
		return new SyncObjectCollection(allFiles, fileCount, fileCount, false);
	}

	/**
	 * Walks from the file up through its parents and stops before the root folder, so the root's
	 * own time never counts. For root/a/b.txt, with b.txt modified at 100 and a at 250, the result
	 * is 250. Starting at -1 means any real lastModified value, including 0 for a missing file,
	 * replaces it.
	 */
	private long modstampForFile(File file) {
		// The timestamp for a file is the newest timestamp of the file itself and its parents below the root folder
		long result = -1;
		File currentParent = file;
		do {
			result = Math.max(result, currentParent.lastModified());
			currentParent = currentParent.getParentFile();
		} while (currentParent != null && !currentParent.equals(rootFolder));
		return result;
	}

	/**
	 * Replaces each map value in place and keeps the caller's key order. A node ID that resolves
	 * outside the root becomes an IllegalArgumentException, which stops the loop and leaves later
	 * entries unfilled.
	 */
	public void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> nodeIds, boolean includeData, boolean applyFilter) throws UnsupportedOperationException {
		for (Map.Entry<String, SyncObject> entry : nodeIds.entrySet()) {
			File file;
			try {
				file = fileForNodeId(entry.getKey());
			} catch (IOException e) {
				throw new IllegalArgumentException(e.getMessage(), e);
			}
			entry.setValue(syncObjectForFile(file, modstampForFile(file)));
		}
	}

	/**
	 * Inserts and updates go one operation per batch, while deletes and lookups have no batch
	 * limit.
	 */
	public int getMaxBatchInsertSize() {
		return 1;
	}

	public int getMaxBatchUpdateSize() {
		return 1;
	}

	public int getMaxBatchDeleteSize() {
		return Integer.MAX_VALUE;
	}

	public int getMaxGetSyncObjectsSize() {
		return Integer.MAX_VALUE;
	}

	/**
	 * Any exception from writeFile is reported as a failed InsertResult for that operation, and
	 * the loop goes on with the next one.
	 */
	public void insert(@NotNull List<WriteOperation> inserts, @NotNull OperationCallback callback, boolean skipWritebackValue) {
		for (WriteOperation insert : inserts) {
			try {
				writeFile(callback, insert, true);
			} catch (Exception e) {
				callback.operationDidExecute(new InsertResult(insert, new DidNotWriteRecordException(true, e)));
			}
		}
	}

	public String updateSyncTimestamp() {
		// No facility for changed token
		return null;
	}

	public void update(@NotNull List<WriteOperation> updates, WritebackMode writebackMode, @NotNull OperationCallback callback) throws UnsupportedOperationException {
		for (WriteOperation update : updates) {
			try {
				writeFile(callback, update, false);
			} catch (Exception e) {
				callback.operationDidExecute(new UpdateResult(update, new DidNotWriteRecordException(true, e)));
			}
		}
	}

	/**
	 * A null target ID throws and ends the whole batch. An ID outside the root is reported as a
	 * failure, and the loop continues. A missing target is reported with the flag false, where the
	 * other failures use true.
	 */
	public void delete(@NotNull List<DeleteOperation> deletions, @NotNull OperationCallback callback) throws UnsupportedOperationException {
		for (DeleteOperation deletion : deletions) {
			String targetNodeId = deletion.getTargetNodeId();
			if (targetNodeId == null) {
				throw new IllegalArgumentException("All file objects must have the file path as their target node ID");
			}
			File target;
			try {
				target = fileForNodeId(targetNodeId);
			} catch (IOException e) {
				callback.operationDidExecute(new DeleteResult(deletion, new DidNotWriteRecordException("Could not delete file " + targetNodeId + ": " + e.getMessage(), true, e)));
				continue;
			}

			// See if the file exists to be deleted
			boolean didDelete;
			if (target.exists()) {
				if (target.isDirectory()) {
					// Recursive Delete
					try {
						IOUtils.deleteRecursive(target);
						didDelete = true;
					} catch (IOException e) {
						log.log(Level.WARNING, "Could not delete file " + target.getAbsolutePath(), e);
						didDelete = false;
					}
				} else {
					// File delete
					didDelete = target.delete();
				}

				// Generate result
				if (didDelete) {
					callback.operationDidExecute(new DeleteResult(deletion));
				} else {
					callback.operationDidExecute(new DeleteResult(deletion, new DidNotWriteRecordException("Could not delete file " + target.getAbsolutePath() + "; reason unknown.", true, null)));
				}
			} else {
				callback.operationDidExecute(new DeleteResult(deletion, new DidNotWriteRecordException("Did not delete file " + target.getAbsolutePath() + " because it does not exist", false, null)));
			}
		}
	}

	/**
	 * Deletes each top-level entry but keeps the root folder itself. An entry that fails is
	 * logged, and the rest are still tried.
	 */
	public void deleteAll() {
		// Delete all top-level
		File[] files = rootFolder.listFiles();
		if (files != null) {
			for (File eachFile : files) {
				try {
					IOUtils.deleteRecursive(eachFile);
				} catch (IOException e) {
					log.log(Level.WARNING, "Could not delete " + eachFile.getAbsolutePath(), e);
				}
			}
		}
	}

	public boolean isUUID() {
		return true;
	}

	@NotNull
	public String getName() {
		String absolutePath = rootFolder.getAbsolutePath();
		return absolutePath;
	}

	public String getDataDescription(@NotNull Object data) {
		return ((File) data).getAbsolutePath();
	}

	public NodeIdIterator getNodeIds() {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}

	public int getFetchOverlapTime() {
		return 300000; // 5 minutes
	}

	@NotNull
	public Database getDatabase() {
		return db;
	}

	public void loadEventData(Collection<SyncChangeEvent> workingObjects, @Nullable NodeGroup group, @NotNull HsqlSyncJoin syncJoin, boolean canSkipLists) {
	}

	/**
	 * listFiles' sibling list() returns null when the root is not a readable directory, so a
	 * missing root counts as empty.
	 */
	public boolean isEmpty() {
		String[] files = rootFolder.list();
		return (files == null || files.length == 0);
	}

	public void close() {
		// Nothing to do
	}

	@Override
	public String toString() {
		return "FileNode " + rootFolder.getAbsolutePath();
	}

	public boolean isHub() {
		return true;
	}

	protected int getFileCount() {
		return fileCount;
	}

	/**
	 * An existing directory counts as no change. mkdir creates only one level, so a missing parent
	 * makes it fail and throw an IOException. Regular files are always copied and counted as
	 * changed.
	 */
	private void writeFile(OperationCallback callback, WriteOperation operation, boolean isInsert) throws IOException {
		File sourceFile = (File) operation.getData();
		String targetNodeId = operation.getTargetNodeId();
		if (targetNodeId == null) {
			throw new IllegalArgumentException("All file objects must have the file path as their target node ID");
		}
		File destFile = fileForNodeId(targetNodeId);
		log.info((isInsert ? "Inserting " : "Updating ") + sourceFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
		boolean didChange;
		if (sourceFile.isDirectory()) {
			// If it exists, don't create the directory
			if (destFile.exists()) {
				didChange = false;
			} else if (destFile.mkdir()) {
				didChange = true;
			} else {
				throw new IOException("Could not create directory at " + destFile);
			}
		} else {
			// Copy the file, overwriting any existing one
			IOUtils.copyFile(sourceFile, destFile);
			didChange = true;
		}

		// The creation stamp is the time of the write, not any time taken from the file.
		long creationStamp = System.currentTimeMillis();
		// The etag is computed from the destination after the copy, so it matches what a later
		// scan of this node produces.
		String etag = syncObjectForFile(destFile, destFile.lastModified()).getEtag();
		WriteResult writeResult;
		if (isInsert) {
			writeResult = new InsertResult(operation, targetNodeId, etag, -1, null, -1, creationStamp, didChange, null);
		} else {
			writeResult = new UpdateResult(operation, etag, -1, null, didChange, null);
		}
		callback.operationDidExecute(writeResult);
	}

	/**
	 * Compares canonical paths so that ".." segments and links are resolved first. With root /r,
	 * the ID "../x" resolves to /x and is rejected. The separator is added to the prefix so that
	 * /r2/f does not pass as inside /r. An ID that resolves to the root itself is accepted.
	 */
	private File fileForNodeId(String nodeId) throws IOException {
		File file = new File(rootFolder, nodeId);
		String rootPath = rootFolder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		if (!filePath.equals(rootPath) && !filePath.startsWith(rootPrefix)) {
			throw new IOException("Node ID " + nodeId + " is outside of " + rootPath);
		}
		return file;
	}

	private SyncObject syncObjectForFile(File file, long modstamp) {
		// The etag changes whenever the name, the modification time or the size changes, for
		// example "b.txt_100_42".
		String etag = file.getName() + "_" + file.lastModified() + "_" + file.length();
		// Strips the root's absolute path and converts separators. With root /r, the file
		// /r/a/b.txt becomes "/a/b.txt", and after the leading slash is removed it becomes
		// "a/b.txt", the same form that fileForNodeId resolves.
		String nodeID = file.getAbsolutePath().substring(rootFolder.getAbsolutePath().length());
		nodeID = nodeID.replace(File.separatorChar, '/');
		if (nodeID.charAt(0) == '/') {
			nodeID = nodeID.substring(1);
		}
		long creationDate = -1;
		return new SyncObject(file, modstamp, -1, nodeID, etag, -1, creationDate);
	}

	public void free(Object data) {
		// No actions associated with the file data
	}

	public String hashForDataObject(@NotNull Object data, boolean fromThisNode, String sourceNodeId, boolean logStringValues) {
		throw new AbstractMethodError("This feature has not been implemented yet.");
	}
}
