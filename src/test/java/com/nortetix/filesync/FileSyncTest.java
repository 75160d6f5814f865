/*
 * Syncs two FileNode folders, hub and spoke, through Engine, the same way FileSyncProcess joins
 * them. The join records live in an HsqlJoinStore under the temp folder. openStore builds that
 * store together with a NodeConfiguration whose first FileNode is the hub and whose second is the
 * spoke. Each test writes files with set modification times, calls sync, and checks the contents
 * on the other side. One test reopens the store between passes, so the second pass depends on what
 * the store persisted.
 */
package com.nortetix.filesync;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.TestDatabase;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Two FileNodes kept in sync by the engine, as FileSyncProcess joins them.
 */
class FileSyncTest
{
    private static final Logger log = Logger.getLogger(FileSyncTest.class.getName());

    @TempDir
    File temp;
    private File hubFolder;
    private File spokeFolder;
    /**
     * Only hub and spoke are created in setUp; the store folder is passed to HsqlJoinStore as it
     * is.
     */
    private File storeFolder;
    private HsqlJoinStore store;
    private NodeConfiguration configuration;

    @BeforeEach
    void setUp() throws Exception
    {
        hubFolder = new File(temp, "hub");
        spokeFolder = new File(temp, "spoke");
        storeFolder = new File(temp, "store");
        assertTrue(hubFolder.mkdir() && spokeFolder.mkdir());
        openStore();
    }

    /**
     * Called again mid-test after store.close(), so it must rebuild both the store and the
     * configuration that holds it.
     */
    private void openStore() throws Exception
    {
        store = new HsqlJoinStore(storeFolder, "filesync");
        configuration = new NodeConfiguration(new TestDatabase(), UUID.randomUUID().toString(), store, log, log, "files",
                new FileNode(hubFolder, new TestDatabase()), new FileNode(spokeFolder, new TestDatabase()));
    }

    @AfterEach
    void tearDown() throws Exception
    {
        store.close();
    }

    private void sync() throws Exception
    {
        // A new Engine for each pass, so nothing but the store and the folders carries over
        // between passes.
        new Engine(configuration).doSync();
    }

    private static File write(File folder, String path, String content, long modified) throws IOException
    {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        // Tests set modification times explicitly because whether a file counts as changed depends
        // on its timestamp relative to earlier passes.
        file.setLastModified(modified);
        return file;
    }

    private static String read(File folder, String path) throws IOException
    {
        return Files.readString(new File(folder, path).toPath());
    }

    @Test
    void firstSyncCopiesEveryFileAndFolder() throws Exception
    {
        long now = System.currentTimeMillis();
        write(hubFolder, "a.txt", "alpha", now);
        write(hubFolder, "docs/guides/b.txt", "beta", now);
        sync();
        assertEquals("alpha", read(spokeFolder, "a.txt"));
        assertEquals("beta", read(spokeFolder, "docs/guides/b.txt"));
    }

    @Test
    void laterChangesOnEitherSideReachTheOtherAndUnchangedFilesAreNotRewritten() throws Exception
    {
        // A minute in the past, so the edits at earlier + 10 s are still in the past but clearly
        // newer than the first pass's files.
        long earlier = System.currentTimeMillis() - 60_000;
        write(hubFolder, "kept.txt", "kept", earlier);
        write(hubFolder, "changed.txt", "one", earlier);
        sync();

        // Closing and reopening from the same folder means the second pass sees only what the
        // store wrote to disk.
        store.close();
        openStore();
        write(hubFolder, "changed.txt", "two!", earlier + 10_000);
        write(hubFolder, "added.txt", "new on hub", earlier + 10_000);
        write(spokeFolder, "from-spoke.txt", "new on spoke", earlier + 10_000);
        List<String> writes = new ArrayList<>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record) { writes.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        Logger fileNodeLog = Logger.getLogger(FileNode.class.getName());
        fileNodeLog.addHandler(handler);
        try
        {
            sync();
        }
        finally
        {
            fileNodeLog.removeHandler(handler);
        }

        assertEquals("two!", read(spokeFolder, "changed.txt"));
        assertEquals("new on hub", read(spokeFolder, "added.txt"));
        assertEquals("new on spoke", read(hubFolder, "from-spoke.txt"));
        // Exactly three writes are expected, changed.txt and added.txt on spoke and from-spoke.txt
        // on hub; kept.txt must not be rewritten.
        assertEquals(3, writes.size(), writes.toString());
        assertTrue(writes.stream().noneMatch(message -> message.contains("kept.txt")), writes.toString());
    }

    @Test
    void sameRecordChangedOnBothSidesKeepsTheHubVersion() throws Exception
    {
        // The spoke edit is 10 s newer than the hub edit, yet the hub text is expected on both
        // sides, so a conflict is not settled by the newer timestamp.
        long earlier = System.currentTimeMillis() - 60_000;
        write(hubFolder, "shared.txt", "original", earlier);
        sync();
        write(hubFolder, "shared.txt", "hub edit", earlier + 10_000);
        write(spokeFolder, "shared.txt", "spoke edit", earlier + 20_000);
        sync();
        assertEquals("hub edit", read(hubFolder, "shared.txt"));
        assertEquals("hub edit", read(spokeFolder, "shared.txt"));
    }

    @Test
    void failedWriteIsReportedAndTriedAgainNextSync() throws Exception
    {
        long now = System.currentTimeMillis();
        write(hubFolder, "blocked.txt", "blocked", now);
        write(hubFolder, "fine.txt", "fine", now);
        // A folder where the file should go cannot be written over
        File obstacle = new File(spokeFolder, "blocked.txt");
        // A directory of the same name blocks the file write on spoke, while fine.txt in the same
        // pass must still arrive.
        assertTrue(obstacle.mkdir());
        sync();
        assertEquals("fine", read(spokeFolder, "fine.txt"));
        assertTrue(obstacle.isDirectory());

        assertTrue(obstacle.delete());
        // Old enough that only the retry brings it back
        new File(hubFolder, "blocked.txt").setLastModified(now - 3_600_000);
        sync();
        assertEquals("blocked", read(spokeFolder, "blocked.txt"));
        assertFalse(new File(spokeFolder, "blocked.txt").isDirectory());
    }
}
