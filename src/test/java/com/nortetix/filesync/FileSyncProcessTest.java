/*
 * Runs FileSyncProcess.main end to end on its own thread and waits for a file dropped into a fixed
 * hub folder to appear under /tmp/FileSync. The process's log output is captured so the test can
 * tell when a sync pass has finished. user.home is pointed at a temporary folder first, so the
 * process creates its FileSync folder there, and the finally block stops the thread and restores
 * every changed setting.
 */
package com.nortetix.filesync;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileSyncProcessTest
{
    @Test
    void copiesAFileDroppedIntoTheHubFolder(@TempDir File home) throws Exception
    {
        File hub = new File("/Users/sampleuser/Manuals");
        assertTrue(hub.isDirectory() || hub.mkdirs());
        // A random name keeps this run's file apart from any left behind by earlier runs in the
        // shared folders.
        String name = "manual-" + UUID.randomUUID() + ".txt";
        File dropped = new File(hub, name);
        File copy = new File("/tmp/FileSync", name);
        // The handler adds messages on the process thread while the test thread streams them, so
        // the list must tolerate concurrent reads and writes.
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler()
        {
            public void publish(LogRecord record) { messages.add(record.getMessage()); }
            public void flush() {}
            public void close() {}
        };
        Logger processLog = Logger.getLogger(FileSyncProcess.class.getName());
        processLog.addHandler(handler);
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.getAbsolutePath());
        Thread process = new Thread(() -> {
            try
            {
                FileSyncProcess.main(new String[0]);
            }
            catch (InterruptedException e)
            {
                // stopped by the test
            }
            catch (Exception e)
            {
                messages.add("main failed: " + e);
            }
        });
        try
        {
            // The file is written before the process starts, so the first pass already finds it.
            Files.writeString(dropped.toPath(), "page one");
            process.start();
            // Polls for up to 200 × 100 ms = 20 s, stopping early only when both the copy and a
            // finished-sync log message exist.
            for (int i = 0; i < 200 && !(copy.exists() && messages.stream().anyMatch(m -> m.startsWith("Finished sync in "))); i++)
            {
                Thread.sleep(100);
            }
            assertEquals("page one", Files.readString(copy.toPath()));
            assertTrue(messages.stream().anyMatch(m -> m.matches("Finished sync in \\d+ milliseconds")), messages.toString());
            assertTrue(new File(home, "FileSync").isDirectory());
        }
        finally
        {
            // Interrupting is how the test ends main; the thread treats InterruptedException as a
            // normal stop.
            process.interrupt();
            process.join(10_000);
            System.setProperty("user.home", userHome);
            processLog.removeHandler(handler);
            dropped.delete();
            copy.delete();
        }
    }
}
