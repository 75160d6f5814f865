/*
 * Base for the S3 requests: builds a path-style URL from the region, bucket and key. Every send
 * goes through send, which signs for the s3 service with XML bodies and a five-minute timeout.
 * Subclasses change the query parameters between sends.
 */
package com.nortetix.aws.s3;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import com.nortetix.aws.AwsRequest;
import com.nortetix.aws.AwsResult;
import com.nortetix.aws.ResponseStyle;
import com.nortetix.aws.Signer;
import com.nortetix.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * A request on a bucket or one of its objects, addressed path-style
 * (https://s3.region.amazonaws.com/bucket/key).
 */
abstract class S3Request<T extends S3Request<T>> extends AwsRequest<T>
{
    static final int TIMEOUT_MS = 5 * 60 * 1000;

    private final String bucket;
    private final String key;

    S3Request(Signer signer, String bucket, String key)
    {
        super(signer);
        this.bucket = bucket;
        this.key = key;
    }

    String getKey()
    {
        return key;
    }

    @Override
    protected URL getEndpointUrl() throws MalformedURLException
    {
        // After encoding, any + becomes %20 and %2F turns back into /, so the key's slashes stay
        // path separators.
        String path = IOUtils.urlEncoded("/%s/", bucket) + IOUtils.urlEncoded("%s", key).replace("+", "%20").replace("%2F", "/");
        return new URL("https", "s3." + getRegion().code + ".amazonaws.com", path);
    }

    /**
     * A GET of the bucket or the object, for the page after nextToken where there is one.
     */
    @Override
    protected AwsResult _send(@Nullable String nextToken) throws IOException
    {
        if (nextToken != null)
        {
            // Set on this request, so the token stays in the query of later sends until it is
            // replaced.
            setQueryParam("continuation-token", nextToken);
        }
        return send("GET", null, null);
    }

    AwsResult send(String method, @Nullable Map<String, String> headers, @Nullable byte[] body) throws IOException
    {
        // Every S3 send uses the five-minute timeout, large part uploads included.
        return defaultSend(getEndpointUrl(), TIMEOUT_MS, "s3", method, ResponseStyle.xml, ResponseStyle.xml, headers, body);
    }
}
