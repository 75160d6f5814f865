/*
 * Runs a daily backup loop for each context and keeps its settings in an HSQLDB database reached
 * through one daemon thread, which also runs each folder's sync. run waits until a day after
 * lastRun or until runNow is called. backup then syncs each chosen folder to S3 through an S3Node
 * that counts uploads and failures, deletes expired copies, measures the size again and mails a
 * report. A static map from context name to manager lets the serializable BackupAdmin find its
 * live manager. Volatile fields carry the status, next run, remote file tree and size estimate
 * from the backup thread to the administrator's pages.
 */
package com.nortetix.s3backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import com.nortetix.aws.Region;
import com.nortetix.aws.Signer;
import com.nortetix.aws.s3.ListObjectsRequest;
import com.nortetix.aws.s3.ObjectHeader;
import com.nortetix.aws.s3.ObjectRequest;
import com.nortetix.core.AppSettings;
import com.nortetix.core.FeedbackException;
import com.nortetix.filesync.FileNode;
import com.nortetix.fmapi.AdminClient;
import com.nortetix.fmapi.ListDatabasesRequest;
import com.nortetix.fmapi.SetDatabaseStatusRequest;
import com.nortetix.io.RecursiveDirectoryScanner;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.TestDatabase;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;
import com.nortetix.sync.WritebackMode;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Backs up the chosen folders of this machine to the account's S3 bucket once a day, through the
 * sync engine, and lets the administrator browse, download and restore the backed-up files. Its
 * folder (under the user's home, or the setting safetynet.folder) holds an HSQLDB database with the
 * sync joins and the settings. An object's key is the backed-up file's absolute path without the
 * leading slash.
 */
public class BackupManager
{
    private static final Logger log = Logger.getLogger(BackupManager.class.getName());
    /**
     * 86,400,000 milliseconds.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Shared by all managers in the process and keyed by context name. BackupAdmin looks up its
     * manager here, so a later manager for the same context replaces the earlier one.
     */
    private static final Map<String, BackupManager> managers = new ConcurrentHashMap<>();

    private final String contextName;
    private final File folder;
    private final HsqlJoinStore joinStore;
    private final Connection settings;
    private final BackupAdmin admin;
    /**
     * Messages wait here until getFailureMessages collects them. They come from backup runs,
     * report mailing and remote listings.
     */
    private final ConcurrentLinkedQueue<String> failureMessages = new ConcurrentLinkedQueue<>();
    /**
     * A single thread, so database statements and folder syncs run one after another. As a daemon
     * thread, it does not keep the JVM alive.
     */
    private final ExecutorService database = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "BackupManager database");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Volatile because the backup thread writes these and the administrator's requests read them.
     */
    private volatile String currentStatus = "Waiting for the first backup";
    /**
     * Null before the loop starts waiting and while a backup runs.
     */
    @Nullable private volatile Date nextRun;
    /**
     * Set and cleared under this object's monitor, together with wait and notifyAll.
     */
    private volatile boolean runRequested;
    private volatile TreeModel remoteFiles;
    /**
     * Both parts stay null until the first measurement.
     */
    private volatile SizeEstimate sizeEstimate = new SizeEstimate(null, null);

    public BackupManager(String contextName) throws IOException
    {
        this.contextName = contextName;
        // Example: with no safetynet.folder setting, a home of /home/u and context "app" give
        // /home/u/app.
        folder = new File(AppSettings.get("safetynet.folder", System.getProperty("user.home")), contextName);
        if (!folder.isDirectory() && !folder.mkdirs())
        {
            throw new IOException("Could not create the backup folder " + folder.getAbsolutePath());
        }
        // Checked failures of the opens arrive from inDatabase wrapped in IllegalStateException,
        // and their cause becomes the IOException's cause. The executor is shut down so that its
        // thread ends.
        try
        {
            joinStore = inDatabase(() -> new HsqlJoinStore(folder, "safetynet"));
            settings = inDatabase(() -> {
                Connection connection = HsqlJoinStore.openConnection(folder, "safetynet", null);
                try (Statement statement = connection.createStatement())
                {
                    // IF NOT EXISTS means an existing folder keeps its settings on each start.
                    statement.execute("CREATE TABLE IF NOT EXISTS Settings (name VARCHAR(256) PRIMARY KEY, settingValue VARCHAR(4096))");
                    statement.execute("CREATE TABLE IF NOT EXISTS BackupFolders (path VARCHAR(4096) PRIMARY KEY)");
                }
                return connection;
            });
        }
        catch (IllegalStateException e)
        {
            database.shutdown();
            throw new IOException("Could not open the database in " + folder.getAbsolutePath(), e.getCause());
        }
        // The manager is registered only once the database is open, so a constructor that fails
        // leaves no entry.
        admin = new BackupAdmin(contextName);
        managers.put(contextName, this);
    }

    // ----------------------------------------------------------------- settings

    /**
     * Runs work on the database thread and waits for it. HSQLDB clears the interrupt flag of the
     * thread that runs a statement, so no other thread runs one: an interrupt of the caller stays set.
     */
    private <T> T inDatabase(Callable<T> work)
    {
        Future<T> result = database.submit(work);
        boolean interrupted = false;
        try
        {
            // get is retried after an interrupt, so the work always finishes before this returns.
            // The interrupt is remembered and set again in finally.
            while (true)
            {
                try
                {
                    return result.get();
                }
                catch (InterruptedException e)
                {
                    interrupted = true;
                }
            }
        }
        catch (ExecutionException e)
        {
            // Runtime exceptions pass through unchanged. Checked ones such as SQLException are
            // wrapped in IllegalStateException with the original as the cause; the constructor and
            // logout unwrap that cause.
            throw e.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(e.getCause());
        }
        finally
        {
            if (interrupted)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Nullable
    private String setting(String name)
    {
        return inDatabase(() -> {
            try (PreparedStatement statement = settings.prepareStatement("SELECT settingValue FROM Settings WHERE name = ?"))
            {
                statement.setString(1, name);
                try (ResultSet resultSet = statement.executeQuery())
                {
                    // Returns null when no row has this name.
                    return resultSet.next() ? resultSet.getString(1) : null;
                }
            }
        });
    }

    private void saveSetting(String name, @Nullable String value)
    {
        // Delete then insert in one task replaces any existing row. A null value only deletes,
        // which is how logout clears its settings.
        inDatabase(() -> {
            try (PreparedStatement delete = settings.prepareStatement("DELETE FROM Settings WHERE name = ?");
                 PreparedStatement insert = settings.prepareStatement("INSERT INTO Settings (name, settingValue) VALUES (?, ?)"))
            {
                delete.setString(1, name);
                delete.executeUpdate();
                if (value != null)
                {
                    insert.setString(1, name);
                    insert.setString(2, value);
                    insert.executeUpdate();
                }
            }
            return null;
        });
    }

    private List<File> backupFolders()
    {
        // Sorted by path, which is also the order in which backup visits the folders.
        return inDatabase(() -> {
            List<File> folders = new ArrayList<>();
            try (Statement statement = settings.createStatement(); ResultSet resultSet = statement.executeQuery("SELECT path FROM BackupFolders ORDER BY path"))
            {
                while (resultSet.next())
                {
                    folders.add(new File(resultSet.getString(1)));
                }
            }
            return folders;
        });
    }

    private void changeBackupFolder(String sql, File backupFolder)
    {
        // sql must have exactly one parameter, which receives the absolute path. The updated row
        // count is returned, and callers ignore it.
        inDatabase(() -> {
            try (PreparedStatement statement = settings.prepareStatement(sql))
            {
                statement.setString(1, backupFolder.getAbsolutePath());
                return statement.executeUpdate();
            }
        });
    }

    private boolean isActivated()
    {
        // parseBoolean(null) is false, so the account stays inactive until setAccountInfo stores
        // "true".
        return Boolean.parseBoolean(setting("activated"));
    }

    private Signer signer()
    {
        // Each of the three settings is read in its own database task.
        return new Signer(setting("accessKey"), setting("secretKey"), Region.forCode(setting("region")));
    }

    public String getBucketName()
    {
        return setting("bucketName");
    }

    public Optional<Region> getRegion()
    {
        // Empty when no region is stored.
        return Optional.ofNullable(setting("region")).map(Region::forCode);
    }

    public BackupAdmin getAdminObject()
    {
        return admin;
    }

    public String getCurrentStatus()
    {
        return currentStatus;
    }

    /**
     * The failures that happened since this was last asked; each is given once.
     */
    public Iterable<String> getFailureMessages()
    {
        List<String> messages = new ArrayList<>();
        // poll removes each message as it is taken, so two callers never get the same message.
        for (String message; (message = failureMessages.poll()) != null; )
        {
            messages.add(message);
        }
        return messages;
    }

    // ----------------------------------------------------------------- the backup loop

    /**
     * Backs up once a day, or at once when asked to, until the thread is interrupted.
     */
    public void run() throws InterruptedException
    {
        // An activated account gets its remote tree and size before the first wait, so the
        // administrator's pages have data to show.
        if (isActivated())
        {
            refreshRemoteFiles();
            measureSize();
        }
        while (true)
        {
            String lastRun = setting("lastRun");
            // Example: a lastRun of 1,000,000 gives a next run at 87,400,000. Without a lastRun,
            // the first backup starts at once.
            long next = lastRun == null ? System.currentTimeMillis() : Long.parseLong(lastRun) + DAY;
            synchronized (this)
            {
                nextRun = new Date(next);
                // The loop guards against spurious wakeups and early timeouts. max(1, …) keeps the
                // argument positive, since wait(0) would wait with no limit. An interrupt while
                // waiting ends run with InterruptedException.
                while (!runRequested && System.currentTimeMillis() < next)
                {
                    wait(Math.max(1, next - System.currentTimeMillis()));
                }
                // Clearing the request here means a runNow call during the wait causes one run. A
                // runNow call during a backup sets it again, so the next run starts at once.
                runRequested = false;
                nextRun = null;
            }
            // lastRun is saved when a run starts, so the next run comes a day after this one
            // began, even if this one fails.
            saveSetting("lastRun", String.valueOf(System.currentTimeMillis()));
            if (isActivated())
            {
                backup();
            }
            else
            {
                currentStatus = "No backup was made: the account is not activated";
            }
            // Thread.interrupted clears the flag before throwing. backup leaves the flag set when
            // it stopped early.
            if (Thread.interrupted())
            {
                throw new InterruptedException("The backup was interrupted");
            }
        }
    }

    public synchronized void runNow()
    {
        runRequested = true;
        // Wakes the wait in run.
        notifyAll();
    }

    private void backup()
    {
        long start = System.currentTimeMillis();
        // Synchronized because failures are added both from the sync's callbacks and from this
        // thread.
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        // A one-element array, so the anonymous S3Node's callback can change the count; captured
        // locals must be effectively final.
        int[] uploads = {0};
        String bucket = getBucketName();
        Signer signer = signer();
        for (File backupFolder : backupFolders())
        {
            // Checked between folders, so an interrupt stops the run before the next folder
            // starts.
            if (Thread.currentThread().isInterrupted())
            {
                break;
            }
            currentStatus = "Backing up " + backupFolder.getAbsolutePath();
            // Each folder gets its own S3Node, whose keys start with that folder's keyPrefix; the
            // node's status callback writes straight into currentStatus.
            S3Node s3Node = new S3Node(signer, bucket, status -> currentStatus = status, new TestDatabase(), keyPrefix(backupFolder))
            {
                @Override
                public void insert(@NotNull List<WriteOperation> inserts, @NotNull OperationCallback callback, boolean skipWritebackValue) throws AbortException
                {
                    super.insert(inserts, observed(callback), skipWritebackValue);
                }

                @Override
                public void update(@NotNull List<WriteOperation> updates, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException
                {
                    super.update(updates, writebackMode, observed(callback));
                }

                private OperationCallback observed(OperationCallback callback)
                {
                    // Each result is counted before the engine's own callback sees it.
                    return result -> {
                        noteResult(result, failures, uploads);
                        callback.operationDidExecute(result);
                    };
                }
            };
            s3Node.setEncryption(true);
            // The sync runs on the database thread because the engine uses the shared joinStore.
            // Waiting for it here keeps the folders one after another.
            Future<?> sync = database.submit(() -> {
                new Engine(new NodeConfiguration(new TestDatabase(), contextName, joinStore, log, log, backupFolder.getAbsolutePath(),
                        new FileNode(backupFolder, new TestDatabase()), s3Node)).doSync();
                return null;
            });
            try
            {
                sync.get();
            }
            catch (InterruptedException e)
            {
                // cancel(true) interrupts the sync on the database thread. The flag is set again
                // on this thread, so the run stops and run then throws.
                sync.cancel(true);
                Thread.currentThread().interrupt();
            }
            catch (ExecutionException e)
            {
                log.log(Level.SEVERE, "Could not back up " + backupFolder, e.getCause());
                // The failure is recorded and the next folder still runs.
                failures.add("Could not back up " + backupFolder.getAbsolutePath() + ": " + e.getCause().getMessage());
            }
        }
        // An interrupted run skips expiry, measuring, the status and the report.
        if (Thread.currentThread().isInterrupted())
        {
            return;
        }
        deleteExpiredCopies(signer, bucket, failures);
        measureSize();
        // Example: "Last backup failed at <start>: 12 files uploaded, 3 failures". The status is
        // set before sendReport because the mail text uses it.
        currentStatus = "Last backup " + (failures.isEmpty() ? "succeeded" : "failed") + " at " + new Date(start) + ": "
                + uploads[0] + " files uploaded" + (failures.isEmpty() ? "" : ", " + failures.size() + " failures");
        failureMessages.addAll(failures);
        sendReport(failures);
    }

    /**
     * Synchronized on the manager, so results from callbacks update the shared list and counter
     * one at a time. A result with an exception counts as a failure, a changed node as an upload,
     * and any other result as neither.
     */
    private synchronized void noteResult(WriteResult result, List<String> failures, int[] uploads)
    {
        if (result.getWriteRecordException() != null)
        {
            failures.add("Could not back up " + ((WriteOperation) result.getOperation()).getRecord().getNodeID() + ": "
                    + result.getWriteRecordException().getMessage());
        }
        else if (result.isNodeChanged())
        {
            uploads[0]++;
        }
    }

    private static String keyPrefix(File backupFolder)
    {
        // Example: /home/u/docs gives home/u/docs; a Windows path C:\Data gives C:/Data.
        return backupFolder.getAbsolutePath().replace(File.separatorChar, '/').replaceFirst("^/", "");
    }

    /**
     * Deletes the copies whose file is gone and whose last upload is older than timeBeforeDeletion,
     * and makes the remote file tree of the copies that are left, from one listing of the bucket.
     */
    private void deleteExpiredCopies(Signer signer, String bucket, List<String> failures)
    {
        // Example: with the 30-day default, a copy uploaded 31 days ago whose file is gone is
        // deleted, and one uploaded 29 days ago is kept.
        long oldest = System.currentTimeMillis() - admin.getTimeBeforeDeletion();
        try
        {
            List<ObjectHeader> kept = new ArrayList<>();
            for (ObjectHeader object : new ListObjectsRequest(signer, bucket, "").call())
            {
                // Adding "/" undoes the slash that keyPrefix removed. Both conditions must hold,
                // so a copy whose file still exists is kept however old it is.
                if (!new File("/" + object.getKey()).exists() && object.getLastModified().getTime() < oldest)
                {
                    log.info("Deleting " + object.getKey() + ", whose file is gone");
                    new ObjectRequest(signer, bucket, object.getKey()).delete();
                }
                else
                {
                    kept.add(object);
                }
            }
            // The tree is built from the objects that were kept, so deleted copies do not appear
            // and no second listing is needed.
            remoteFiles = new S3TreeModel(kept);
        }
        catch (IOException | RuntimeException e)
        {
            // A listing or delete failure stops the pass. Copies already deleted stay deleted, and
            // the previous tree stays.
            log.log(Level.WARNING, "Could not delete expired copies", e);
            failures.add("Could not delete expired copies: " + e.getMessage());
        }
    }

    private void refreshRemoteFiles()
    {
        try
        {
            // The empty prefix lists the whole bucket. A failure goes straight to failureMessages
            // because no run is collecting failures here.
            remoteFiles = new S3TreeModel(new ListObjectsRequest(signer(), getBucketName(), "").call());
        }
        catch (IOException | RuntimeException e)
        {
            log.log(Level.WARNING, "Could not read the remote files", e);
            failureMessages.add("Could not read the list of backed-up files: " + e.getMessage());
        }
    }

    private void measureSize()
    {
        long total = 0;
        for (File backupFolder : backupFolders())
        {
            // The filter accepts everything, so folders are walked too, but only plain files add
            // to the total.
            for (RecursiveDirectoryScanner scanner = new RecursiveDirectoryScanner(backupFolder, file -> true); scanner.hasNext(); )
            {
                File file = scanner.next();
                total += file.isFile() ? file.length() : 0;
            }
        }
        // Replaced as a whole, so readers always see a value together with its own timestamp.
        sizeEstimate = new SizeEstimate(new Date(), total);
    }

    /**
     * Mails the outcome of a run to the account's address and the additional ones, unless it
     * succeeded and only failures are to be mailed. The SMTP server is the setting mail.smtp.host
     * (port mail.smtp.port).
     */
    private void sendReport(List<String> failures)
    {
        // A run with failures is always mailed. A successful run is mailed when emailOnFailureOnly
        // is false or unset.
        if (failures.isEmpty() && admin.isEmailOnFailureOnly())
        {
            return;
        }
        Properties properties = new Properties();
        // Defaults to port 25 on localhost.
        properties.put("mail.smtp.host", AppSettings.get("mail.smtp.host", "localhost"));
        properties.put("mail.smtp.port", AppSettings.get("mail.smtp.port", "25"));
        try
        {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            message.setFrom(new InternetAddress(AppSettings.get("mail.from", "safetynet@backupvendor.example")));
            message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(setting("emailAddress")));
            String additional = admin.getAdditionalEmails();
            if (additional != null && !additional.isBlank())
            {
                // Semicolons and whitespace become commas, so a list split by semicolons, spaces
                // or line breaks parses as separate addresses.
                message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(additional.replaceAll("[;\\s]+", ",")));
            }
            message.setSubject("SafetyNet backup " + (failures.isEmpty() ? "succeeded" : "failed"));
            // The body is the run's status line, followed by one line for each failure.
            message.setText(currentStatus + (failures.isEmpty() ? "" : "\n\n" + String.join("\n", failures)));
            Transport.send(message);
        }
        catch (MessagingException | RuntimeException e)
        {
            // Mailing problems are reported through failureMessages and do not change the run's
            // status.
            log.log(Level.WARNING, "Could not mail the backup report", e);
            failureMessages.add("Could not send the backup report by email: " + e.getMessage());
        }
    }

    public void shutdownHSQLDB(String reason)
    {
        log.info(reason);
        // remove(key, this) removes the entry only while it still points to this manager, so a
        // newer manager for the context is kept.
        managers.remove(contextName, this);
        // Closing runs on the database thread after any work already queued there.
        inDatabase(() -> {
            try
            {
                joinStore.close();
            }
            catch (SQLException e)
            {
                log.log(Level.WARNING, "Could not close the sync join store", e);
            }
            HsqlJoinStore.closeConnection(settings, HsqlJoinStore.ShutdownMode.checkpoint, log, reason);
            return null;
        });
        // Any later call that needs the database is rejected by the executor.
        database.shutdown();
    }

    // ----------------------------------------------------------------- the administrator's view

    /**
     * The settings and actions of the backup, for the administrator's pages. It stands for the
     * manager of its context, also after being serialized.
     */
    public static class BackupAdmin implements Serializable
    {
        /**
         * Only the context name is kept, so serializing does not carry the manager with it.
         */
        private final String contextName;

        BackupAdmin(String contextName)
        {
            this.contextName = contextName;
        }

        public BackupManager getBackupManager()
        {
            // Null when no manager is registered for the context.
            return managers.get(contextName);
        }

        private Object readResolve()
        {
            // A deserialized copy is replaced by the live manager's admin object, so all
            // references share one instance.
            return getBackupManager().getAdminObject();
        }

        public void setFMUsername(String username)
        {
            getBackupManager().saveSetting("fmUsername", username);
        }

        public void setFMPassword(String password)
        {
            getBackupManager().saveSetting("fmPassword", password);
        }

        /**
         * Stores the new account's keys, bucket and region and activates it, once the bucket
         * answers to those keys.
         */
        public void setAccountInfo(SignupResult signupResult) throws IOException
        {
            BackupManager manager = getBackupManager();
            // A one-key listing with the new keys is checked before anything is saved, so an
            // IOException here leaves the stored settings unchanged. The response stream is closed
            // at once because only the check matters.
            new ListObjectsRequest(new Signer(signupResult.accessKey(), signupResult.secretKey(), Region.forCode(signupResult.awsRegion())),
                    signupResult.bucketName(), "").setMaxKeys(1).sendAndValidate().getResponseStream().close();
            manager.saveSetting("emailAddress", signupResult.emailAddress());
            manager.saveSetting("accessKey", signupResult.accessKey());
            manager.saveSetting("secretKey", signupResult.secretKey());
            manager.saveSetting("bucketName", signupResult.bucketName());
            manager.saveSetting("region", signupResult.awsRegion());
            // "activated" is saved last, so isActivated turns true only after the other account
            // settings are stored.
            manager.saveSetting("activated", "true");
            // The tree is loaded now rather than at the next run.
            manager.refreshRemoteFiles();
        }

        public boolean isActivated()
        {
            return getBackupManager().isActivated();
        }

        /**
         * Forgets the account and deactivates it.
         */
        public void logout() throws FeedbackException
        {
            try
            {
                // "activated" is cleared first, so the account counts as inactive from the first
                // step on.
                for (String name : List.of("activated", "accessKey", "secretKey", "bucketName", "region", "emailAddress"))
                {
                    getBackupManager().saveSetting(name, null);
                }
            }
            catch (IllegalStateException e)
            {
                // The cause is the database error that inDatabase wrapped.
                throw new FeedbackException("Could not sign out of the account: " + e.getCause().getMessage());
            }
            // getRemoteFiles returns null from now until an account is set again.
            getBackupManager().remoteFiles = null;
        }

        public boolean isEmailOnFailureOnly()
        {
            // False when unset.
            return Boolean.parseBoolean(getBackupManager().setting("emailOnFailureOnly"));
        }

        public void setEmailOnFailureOnly(boolean emailOnFailureOnly)
        {
            getBackupManager().saveSetting("emailOnFailureOnly", String.valueOf(emailOnFailureOnly));
        }

        public String getAdditionalEmails()
        {
            return getBackupManager().setting("additionalEmails");
        }

        public void setAdditionalEmails(String additionalEmails)
        {
            getBackupManager().saveSetting("additionalEmails", additionalEmails);
        }

        /**
         * How long, in milliseconds, a copy whose file is gone is kept; 30 days unless set.
         */
        public long getTimeBeforeDeletion()
        {
            String time = getBackupManager().setting("timeBeforeDeletion");
            // 30 * DAY is 2,592,000,000 ms. DAY is a long, so the product does not overflow an
            // int.
            return time == null ? 30 * DAY : Long.parseLong(time);
        }

        public void setTimeBeforeDeletion(long timeBeforeDeletion)
        {
            getBackupManager().saveSetting("timeBeforeDeletion", String.valueOf(timeBeforeDeletion));
        }

        public List<File> getBackupFolders()
        {
            return getBackupManager().backupFolders();
        }

        public void addBackupFolder(File backupFolder)
        {
            // MERGE inserts only when the path is not there yet, so adding a folder twice keeps
            // one row. The CAST gives the parameter a type inside the VALUES row.
            getBackupManager().changeBackupFolder("MERGE INTO BackupFolders USING (VALUES (CAST(? AS VARCHAR(4096)))) AS v (path) "
                    + "ON BackupFolders.path = v.path WHEN NOT MATCHED THEN INSERT VALUES v.path", backupFolder);
        }

        public void removeBackupFolder(File backupFolder)
        {
            // Matched by absolute path, the same form addBackupFolder stores.
            getBackupManager().changeBackupFolder("DELETE FROM BackupFolders WHERE path = ?", backupFolder);
        }

        /**
         * Milliseconds until the next backup, or 0 while one runs.
         */
        public long getWaitTime()
        {
            Date next = getBackupManager().nextRun;
            // Example: a next run 5 s away gives 5000; a time already past gives 0.
            return next == null ? 0 : Math.max(0, next.getTime() - System.currentTimeMillis());
        }

        @Nullable
        public Date getNextRun()
        {
            return getBackupManager().nextRun;
        }

        public void runNow()
        {
            getBackupManager().runNow();
        }

        /**
         * The backed-up files as a tree of folders, by their keys; null until they were read.
         */
        public TreeModel getRemoteFiles()
        {
            return getBackupManager().remoteFiles;
        }

        public SizeEstimate getSizeEstimate()
        {
            return getBackupManager().sizeEstimate;
        }

        public void delete(String key) throws IOException
        {
            BackupManager manager = getBackupManager();
            // Deletes at once, whatever the expiry rule says. The remote tree is not rebuilt, so
            // it shows the key until the next listing.
            new ObjectRequest(manager.signer(), manager.getBucketName(), key).delete();
        }

        /**
         * A zip of the files with these keys (or below these folder keys), as they were before
         * compression. The password is not used.
         */
        public InputStream download(String[] keys, @Nullable char[] password) throws IOException
        {
            BackupManager manager = getBackupManager();
            // The whole zip is written to a temp file first, so the returned stream can be read at
            // the caller's pace.
            File zip = File.createTempFile("SafetyNet", ".zip");
            try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip)))
            {
                for (ObjectHeader object : manager.selectedObjects(keys))
                {
                    // Entries are named by the full key, so the zip keeps the folder structure.
                    zipOut.putNextEntry(new ZipEntry(object.getKey()));
                    // readOriginal unwraps compressed copies, so the zip holds each file's
                    // original content.
                    try (InputStream in = manager.readOriginal(object))
                    {
                        in.transferTo(zipOut);
                    }
                    zipOut.closeEntry();
                }
            }
            // The temp file is deleted when the caller closes the returned stream.
            return new FileInputStream(zip)
            {
                @Override
                public void close() throws IOException
                {
                    super.close();
                    Files.deleteIfExists(zip.toPath());
                }
            };
        }

        /**
         * Puts the backed-up copies of these databases back: each is closed on FileMaker Server,
         * written over, and opened again.
         */
        public String restoreFiles(Collection<String> keys, AdminClient adminClient) throws IOException, InterruptedException, FeedbackException
        {
            BackupManager manager = getBackupManager();
            // The hosted databases are listed once, for all the keys.
            List<ListDatabasesRequest.HostedDatabase> hosted = new ListDatabasesRequest().execute(adminClient).parse();
            List<String> restored = new ArrayList<>();
            for (ObjectHeader object : manager.selectedObjects(keys.toArray(new String[0])))
            {
                // The file name is the part after the last slash: home/u/db/Sales.db gives
                // Sales.db.
                String fileName = object.getKey().substring(object.getKey().lastIndexOf('/') + 1);
                // Databases are matched by file name only, and the first hosted database with that
                // name is used. An unhosted file throws FeedbackException, and files restored
                // earlier in the loop stay restored.
                ListDatabasesRequest.HostedDatabase database = hosted.stream().filter(db -> db.filename().equals(fileName)).findFirst()
                        .orElseThrow(() -> new FeedbackException(fileName + " is not hosted by FileMaker Server, so it was not restored."));
                // The database is closed on the server before its file is written over.
                new SetDatabaseStatusRequest(database.id(), SetDatabaseStatusRequest.Status.CLOSED).execute(adminClient);
                try (InputStream in = manager.readOriginal(object))
                {
                    // The copy replaces the file at its original path, "/" followed by the key.
                    Files.copy(in, new File("/" + object.getKey()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                finally
                {
                    // Reopened in finally, so a failed copy does not leave the database closed.
                    new SetDatabaseStatusRequest(database.id(), SetDatabaseStatusRequest.Status.OPENED).execute(adminClient);
                }
                restored.add(fileName);
            }
            return "Restored " + String.join(", ", restored);
        }
    }

    private List<ObjectHeader> selectedObjects(String[] keys) throws IOException
    {
        List<ObjectHeader> selected = new ArrayList<>();
        // Uses one listing of the whole bucket. An object is taken if its key equals a requested
        // key or, for a requested key ending in '/', lies below that folder. break adds it only
        // once. Example: "home/u/a/" selects home/u/a/x and home/u/a/b/y but not home/u/ab.
        for (ObjectHeader object : new ListObjectsRequest(signer(), getBucketName(), "").call())
        {
            for (String key : keys)
            {
                if (object.getKey().equals(key) || (key.endsWith("/") && object.getKey().startsWith(key)))
                {
                    selected.add(object);
                    break;
                }
            }
        }
        return selected;
    }

    /**
     * The object's content as the file was before compression.
     */
    private InputStream readOriginal(ObjectHeader object) throws IOException
    {
        InputStream in = new ObjectRequest(signer(), getBucketName(), object.getKey()).read();
        // Only objects whose metadata has x-compressed set to "true" are unwrapped.
        if (!"true".equals(object.getMetadata().get("x-compressed")))
        {
            return in;
        }
        ZipInputStream zip = new ZipInputStream(in);
        // This moves the stream to the first entry, so the caller reads that entry's content.
        if (zip.getNextEntry() == null)
        {
            zip.close();
            throw new IOException("The compressed copy of " + object.getKey() + " is empty");
        }
        return zip;
    }

    /**
     * The total size of the backup folders' files, and when it was measured.
     */
    public static class SizeEstimate implements Serializable
    {
        private final Date timestamp;
        private final Long value;

        SizeEstimate(@Nullable Date timestamp, @Nullable Long value)
        {
            this.timestamp = timestamp;
            this.value = value;
        }

        public Date getTimestamp()
        {
            return timestamp;
        }

        public Long getValue()
        {
            return value;
        }
    }

    /**
     * The bucket's objects as a tree of folders by key path.
     */
    public static class S3TreeModel extends DefaultTreeModel
    {
        S3TreeModel(List<ObjectHeader> objects)
        {
            // The root has an empty key and name and no object, so it is a folder.
            super(new TreeNodeWrapper("", "", null));
            for (ObjectHeader object : objects)
            {
                TreeNodeWrapper parent = (TreeNodeWrapper) getRoot();
                // Example: the key home/u/a.txt gives the folders "home/" and "home/u/", then a
                // leaf named a.txt.
                String[] names = object.getKey().split("/");
                StringBuilder key = new StringBuilder();
                // Every name but the last is a folder; each folder's key includes its trailing
                // slash.
                for (int i = 0; i < names.length - 1; i++)
                {
                    key.append(names[i]).append('/');
                    parent = parent.folder(key.toString(), names[i]);
                }
                parent.add(new TreeNodeWrapper(object.getKey(), names[names.length - 1], object));
            }
        }

        /**
         * A folder (no object) or a backed-up file.
         */
        public static class TreeNodeWrapper extends DefaultMutableTreeNode
        {
            private final String key;
            private final String name;
            @Nullable private final ObjectHeader s3object;

            TreeNodeWrapper(String key, String name, @Nullable ObjectHeader s3object)
            {
                // Only folders, which have no object, allow children.
                super(name, s3object == null);
                this.key = key;
                this.name = name;
                this.s3object = s3object;
            }

            private TreeNodeWrapper folder(String folderKey, String folderName)
            {
                // An existing child with the same key is reused, so objects under one path share
                // folder nodes. Otherwise a new folder is added after the existing children.
                for (int i = 0; i < getChildCount(); i++)
                {
                    TreeNodeWrapper child = (TreeNodeWrapper) getChildAt(i);
                    if (child.key.equals(folderKey))
                    {
                        return child;
                    }
                }
                TreeNodeWrapper folder = new TreeNodeWrapper(folderKey, folderName, null);
                add(folder);
                return folder;
            }

            public String getKey()
            {
                return key;
            }

            @Nullable
            public ObjectHeader getS3object()
            {
                return s3object;
            }

            public String getName()
            {
                return name;
            }

            /**
             * The backed-up file's modification time; null for a folder.
             */
            @Nullable
            public Date getOriginalModDate()
            {
                String timestamp = s3object == null ? null : s3object.getMetadata().get("timestamp");
                // The timestamp metadata is read as milliseconds since the epoch.
                return timestamp == null ? null : new Date(Long.parseLong(timestamp));
            }
        }
    }
}
