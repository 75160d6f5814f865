/*
 * Uploads files handed over by the sync engine to an S3 bucket; it accepts only inserts and
 * updates, while deletes and deleteAll are refused and modifications are never read back.
 * writeFiles walks the operations in order: directories are reported as written at once, and other
 * files go through prepFileForTransfer, which checks access, waits for lock-needing database files
 * to settle and decides whether to zip. A PutObjectRequest is then built whose stream supplier
 * reads the file directly or pipes it through a ZipOutputStream filled on a background task. Each
 * handled outcome reports one result to the callback, while an interrupt aborts the whole batch.
 * Progress goes to the BackupListener, and setEncryption must be called before a batch for it to
 * apply.
 */
package com.nortetix.s3backup;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.aws.s3.PutObjectRequest;
import com.nortetix.aws.s3.StorageClass;
import com.nortetix.fm.FMFileUtils;
import com.nortetix.format.ByteLengthFormat;
import com.nortetix.io.FileType;
import com.nortetix.io.IOUtils;
import com.nortetix.io.InputStreamRangeModel;
import com.nortetix.io.InterruptibleInputStream;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.Database;
import com.nortetix.sync.DatabaseException;
import com.nortetix.sync.DeleteOperation;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.HsqlSyncJoin;
import com.nortetix.sync.InsertResult;
import com.nortetix.sync.Node;
import com.nortetix.sync.NodeGroup;
import com.nortetix.sync.OperationCallback;
import com.nortetix.sync.SyncChangeEvent;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;
import com.nortetix.sync.UpdateResult;
import com.nortetix.sync.WriteOperation;
import com.nortetix.sync.WriteResult;
import com.nortetix.sync.WritebackMode;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class S3Node implements Node, Closeable
{
    private final static Logger log = Logger.getLogger(S3Node.class.getName());

    /**
     * Used both as the pipe buffer size and as the copy chunk size: 1024 * 1024 = 1,048,576 bytes.
     */
    public final static int MEGABYTE = 1024 * 1024;

    private final String bucketName;
    private final BackupListener listener;
    private final Signer signer;
    private final Database db;
    /**
     * Key prefix placed before every nodeID; the constructor leaves it either empty (for null) or
     * ending in a slash.
     */
    private final String rootPath;
    /**
     * Stored as sourceMachine metadata on each upload; falls back to a placeholder if the lookup
     * fails.
     */
    private String hostname;
    /**
     * Read for every upload as the server-side encryption flag; false until setEncryption is
     * called.
     */
    private boolean encryption;


    //*******************************************************************
    // INIT
    //*******************************************************************

    S3Node(Signer signer, String bucketName, BackupListener listener, Database s3Db, final @Nullable String rootPath)
    {
        this.signer = signer;
        this.bucketName = bucketName;
        this.listener = listener;
        this.db = s3Db;
        // Example: null gives an empty prefix, "backups" becomes "backups/", and "backups/" is
        // kept as is, so keys never get a doubled slash.
        this.rootPath = rootPath == null ? "" : rootPath.endsWith("/") ? rootPath : rootPath + "/";
        try {
            // A failed lookup is logged and does not stop construction.
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e) {
            log.log(Level.WARNING, "Couldn't get host name of server", e);
            hostname = "<unknown>";
        }
    }

    /**
     * Nothing is released here: the signer and database passed in are not closed by this node.
     */
    @Override
    public void close()
    {
    }



    //*******************************************************************
    // NODE INTERFACE
    //*******************************************************************

    @Override
    public SyncObjectStream getModificationsSince(long timeInMilliseconds, String lastSyncToken, boolean includeEtag, boolean includeData, boolean applyFilter)
    {
        // This node is a write-only destination, so fetching modifications from it is refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public void getSyncObjects(@NotNull LinkedHashMap<String, SyncObject> nodeIds, boolean includeData, boolean applyFilter) throws UnsupportedOperationException
    {
        throw new AbstractMethodError("This feature has not been implemented yet.");
    }

    /**
     * All four batch limits are unbounded, so callers need not split lists; writeFiles uploads
     * whatever list it gets one file at a time.
     */
    @Override
    public int getMaxBatchInsertSize()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMaxBatchUpdateSize()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMaxBatchDeleteSize()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getMaxGetSyncObjectsSize()
    {
        return Integer.MAX_VALUE;
    }

    @Override
    public void insert(@NotNull List<WriteOperation> inserts, @NotNull OperationCallback callback, boolean skipWritebackValue) throws AbortException
    {
        // Inserts and updates share writeFiles; the flag only selects whether InsertResult or
        // UpdateResult objects are reported.
        writeFiles(inserts, callback, true);
    }

    @Override
    public void update(@NotNull List<WriteOperation> updates, WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException, UnsupportedOperationException
    {
        writeFiles(updates, callback, false);
    }

    @Override
    public void delete(@NotNull List<DeleteOperation> deletions, @NotNull OperationCallback callback) throws AbortException, UnsupportedOperationException
    {
        // Every delete batch aborts, so uploaded objects are never removed through this node.
        throw new AbortException("You cannot delete files from S3", false);
    }

    @Override
    public String updateSyncTimestamp()
    {
        // S3 nodes don't need to do anything with the sync timestamp.
        return null;
    }

    @NotNull
    @Override
    public String getName()
    {
        return "SafetyNet";
    }


    /**
     * The cast requires data to be a File, the same assumption writeFiles makes about operation
     * data.
     */
    @Override
    public String getDataDescription(@NotNull Object data)
    {
        // Data could be a folder, for example, making it difficult to describe in detail
        return ((File)data).getAbsolutePath();
    }

    @Override
    public int getFetchOverlapTime()
    {
        // No overlap is needed; modifications are never fetched from this node.
        return 0;
    }

    @Override
    public void deleteAll() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    @NotNull
    @Override
    public Database getDatabase()
    {
        return db;
    }

    @Override
    public void loadEventData(Collection<SyncChangeEvent> objects, @Nullable NodeGroup nodeGroup, @NotNull HsqlSyncJoin syncJoin, boolean isSkippingFieldsAllowed) throws DatabaseException, AbortException
    {
        // We don't do anything with this
    }

    @Override
    public boolean isUUID()
    {
        return true;
    }

    @Override
    public boolean isEmpty()
    {
        // We can't check if S3 is empty; this isn't too efficient to do anyway
        return false;
    }

    //*******************************************************************
    // IMPLEMENTATION
    //*******************************************************************

    private void writeFiles(List<WriteOperation> operations, OperationCallback callback, boolean isInsert) throws AbortException
    {
        // Counter used only in the progress log; directories and missing files continue before the
        // increment, so they do not advance it.
        int[] uploadNumber =  { 1 };
        for (WriteOperation operation : operations)
        {
            // Operation data must be a File; any other type fails this cast.
            final File uncompressedFile = (File)operation.getData();
            final String nodeID = operation.getRecord().getNodeID();
            // Searching from length - 2 skips a trailing slash: "a/b/c.zip" gives "c.zip", "a/b/"
            // gives "b/", and an ID with no slash is used whole; the name only appears in status
            // text.
            int mark = nodeID.lastIndexOf('/', nodeID.length() - 2);
            String filename = mark == -1 ? nodeID : nodeID.substring(mark + 1);

            // Directories are not uploaded; a successful result is reported straight away without
            // any request.
            if (uncompressedFile.isDirectory())
            {
                WriteResult writeResult;
                if (isInsert)
                {
                    long creationstamp = System.currentTimeMillis();
                    writeResult = new InsertResult(operation, nodeID, "", -1, null, -1, creationstamp, false, null);
                }
                else  
                {
                    writeResult = new UpdateResult(operation, "", -1, null, false, null);
                }
                callback.operationDidExecute(writeResult);
                continue;
            }

            try
            {
                final Boolean shouldCompress;
                try
                {
                    // May block for a long time, since lock-needing files are polled until they
                    // are free.
                    shouldCompress = prepFileForTransfer(uncompressedFile);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag before aborting; the remaining operations in the
                    // list get no result.
                    Thread.currentThread().interrupt();
                    throw new AbortException("Process was interrupted", true);
                }
                catch (MissingFileException e)
                {
                    // A missing file does not fail the batch; it is reported as not written, as an
                    // UpdateResult even for inserts, and since the file is gone, File.lastModified
                    // and length here return 0.
                    String msg = "File is missing, it may have been deleted while the backup was running. Will skip and proceed. Missing file path: " +
                        uncompressedFile.getAbsolutePath() + " / modification timestamp: " + new Date(uncompressedFile.lastModified()) +
                        " / length: " + uncompressedFile.length();
                    log.log(Level.WARNING, msg, e);

                    callback.operationDidExecute(new UpdateResult(operation, new DidNotWriteRecordException(msg, false, null)));
                    continue;
                }

                String message = "Writing to offsite server: " + filename + " with uncompressed size " +
                    new ByteLengthFormat().format(uncompressedFile.length());
                log.info(message);
                listener.updateStatus(message);

                try
                {
                    // The zipped size is not known until the zip is written, so -1 is passed
                    // instead of a length when compressing.
                    final long uploadStreamLength = shouldCompress ? -1 : uncompressedFile.length();
                    // Each call opens the file anew and, when compressing, starts a new zip task,
                    // so every stream the request obtains begins at byte zero.
                    Supplier<InputStream> streamSupplier = () -> {
                        try {
                            // The progress wrapper is given the uncompressed length and wraps the
                            // raw file stream, so progress is tracked on file bytes before any
                            // zipping; each status message is also sent to the listener with the
                            // file name.
                            InputStream progressUpdateStream = new InputStreamRangeModel(new FileInputStream(uncompressedFile), uncompressedFile.length()) {
                                @Override
                                protected void logStatusMessage() {
                                    super.logStatusMessage();
                                    listener.updateStatus(getStatusMessage() + " (" + uncompressedFile.getName() + ")");
                                }
                            };

                            final InputStream fileStream;
                            if (shouldCompress)
                            {
                                // The background task writes into this 1 MB pipe while the upload
                                // reads from pipeIn; the writer blocks whenever the buffer is
                                // full, so the file is never held in memory whole.
                                PipedInputStream pipeIn = new PipedInputStream(MEGABYTE);
                                PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
                                // Runs on the common pool so writer and reader are on different
                                // threads, as piped streams require; the future is not kept, so
                                // errors show up only in the log and through the closed pipe.
                                CompletableFuture.runAsync(() -> {
                                    // Closing zipOut writes the zip trailer and closes pipeOut,
                                    // which gives the reader end-of-stream.
                                    try (ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(pipeOut, 64 * 1024)))
                                    {
                                        log.info("Compressing and uploading file " + uncompressedFile.getAbsolutePath());
                                        // The archive holds a single entry named after the file,
                                        // with its size and modification time set from the file.
                                        ZipEntry zipEntry = new ZipEntry(uncompressedFile.getName());
                                        zipEntry.setSize(uncompressedFile.length());
                                        zipEntry.setTime(uncompressedFile.lastModified());
                                        zipOut.putNextEntry(zipEntry);
                                        IOUtils.writeInputToOutput(progressUpdateStream, zipOut, MEGABYTE);
                                        zipOut.closeEntry();
                                    }
                                    catch (IOException e)
                                    {
                                        log.log(Level.SEVERE, "Could not write file " + uncompressedFile.getAbsolutePath() + " to zipped stream", e);
                                        // Closing the reading end makes the upload's next read
                                        // fail instead of waiting on a pipe that will never be
                                        // filled.
                                        IOUtils.closeQuietly(pipeIn);
                                        throw new RuntimeException(e);
                                    }
                                });

                                fileStream = pipeIn;
                            }
                            else
                            {
                                fileStream = progressUpdateStream;
                            }
                            return new InterruptibleInputStream(fileStream);
                        } catch (IOException e) {
                            // Supplier cannot throw checked exceptions, so a failure to open the
                            // file is wrapped unchecked.
                            throw new RuntimeException(e);
                        }
                    };

                    // NOTE: x-compressed identifies whether we compressed the file in the request itself.
                    final PutObjectRequest put = new PutObjectRequest(signer, true, bucketName, rootPath + nodeID, streamSupplier, uploadStreamLength, null)
                        .setMaxLengthHint(uncompressedFile.length())
                        .setMetaKey("x-compressed", String.valueOf(shouldCompress))
                        .setMetaKey("timestamp", String.valueOf(operation.getRecord().getModificationTimestamp()))
                        .setMetaKey("sourceMachine", hostname)
                        .setStorageClass(StorageClass.Standard)
                        .setEncryptServerSide(this.encryption);

                    // The object key is rootPath plus nodeID, e.g. prefix "backups/" and nodeID
                    // "db/x.zip" give "backups/db/x.zip"; metadata also records the record's
                    // modification timestamp and this host.
                    log.info("Uploading item " + uploadNumber[0] + "/" + operations.size() + " in the current batch: " + nodeID + " with uncompressed size: " + uncompressedFile.length());
                    // An IOException or AWSRuntimeException from here is caught below and turned
                    // into a failed result for this operation only.
                    put.call();

                    // Stored size and etag are not tracked for this node, so fixed placeholder
                    // values are reported.
                    final long onDiskFileLength = -1;

                    final String etag = "S3_Unused";
                    final WriteResult writeResult;
                    if (isInsert)
                    {
                        writeResult = new InsertResult(operation, nodeID, etag, onDiskFileLength, null, -1,
                            System.currentTimeMillis(), true, null);
                    }
                    else
                    {
                        writeResult = new UpdateResult(operation, etag, onDiskFileLength, null, true, null);
                    }
                    callback.operationDidExecute(writeResult);
                }
                catch (IOException e)
                {
                    // Adds the file path to the message while keeping the cause; the outer catch
                    // handles it.
                    throw new IOException("Could not write " + uncompressedFile.getPath() + " to S3: " + e.getMessage(), e);
                }
            }
            catch (IOException | AWSRuntimeException e)
            {
                // One failed upload is reported per operation and does not stop the loop over the
                // rest.
                WriteResult writeResult;
                if (isInsert)
                {
                    writeResult = new InsertResult(operation, new DidNotWriteRecordException(true, e));
                }
                else
                {
                    writeResult = new UpdateResult(operation, new DidNotWriteRecordException(true, e));
                }
                callback.operationDidExecute(writeResult);
            }
            uploadNumber[0]++;
        }
    }

    /** Returns true if the file should be compressed, false otherwise. It does this by looking
     * at the file extension. This also waits for the file to be unlocked before allowing the backup
     * of the file.
     *
     * @param eachFile The file whose extension is to be examined.
     * @return true if the file should be compressed, false otherwise
     * @throws IOException
     * @throws InterruptedException
     * @throws MissingFileException A MissingFileException is thrown if the file doesn't exist.
     * In most cases, this is an indication that the file was deleted after the backup job
     * checked for the file's existence.
     */
    private Boolean prepFileForTransfer(File eachFile) throws IOException, InterruptedException, MissingFileException
    {
        // Existence is checked first so a vanished file raises MissingFileException, which
        // writeFiles skips rather than treating as a failure.
        if (!eachFile.exists())
        {
            throw new MissingFileException("Cannot backup file " + eachFile.getAbsolutePath() + " - file does not exist.");
        }
        if (!eachFile.canRead())
        {
            throw new IOException("Cannot backup file " + eachFile.getAbsolutePath() + " - could not read file, SafetyNet does not have read access to it.");
        }

        // FileMaker databases need read/write access so that we can ensure exclusive access to them.
        boolean needsFileLock = FMFileUtils.isFileMakerDatabase(eachFile.getName());
        // Files that need a lock also need write permission; a read-only one fails with an
        // IOException before any waiting.
        if (needsFileLock && !eachFile.canWrite())
        {
            throw new IOException("Cannot backup file " + eachFile.getAbsolutePath() + " because it is read-only " +
                "to FileMaker Server. Read/write access is needed in order to ensure that we " +
                "have exclusive access to it.");
        }
        final boolean compress;
        // Directories are never compressed.
        if (eachFile.isDirectory())
        {
            compress = false;
        }
        else
        {
            // If this is a FileMaker data file, wait for the file to be unlocked before proceeding
            if (needsFileLock)
            {
                // When os.name starts with Mac, the file's readiness is probed with a shared lock;
                // on other systems, by watching for changes.
                if (System.getProperty("os.name").startsWith("Mac"))
                {
                    try (final FileInputStream rawStream = new FileInputStream(eachFile))
                    {
                        FileChannel channel = rawStream.getChannel();
                        FileLock fileLock;

                        // Repeatedly try to obtain a lock until we know the file is locked
                        while ((fileLock = channel.tryLock(0, Long.MAX_VALUE, true)) == null)
                        {
                            this.listener.updateStatus("Waiting to obtain lock on " + eachFile.getAbsolutePath() + "...");
                            Thread.sleep(5 * 1000);
                        }
                        // The lock is only a probe and is released at once, before the upload
                        // reopens the file.
                        fileLock.close();
                    }
                }
                else
                {
                    // Wait until the file stops changing
                    while (isFileInUse(eachFile, 1500))
                    {
                        this.listener.updateStatus("Waiting to obtain lock on " + eachFile.getAbsolutePath() + "...");
                    }
                }

            }

            // Compress unless FileType reports the name as an already compressed format.
            compress = !FileType.fileTypeForFileName(eachFile.getName()).isCompressed();
        }
        return compress;
    }

    @Override
    public boolean isHub()
    {
        return false;
    }

    /**
     * Returns a fresh random value on every call, so two hashes of the same data never match.
     */
    @Override
    public String hashForDataObject(@NotNull Object data, boolean fromThisNode, String sourceNodeId, boolean logStringValues)
    {
        // We do NOT care about hashing (change detection), since even if the content doesn't
        // change, we still want the most up to date version
        return UUID.randomUUID().toString();
    }

    /**
     * Samples modification time and length, sleeps, then samples again; for example, with 1500 ms,
     * a file still growing during that wait is reported as in use.
     */
    private boolean isFileInUse(File whichFile, int millisecondsToWait) throws InterruptedException
    {
        long mod = whichFile.lastModified();
        long length = whichFile.length();
        Thread.sleep(millisecondsToWait);
        return whichFile.lastModified() != mod || whichFile.length() != length;
    }

    @Override
    public void free(Object data)
    {
        // We are not storing resources in the data objects
    }


    //*******************************************************************
    // PACKAGE INTERFACE
    //*******************************************************************

    void setEncryption(boolean encryption)
    {
        // Read per upload, so it should be set before a batch starts for the whole batch to use
        // it.
        this.encryption = encryption;
    }


    //*******************************************************************
    // INHERITED INTERFACE
    //*******************************************************************

    @Override
    public String toString()
    {
        // Only the bucket name is shown; the signer and its credentials are left out.
        return "S3Node{" +
                "bucketName='" + bucketName + '\'' +
                '}';
    }
}
