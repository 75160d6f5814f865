/*
 * Wraps a 2xx answer from defaultSend: its headers and its body stream, still unread, which the
 * caller reads as text or as a stream, or else closes.
 */
package com.nortetix.aws;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpHeaders;

import com.nortetix.io.IOUtils;

/**
 * A successful answer from AWS.
 */
public class AwsResult
{
    private final HttpHeaders headers;
    private final InputStream responseStream;

    AwsResult(HttpHeaders headers, InputStream responseStream)
    {
        this.headers = headers;
        this.responseStream = responseStream;
    }

    public InputStream getResponseStream()
    {
        return responseStream;
    }

    public String getResponseAsString() throws IOException
    {
        return IOUtils.inputStreamAsString(responseStream);
    }

    /**
     * Null when the header is absent; when a header repeats, only its first value is returned.
     */
    public String getHeader(String name)
    {
        return headers.firstValue(name).orElse(null);
    }

    public HttpHeaders getHeaders()
    {
        return headers;
    }
}
