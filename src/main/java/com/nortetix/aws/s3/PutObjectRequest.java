/*
 * Uploads a body to one key. call picks a part size and reads up to two parts, and sends a single
 * PUT when the second part is empty. Otherwise it starts a multipart upload and PUTs each part
 * with partNumber and uploadId as query parameters. It collects the parts' ETags into a
 * CompleteMultipartUpload document and POSTs it. Every step goes to the same URL with different
 * query parameters, so they are cleared before each step. A failure after the upload has started
 * sends DELETE with the uploadId to abort it, then rethrows.
 */
package com.nortetix.aws.s3;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import org.jetbrains.annotations.Nullable;

/**
 * Uploads an object. The body is read in parts: a body that fits in one part is sent in one PUT,
 * a longer one, or one of unknown length, as a multipart upload.
 */
public class PutObjectRequest extends S3Request<PutObjectRequest>
{
    /**
     * Parts are at least 8 MiB, above the least size S3 accepts for every part but the last.
     */
    private static final int MIN_PART_SIZE = 8 * 1024 * 1024;
    /**
     * The part size is chosen so that a body of maxLengthHint bytes fits in this many parts, below
     * the 10000 parts S3 allows.
     */
    private static final int MAX_PARTS = 9000;
    private static final Pattern UPLOAD_ID = Pattern.compile("<UploadId>([^<]+)</UploadId>");

    private final Supplier<InputStream> body;
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Can only grow; -1 means unknown, which leaves the part size at MIN_PART_SIZE.
     */
    private long maxLengthHint;

    /**
     * @param overwrite   whether an existing object may be replaced; when false, the upload fails
     *                    if the key exists
     * @param length      the body's length, or -1 when it is not known
     * @param contentType the body's type; binary when null
     */
    public PutObjectRequest(Signer signer, boolean overwrite, String bucket, String key, Supplier<InputStream> body, long length,
                            @Nullable String contentType)
    {
        super(signer, bucket, key);
        this.body = body;
        this.maxLengthHint = length;
        // These headers go on the single PUT and on the start of a multipart upload, not on each
        // part.
        headers.put("content-type", contentType == null ? "application/octet-stream" : contentType);
        if (!overwrite)
        {
            // if-none-match: * makes S3 refuse the write when the key already exists.
            headers.put("if-none-match", "*");
        }
    }

    /**
     * The largest the body may be, which sets the part size.
     */
    public PutObjectRequest setMaxLengthHint(long maxLengthHint)
    {
        // Taking the larger value means a hint can raise the length given to the constructor but
        // never lower it.
        this.maxLengthHint = Math.max(this.maxLengthHint, maxLengthHint);
        return this;
    }

    public PutObjectRequest setMetaKey(String name, String value)
    {
        headers.put("x-amz-meta-" + name.toLowerCase(), value);
        return this;
    }

    public PutObjectRequest setStorageClass(StorageClass storageClass)
    {
        headers.put("x-amz-storage-class", storageClass.code);
        return this;
    }

    public PutObjectRequest setEncryptServerSide(boolean encrypt)
    {
        if (encrypt)
        {
            headers.put("x-amz-server-side-encryption", "AES256");
        }
        else
        {
            headers.remove("x-amz-server-side-encryption");
        }
        return this;
    }

    /**
     * Uploads the body and returns the object's ETag.
     */
    @Override
    public String call() throws IOException
    {
        // For example, a 100 GiB hint gives 107374182400 / 9000 + 1 = 11930465 bytes a part, above
        // the 8 MiB floor, while small or unknown lengths get 8388608; the cap keeps the size a
        // valid array length.
        int partSize = (int) Math.min(Integer.MAX_VALUE - 8, Math.max(MIN_PART_SIZE, maxLengthHint / MAX_PARTS + 1));
        try (InputStream in = body.get())
        {
            byte[] part = in.readNBytes(partSize);
            // Reading one part ahead tells a one-part body from a longer one, and inside the loop
            // it tells when the current part is the last.
            byte[] next = in.readNBytes(partSize);
            if (next.length == 0)
            {
                // An empty body also takes this path, as a zero-length PUT.
                return send("PUT", headers, part).getHeader("ETag");
            }

            String uploadId = startMultipartUpload();
            try
            {
                StringBuilder completion = new StringBuilder("<CompleteMultipartUpload>");
                // The loop ends when the part read ahead is empty, so the last part may be shorter
                // than partSize.
                for (int partNumber = 1; part.length > 0; partNumber++)
                {
                    clearQueryParams();
                    setQueryParam("partNumber", String.valueOf(partNumber));
                    setQueryParam("uploadId", uploadId);
                    String etag = send("PUT", null, part).getHeader("ETag");
                    // Quotes in the ETag are escaped so the XML document stays well formed.
                    completion.append("<Part><PartNumber>").append(partNumber).append("</PartNumber><ETag>")
                            .append(etag.replace("\"", "&quot;")).append("</ETag></Part>");
                    part = next;
                    next = in.readNBytes(partSize);
                }
                completion.append("</CompleteMultipartUpload>");
                clearQueryParams();
                setQueryParam("uploadId", uploadId);
                // S3 can answer the completion with status 200 and an error in the body, so the
                // body is checked as well.
                String result = send("POST", Map.of("content-type", "application/xml"), completion.toString().getBytes()).getResponseAsString();
                if (result.contains("<Error>"))
                {
                    throw new IOException("Could not complete the upload of " + getKey() + ": " + result);
                }
                // Takes the ETag element out of the answer and undoes the quote escaping.
                return result.replaceAll("(?s).*<ETag>([^<]*)</ETag>.*", "$1").replace("&quot;", "\"");
            }
            catch (IOException | RuntimeException e)
            {
                // Aborting needs only the uploadId; a failed abort is attached to the original
                // exception, which is the one thrown.
                clearQueryParams();
                setQueryParam("uploadId", uploadId);
                try
                {
                    send("DELETE", null, null).getResponseStream().close();
                }
                catch (IOException abortFailure)
                {
                    e.addSuppressed(abortFailure);
                }
                throw e;
            }
        }
    }

    private String startMultipartUpload() throws IOException
    {
        clearQueryParams();
        // An uploads parameter with an empty value is the query that starts a multipart upload; it
        // is sent and signed as uploads=.
        setQueryParam("uploads", "");
        String answer = send("POST", headers, null).getResponseAsString();
        Matcher uploadId = UPLOAD_ID.matcher(answer);
        if (!uploadId.find())
        {
            throw new AWSRuntimeException("No upload id in the answer to starting the upload of " + getKey() + ": " + answer, null);
        }
        return uploadId.group(1);
    }
}
