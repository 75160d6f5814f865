/*
 * Talks to the FileMaker Server Admin API over HTTP with JSON bodies. The first send exchanges the
 * user and password for a bearer token, which every later request carries; close deletes that
 * token and clears it, so a later send signs in again. Requests go through one lazily built
 * HttpClient, which is rebuilt after the certificate setting changes. Each answer is parsed, and a
 * failing status or message code becomes an IOException.
 */
package com.nortetix.fmapi;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.jetbrains.annotations.Nullable;

/**
 * A client of the FileMaker Server Admin API (v2). It signs in with the user and password for a
 * token on its first request, and signs out when closed.
 */
public class AdminClient implements AutoCloseable
{
    private static final String API = "/fmi/admin/api/v2";
    /**
     * Package-visible and reused for every call; it writes request bodies and reads every answer.
     */
    static final ObjectMapper json = new ObjectMapper();

    private final String user;
    private final String password;
    private final String baseUrl;
    private boolean sslValidation = true;
    private HttpClient httpClient;
    /**
     * Null until the first send signs in, and again after close.
     */
    private String token;

    public AdminClient(String user, String password, String baseUrl)
    {
        this.user = user;
        this.password = password;
        // Trailing slashes are cut so paths join with one slash; a base ending in "//" loses both.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    /**
     * With false, the server's certificate is accepted whoever signed it, for a server with a
     * self-signed certificate.
     */
    public void setSslValidation(boolean sslValidation)
    {
        this.sslValidation = sslValidation;
        // Dropping the built client makes the next request build one with the new setting.
        this.httpClient = null;
    }

    private HttpClient httpClient() throws IOException
    {
        if (httpClient == null)
        {
            HttpClient.Builder builder = HttpClient.newBuilder();
            if (!sslValidation)
            {
                try
                {
                    SSLContext context = SSLContext.getInstance("TLS");
                    // Null key managers and random source leave those to the platform defaults.
                    context.init(null, new X509ExtendedTrustManager[]{new TrustingManager()}, null);
                    builder.sslContext(context);
                }
                catch (GeneralSecurityException e)
                {
                    // Wrapped so callers handle every failure here as an IOException.
                    throw new IOException(e);
                }
            }
            httpClient = builder.build();
        }
        return httpClient;
    }

    /**
     * Sends a request to the API path (after /fmi/admin/api/v2) and returns the "response" object
     * of the answer; an answer whose messages are not OK is thrown.
     */
    JsonNode send(String method, String path, @Nullable Map<String, Object> body) throws IOException, InterruptedException
    {
        if (token == null)
        {
            // Sign-in uses HTTP Basic auth with user:password Base64-encoded, posting an empty
            // JSON object; the token is read from the answer's response member.
            String basic = Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
            token = exchange(HttpRequest.newBuilder(URI.create(baseUrl + API + "/user/auth")).header("Authorization", "Basic " + basic)
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{}")))
                    .path("token").asText();
        }
        // A null body sends no body; otherwise the map is written as JSON by the shared mapper.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + API + path)).header("Authorization", "Bearer " + token)
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(json.writeValueAsBytes(body)));
        return exchange(request);
    }

    private JsonNode exchange(HttpRequest.Builder request) throws IOException, InterruptedException
    {
        HttpResponse<String> response = httpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonNode answer;
        try
        {
            // An answer that is not JSON is reported with its HTTP status and raw body.
            answer = json.readTree(response.body());
        }
        catch (IOException e)
        {
            throw new IOException("FileMaker Server answered HTTP " + response.statusCode() + ": " + response.body(), e);
        }
        JsonNode message = answer.path("messages").path(0);
        // Only the first message is checked; a missing message or code counts as "0", so HTTP 200
        // with no messages passes, while any other status fails.
        if (response.statusCode() != 200 || !"0".equals(message.path("code").asText("0")))
        {
            throw new IOException("FileMaker Server refused the request (HTTP " + response.statusCode() + ", code "
                    + message.path("code").asText() + "): " + message.path("text").asText());
        }
        // path never returns null: an answer without a response member gives a missing node.
        return answer.path("response");
    }

    /**
     * Signs out, when signed in.
     */
    @Override
    public void close() throws IOException, InterruptedException
    {
        if (token != null)
        {
            String signedIn = token;
            // Cleared before the request, so a failed sign-out is not retried and the next send
            // signs in anew.
            token = null;
            exchange(HttpRequest.newBuilder(URI.create(baseUrl + API + "/user/auth/" + signedIn)).header("Authorization", "Bearer " + signedIn).DELETE());
        }
    }

    /**
     * Trusts every certificate, and so checks no host name either.
     */
    private static class TrustingManager extends X509ExtendedTrustManager
    {
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

        public void checkClientTrusted(X509Certificate[] chain, String authType) {}

        public void checkServerTrusted(X509Certificate[] chain, String authType) {}

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
