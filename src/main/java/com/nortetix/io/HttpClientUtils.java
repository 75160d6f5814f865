package com.nortetix.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.Arrays;

public final class HttpClientUtils
{
    private HttpClientUtils() {}

    /**
     * Returns the response body when the status is one of those given and the content type matches
     * (a "; charset" suffix is allowed); otherwise an IOException with the status and the body.
     */
    public static InputStream validateResponse(HttpResponse<InputStream> response, String contentType, int... status) throws IOException
    {
        String actualType = response.headers().firstValue("Content-Type").orElse("");
        if (Arrays.stream(status).noneMatch(s -> s == response.statusCode()))
        {
            throw new IOException("Unexpected HTTP status " + response.statusCode() + " from " + response.uri() + ": " +
                    IOUtils.inputStreamAsString(response.body()));
        }
        if (contentType != null && !actualType.split(";")[0].trim().equalsIgnoreCase(contentType))
        {
            response.body().close();
            throw new IOException("Unexpected content type '" + actualType + "' from " + response.uri());
        }
        return response.body();
    }
}
