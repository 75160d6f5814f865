/*
 * Works on one object through S3Request.send. call sends HEAD and turns the answer headers into an
 * ObjectHeader, read sends GET and hands over the body, and delete sends DELETE and closes the
 * empty body.
 */
package com.nortetix.aws.s3;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.nortetix.aws.AwsResult;
import com.nortetix.aws.Signer;

/**
 * Reads an object's header, reads its content, or deletes it.
 */
public class ObjectRequest extends S3Request<ObjectRequest>
{
    public ObjectRequest(Signer signer, String bucket, String key)
    {
        super(signer, bucket, key);
    }

    /**
     * The object's header.
     */
    @Override
    public ObjectHeader call() throws IOException
    {
        return header(send("HEAD", null, null));
    }

    /**
     * The object's content; the caller closes it.
     */
    public InputStream read() throws IOException
    {
        return send("GET", null, null).getResponseStream();
    }

    public void delete() throws IOException
    {
        send("DELETE", null, null).getResponseStream().close();
    }

    private ObjectHeader header(AwsResult result) throws IOException
    {
        // A HEAD answer has no body; closing the stream releases it before the headers are read.
        result.getResponseStream().close();
        Map<String, String> metadata = new HashMap<>();
        result.getHeaders().map().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-amz-meta-"))
            {
                // For example, x-amz-meta-Owner: a gives the metadata entry owner=a; of repeated
                // values, only the first is kept.
                metadata.put(name.substring("x-amz-meta-".length()).toLowerCase(), values.get(0));
            }
        });
        // Last-Modified uses the RFC 1123 format of HTTP dates; when the header is missing,
        // parsing throws.
        Date lastModified = Date.from(ZonedDateTime.parse(result.getHeader("Last-Modified"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant());
        return new ObjectHeader(getKey(), Long.parseLong(result.getHeader("Content-Length")), lastModified, metadata);
    }
}
