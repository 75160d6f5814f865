package com.nortetix.aws;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.exception.AccessDeniedException;
import com.nortetix.core.AppSettings;
import com.nortetix.io.IOUtils;
import org.jetbrains.annotations.Nullable;

/**
 * A request to an AWS service, signed with Signature Version 4. Requests go to the hosts that
 * getEndpointUrl names, unless the setting aws.endpoint gives a base URL to send all of them to.
 *
 * @param <T> the request's own type, returned by its setters
 */
public abstract class AwsRequest<T extends AwsRequest<T>>
{
    public static ObjectMapper objectMapper = new ObjectMapper();

    private static final HttpClient httpClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private final Signer signer;
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    private final Map<String, Object> jsonParams = new LinkedHashMap<>();

    /**
     * @param signer the credentials and region; null for the default ones (see Signer.defaultSigner)
     */
    protected AwsRequest(@Nullable Signer signer)
    {
        this.signer = signer == null ? Signer.defaultSigner() : signer;
    }

    public Region getRegion()
    {
        return signer.getRegion();
    }

    @SuppressWarnings("unchecked")
    public T setQueryParam(String name, String value)
    {
        queryParams.put(name, value);
        return (T) this;
    }

    protected void clearQueryParams()
    {
        queryParams.clear();
    }

    @SuppressWarnings("unchecked")
    public T setJsonParam(String name, Object value)
    {
        jsonParams.put(name, value);
        return (T) this;
    }

    public abstract Object call() throws IOException;

    protected abstract URL getEndpointUrl() throws MalformedURLException;

    /**
     * Sends the request; an answer other than success is thrown.
     */
    public AwsResult sendAndValidate() throws IOException
    {
        return _send(null);
    }

    /**
     * Sends the request, asking for the page after nextToken where the service pages its answers.
     */
    protected abstract AwsResult _send(@Nullable String nextToken) throws IOException;

    /**
     * The uri, sent to the base URL of the setting aws.endpoint instead of its own host when that is set.
     */
    static URI endpointFor(URI uri)
    {
        String endpoint = AppSettings.get("aws.endpoint", null);
        if (endpoint == null)
        {
            return uri;
        }
        return URI.create(endpoint.replaceAll("/+$", "") + uri.getRawPath() + (uri.getRawQuery() == null ? "" : '?' + uri.getRawQuery()));
    }

    /**
     * Sends a signed request with the query parameters, and as its body the given one or else the
     * JSON parameters. Success is a 2xx answer; a refusal of the credentials is thrown as
     * AccessDeniedException, any other failure as IOException.
     */
    protected AwsResult defaultSend(URL url, int timeoutMs, String service, String method, ResponseStyle requestStyle, ResponseStyle responseStyle,
                                    @Nullable Map<String, String> headers, @Nullable byte[] body) throws IOException
    {
        Map<String, String> requestHeaders = new HashMap<>(headers == null ? Map.of() : headers);
        if (body == null && !jsonParams.isEmpty())
        {
            body = objectMapper.writeValueAsBytes(jsonParams);
            requestHeaders.put("content-type", requestStyle.contentType);
        }
        byte[] payload = body == null ? new byte[0] : body;
        String query = queryParams.entrySet().stream()
                .map(e -> encode(e.getKey()) + '=' + encode(e.getValue()))
                .collect(Collectors.joining("&"));
        URI uri;
        try
        {
            URI base = url.toURI();
            String rawQuery = base.getRawQuery() == null ? query : query.isEmpty() ? base.getRawQuery() : base.getRawQuery() + '&' + query;
            uri = endpointFor(new URI(base.getScheme() + "://" + base.getRawAuthority() + base.getRawPath() + (rawQuery.isEmpty() ? "" : '?' + rawQuery)));
        }
        catch (URISyntaxException e)
        {
            throw new MalformedURLException(e.getMessage());
        }

        HttpRequest.Builder request = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(timeoutMs))
                .method(method, body == null && !"PUT".equals(method) && !"POST".equals(method)
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(payload))
                .header("Accept", responseStyle.contentType);
        signer.sign(method, uri, service, requestHeaders, Signer.sha256Hex(payload)).forEach(request::header);

        HttpResponse<InputStream> response;
        try
        {
            response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while sending to " + uri);
        }
        if (response.statusCode() / 100 == 2)
        {
            return new AwsResult(response.headers(), response.body());
        }
        String error = "HEAD".equals(method) ? "" : IOUtils.inputStreamAsString(response.body());
        String errorType = response.headers().firstValue("x-amzn-ErrorType").orElse("");
        if (response.statusCode() == 403 && (error + errorType).matches("(?s).*(AccessDenied|InvalidAccessKeyId|SignatureDoesNotMatch|UnrecognizedClient|InvalidSignature).*"))
        {
            throw new AccessDeniedException(signer.getAccessKey(), error.isEmpty() ? errorType : error);
        }
        throw new IOException(method + ' ' + uri + " failed with HTTP " + response.statusCode() + ": " + error);
    }

    private static String encode(String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
