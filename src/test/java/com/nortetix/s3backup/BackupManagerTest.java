/*
 * Drives BackupManager against a local S3Server and a GreenMail SMTP server, both set up fresh in
 * temp folders for each test. setUp points the manager at them through system properties before
 * constructing it. The backup loop runs on its own thread, and tests count received mails to know
 * how many runs have finished. BackupAdmin changes the settings, and tests read back the bucket,
 * the status text, failure messages, downloads and restores. Teardown stops the loop before
 * shutting down its HSQLDB database and clearing the properties.
 */
package com.nortetix.s3backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.tree.TreeModel;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.nortetix.aws.S3Server;
import com.nortetix.aws.exception.AccessDeniedException;
import com.nortetix.aws.s3.ListObjectsRequest;
import com.nortetix.aws.s3.ObjectHeader;
import com.nortetix.core.FeedbackException;
import com.nortetix.fmapi.AdminClient;
import com.nortetix.fmapi.ListDatabasesRequest;
import com.nortetix.stubs.FileMakerServerStub;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BackupManagerTest
{
    /**
     * Uses S3Server's own access and secret keys, so the local server accepts the activated
     * account's requests.
     */
    static final SignupResult ACCOUNT = new SignupResult("owner@customer.example", S3Server.ACCESS_KEY, S3Server.SECRET_KEY, "backups", "us-east-1");

    @TempDir
    File temp;
    private File databases;
    private S3Server s3;
    private GreenMail mail;
    private BackupManager manager;
    private Thread backupThread;

    @BeforeEach
    void setUp() throws Exception
    {
        databases = new File(temp, "Databases");
        assertTrue(databases.mkdirs());
        s3 = new S3Server(new File(temp, "s3"), "backups");
        // The SMTP port comes from S3Server.freePort so parallel servers do not collide.
        mail = new GreenMail(new ServerSetup(S3Server.freePort(), "localhost", "smtp"));
        mail.start();
        // These properties must be set before new BackupManager below, which reads them; tearDown
        // clears all four.
        System.setProperty("aws.endpoint", s3.getUrl());
        System.setProperty("safetynet.folder", new File(temp, "home").getAbsolutePath());
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        manager = new BackupManager("SafetyNet");
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // Ends the run loop before its database is shut down, so no run is still using it.
        stopBackupThread();
        manager.shutdownHSQLDB("test done");
        mail.stop();
        s3.close();
        for (String setting : List.of("aws.endpoint", "safetynet.folder", "mail.smtp.host", "mail.smtp.port"))
        {
            System.clearProperty(setting);
        }
    }

    private void startBackupThread()
    {
        backupThread = new Thread(() -> {
            try
            {
                manager.run();
            }
            catch (InterruptedException e)
            {
                // the test stopped it
            }
        });
        backupThread.start();
    }

    private void stopBackupThread() throws InterruptedException
    {
        // Null when the test never started the loop.
        if (backupThread != null)
        {
            backupThread.interrupt();
            backupThread.join(20_000);
            assertFalse(backupThread.isAlive());
        }
    }

    /** Each run mails its report to each recipient, so the mails count the runs; then the loop waits again. */
    private MimeMessage[] awaitRuns(int mails) throws InterruptedException
    {
        // Waits up to 300 × 100 ms = 30 s for at least the given number of mails and for the loop
        // to have scheduled its next run. The loop is then idle, so a following runNow starts a
        // fresh run.
        for (int i = 0; i < 300 && (mail.getReceivedMessages().length < mails || manager.getAdminObject().getNextRun() == null); i++)
        {
            Thread.sleep(100);
        }
        // Exactly this many mails are required. With three recipients, one run gives 3 mails and
        // two runs give 6.
        assertEquals(mails, mail.getReceivedMessages().length, "status: " + manager.getCurrentStatus());
        return mail.getReceivedMessages();
    }

    private File write(String name, String content) throws IOException
    {
        File file = new File(databases, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    private Map<String, ObjectHeader> bucket() throws IOException
    {
        // An empty prefix lists every object; Collectors.toMap would throw on a repeated key.
        return new ListObjectsRequest(s3.signer(), "backups", "").call().stream().collect(Collectors.toMap(ObjectHeader::getKey, h -> h));
    }

    private String key(String name)
    {
        // Drops the leading "/" of the absolute path, so a path such as "/t/Databases/notes.txt"
        // gives the key "t/Databases/notes.txt"; this assumes a Unix-style path.
        return new File(databases, name).getAbsolutePath().substring(1);
    }

    /**
     * Setting the account makes the manager active, and the Databases folder becomes the only
     * backup folder.
     */
    private BackupManager.BackupAdmin activatedAdmin() throws IOException
    {
        BackupManager.BackupAdmin admin = manager.getAdminObject();
        admin.setAccountInfo(ACCOUNT);
        admin.addBackupFolder(databases);
        return admin;
    }

    @Test
    void fileMakerCredentialsAreCheckedByTheServer() throws Exception
    {
        write("Sales.fmp12", "sales");
        // FileMakerServerStub listens on port 443 and serves the files in databases for the given
        // admin login.
        try (FileMakerServerStub server = new FileMakerServerStub(443, "admin", "secret", databases))
        {
            try (AdminClient client = new AdminClient("admin", "secret", "https://localhost"))
            {
                client.setSslValidation(false);
                assertEquals("Sales.fmp12", new ListDatabasesRequest().execute(client).parse().get(0).filename());
            }
            try (AdminClient client = new AdminClient("admin", "wrong", "https://localhost"))
            {
                client.setSslValidation(false);
                // With the wrong password, parsing the response is expected to throw an
                // IOException whose message carries 212.
                IOException refused = assertThrows(IOException.class, () -> new ListDatabasesRequest().execute(client).parse());
                assertTrue(refused.getMessage().contains("212"), refused.getMessage());
            }
        }
    }

    @Test
    void runsUploadWhatChangedAndMailTheReport() throws Exception
    {
        BackupManager.BackupAdmin admin = activatedAdmin();
        // The addresses are split on ";" and follow the account's address, giving three recipients
        // per run.
        admin.setAdditionalEmails("it@customer.example; boss@customer.example");
        write("notes.txt", "first notes");
        write("photo.jpg", "not really a jpeg");
        startBackupThread();
        MimeMessage[] reports = awaitRuns(3);
        assertEquals("SafetyNet backup succeeded", reports[0].getSubject());
        assertEquals(List.of("owner@customer.example", "it@customer.example", "boss@customer.example"),
                Arrays.stream(reports[0].getRecipients(Message.RecipientType.TO)).map(Object::toString).toList());
        assertTrue(manager.getCurrentStatus().contains("succeeded") && manager.getCurrentStatus().contains("2 files uploaded"), manager.getCurrentStatus());

        Map<String, ObjectHeader> objects = bucket();
        // The text file is expected to be stored compressed and the jpg uncompressed, each marked
        // in x-compressed metadata.
        assertEquals("true", objects.get(key("notes.txt")).getMetadata().get("x-compressed"));
        assertEquals("false", objects.get(key("photo.jpg")).getMetadata().get("x-compressed"));
        // The timestamp metadata holds the local file's lastModified in milliseconds, as decimal
        // text.
        assertEquals(String.valueOf(new File(databases, "notes.txt").lastModified()), objects.get(key("notes.txt")).getMetadata().get("timestamp"));
        assertTrue(admin.getWaitTime() > 0);

        write("notes.txt", "second notes, longer");
        // Only notes.txt changed, so the second run uploads one file and the bucket still holds
        // two keys.
        admin.runNow();
        awaitRuns(6);
        assertTrue(manager.getCurrentStatus().contains("1 files uploaded"), manager.getCurrentStatus());
        assertEquals(2, bucket().size());
        // 37 is the two local files' raw lengths: "second notes, longer" is 20 bytes and "not
        // really a jpeg" is 17.
        assertEquals(37L, admin.getSizeEstimate().getValue());
    }

    @Test
    void failedUploadIsQueuedAndMailedAndGoodRunsMailOnlyWhenAsked() throws Exception
    {
        BackupManager.BackupAdmin admin = activatedAdmin();
        // With this set, a successful run sends no mail, so the test polls the status text instead
        // of counting mails.
        admin.setEmailOnFailureOnly(true);
        write("notes.txt", "notes");
        startBackupThread();
        for (int i = 0; i < 300 && !manager.getCurrentStatus().startsWith("Last backup"); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(manager.getCurrentStatus().contains("succeeded"), manager.getCurrentStatus());
        assertEquals(0, mail.getReceivedMessages().length);

        // With S3 closed, the upload of the changed file fails, and that failure mail is the first
        // mail received.
        s3.close();
        write("notes.txt", "changed notes");
        admin.runNow();
        MimeMessage failure = awaitRuns(1)[0];
        assertEquals("SafetyNet backup failed", failure.getSubject());
        List<String> failures = new java.util.ArrayList<>();
        manager.getFailureMessages().forEach(failures::add);
        assertTrue(failures.stream().anyMatch(message -> message.startsWith("Could not back up notes.txt")), failures.toString());
        // Reading the failure messages empties them, so a second iteration has nothing.
        assertFalse(manager.getFailureMessages().iterator().hasNext());
    }

    @Test
    void runNowWakesTheLoopAndAnInterruptEndsIt() throws Exception
    {
        activatedAdmin();
        startBackupThread();
        awaitRuns(1);
        // The next scheduled run is more than an hour away, so the second mail can only come from
        // runNow.
        assertTrue(manager.getAdminObject().getNextRun().getTime() > System.currentTimeMillis() + 3_600_000);
        manager.getAdminObject().runNow();
        awaitRuns(2);
        backupThread.interrupt();
        backupThread.join(10_000);
        assertFalse(backupThread.isAlive());
    }

    @Test
    void backedUpFilesAreListedDownloadedAndRestored() throws Exception
    {
        BackupManager.BackupAdmin admin = activatedAdmin();
        write("Sales.fmp12", "sales database as backed up");
        write("notes.txt", "notes");
        startBackupThread();
        awaitRuns(1);

        TreeModel tree = admin.getRemoteFiles();
        BackupManager.S3TreeModel.TreeNodeWrapper node = (BackupManager.S3TreeModel.TreeNodeWrapper) tree.getRoot();
        // Walks the tree one folder per path segment of a key under databases. The final "x"
        // segment is skipped, and each folder node on the way has no S3 object.
        for (String folder : key("x").split("/"))
        {
            if (!folder.equals("x"))
            {
                node = (BackupManager.S3TreeModel.TreeNodeWrapper) tree.getChild(node, 0);
                assertEquals(folder, node.getName());
                assertNull(node.getS3object());
            }
        }
        // The Databases node holds the two uploaded files, with notes.txt expected at index 1
        // after Sales.fmp12.
        assertEquals(2, tree.getChildCount(node));
        BackupManager.S3TreeModel.TreeNodeWrapper notes = (BackupManager.S3TreeModel.TreeNodeWrapper) tree.getChild(node, 1);
        assertEquals(key("notes.txt"), notes.getKey());
        assertEquals(new File(databases, "notes.txt").lastModified(), notes.getOriginalModDate().getTime());
        assertTrue(notes.getS3object().getSize() > 0);

        Map<String, byte[]> zipped = new HashMap<>();
        // Returns a zip stream with one entry per key, named by the key.
        try (ZipInputStream zip = new ZipInputStream(admin.download(new String[]{key("notes.txt"), key("Sales.fmp12")}, null)))
        {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            {
                zipped.put(entry.getName(), zip.readAllBytes());
            }
        }
        assertArrayEquals("notes".getBytes(), zipped.get(key("notes.txt")));
        assertArrayEquals("sales database as backed up".getBytes(), zipped.get(key("Sales.fmp12")));

        // Damages the local copy so the restore must bring back the uploaded contents.
        write("Sales.fmp12", "damaged");
        try (FileMakerServerStub server = new FileMakerServerStub(443, "admin", "secret", databases);
             AdminClient client = new AdminClient("admin", "secret", "https://localhost"))
        {
            client.setSslValidation(false);
            assertTrue(admin.restoreFiles(List.of(key("Sales.fmp12")), client).contains("Sales.fmp12"));
            assertEquals("sales database as backed up", Files.readString(new File(databases, "Sales.fmp12").toPath()));
            // Restoring a hosted database closes it on the server, replaces the file and opens it
            // again, in that order.
            assertEquals(List.of("CLOSED Sales.fmp12", "OPENED Sales.fmp12"), server.getStatusChanges());
            assertTrue(server.isOpen("Sales.fmp12"));

            // notes.txt is backed up but not listed by the server, so its restore is refused with
            // this message.
            FeedbackException notHosted = assertThrows(FeedbackException.class, () -> admin.restoreFiles(List.of(key("notes.txt")), client));
            assertEquals("notes.txt is not hosted by FileMaker Server, so it was not restored.", notHosted.getMessage());
        }
    }

    @Test
    void settingsSurviveARestartAndRefusedKeysAreNotActivated() throws Exception
    {
        BackupManager.BackupAdmin admin = activatedAdmin();
        admin.setEmailOnFailureOnly(true);
        admin.setAdditionalEmails("it@customer.example");
        // Seven days in milliseconds: 7 × 86,400,000 = 604,800,000.
        admin.setTimeBeforeDeletion(7 * 86_400_000L);
        // Shutting down the database and building a new manager shows which settings were
        // persisted.
        manager.shutdownHSQLDB("restart");
        manager = new BackupManager("SafetyNet");
        admin = manager.getAdminObject();
        assertTrue(admin.isActivated());
        assertEquals("backups", manager.getBucketName());
        assertEquals("us-east-1", manager.getRegion().orElseThrow().code);
        assertTrue(admin.isEmailOnFailureOnly());
        assertEquals("it@customer.example", admin.getAdditionalEmails());
        assertEquals(7 * 86_400_000L, admin.getTimeBeforeDeletion());
        assertEquals(List.of(databases), admin.getBackupFolders());

        admin.logout();
        assertFalse(admin.isActivated());
        // S3Server refuses the unknown key, the exception carries that key, and the account stays
        // inactive.
        AccessDeniedException refused = assertThrows(AccessDeniedException.class, () -> manager.getAdminObject().setAccountInfo(
                new SignupResult("owner@customer.example", "UNKNOWNKEY", "secret", "backups", "us-east-1")));
        assertEquals("UNKNOWNKEY", refused.getAccessKey());
        assertFalse(admin.isActivated());
    }

    @Test
    void retentionDeletesOldOrphanedCopiesOnly() throws Exception
    {
        BackupManager.BackupAdmin admin = activatedAdmin();
        File old = write("old.txt", "old");
        startBackupThread();
        awaitRuns(1);
        // Puts at least 3 s between the two uploads, so old.txt's copy is past the 2 s retention
        // set below.
        Thread.sleep(3_000);
        File recent = write("recent.txt", "recent");
        admin.runNow();
        awaitRuns(2);

        // Both local files are removed, so both copies are orphaned, but only the one older than
        // the retention period is expected to be deleted.
        assertTrue(old.delete() && recent.delete());
        admin.setTimeBeforeDeletion(2_000);
        admin.runNow();
        awaitRuns(3);
        assertEquals(List.of(key("recent.txt")), List.copyOf(bucket().keySet()));
    }
}
