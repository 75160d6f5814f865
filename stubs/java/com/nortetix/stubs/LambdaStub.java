/*
 * Stand-in for AWS Lambda's function version API, for tests and tries on this machine (no package
 * serves it). It keeps the published versions of each function in memory:
 *   POST /2015-03-31/functions/{name}/versions  publishes the next version (201, its configuration)
 *   GET  /2015-03-31/functions/{name}/versions  lists them, a page at a time, with Marker/NextMarker
 * A request without an AWS Signature Version 4 Authorization header is refused with 403.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.LambdaStub -Dexec.args="PORT [PAGE_SIZE]"
 */
package com.nortetix.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class LambdaStub implements AutoCloseable
{
    private static final Pattern VERSIONS = Pattern.compile("/2015-03-31/functions/([^/]+)/versions");
    private static final ObjectMapper json = new ObjectMapper();

    private final HttpServer server;
    private final int pageSize;
    private final Map<String, List<Map<String, Object>>> versionsByFunction = new ConcurrentHashMap<>();

    public LambdaStub(int port, int pageSize) throws IOException
    {
        this.pageSize = pageSize;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            Matcher matcher = VERSIONS.matcher(exchange.getRequestURI().getPath());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            // Only the header's prefix is looked at here; AWS also verifies the signature itself
            // and refuses a request whose signature is wrong.
            if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 Credential="))
            {
                JsonAnswer.send(exchange, 403, Map.of("message", "Missing Authentication Token"));
            }
            else if (!matcher.matches())
            {
                JsonAnswer.send(exchange, 404, Map.of("message", "No such resource"));
            }
            else if ("POST".equals(exchange.getRequestMethod()))
            {
                byte[] body = exchange.getRequestBody().readAllBytes();
                @SuppressWarnings("unchecked")
                Map<String, Object> request = body.length == 0 ? Map.of() : json.readValue(body, Map.class);
                JsonAnswer.send(exchange, 201, publish(matcher.group(1), request));
            }
            else if ("GET".equals(exchange.getRequestMethod()))
            {
                JsonAnswer.send(exchange, 200, page(matcher.group(1), exchange.getRequestURI().getQuery()));
            }
            else
            {
                JsonAnswer.send(exchange, 405, Map.of("message", "Method not allowed"));
            }
        }
    }

    private Map<String, Object> publish(String functionName, Map<String, Object> request)
    {
        // Any function name gets a version list here. Lambda answers 404 for a function that does
        // not exist. It also publishes no new version when code and configuration are unchanged
        // since the last one.
        List<Map<String, Object>> versions = versionsByFunction.computeIfAbsent(functionName, name -> new ArrayList<>());
        synchronized (versions)
        {
            String version = String.valueOf(versions.size() + 1);
            SimpleDateFormat timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
            Map<String, Object> configuration = new LinkedHashMap<>();
            configuration.put("FunctionName", functionName);
            configuration.put("FunctionArn", "arn:aws:lambda:us-east-1:000000000000:function:" + functionName + ':' + version);
            configuration.put("Version", version);
            configuration.put("Description", request.getOrDefault("Description", ""));
            configuration.put("CodeSha256", request.getOrDefault("CodeSha256", ""));
            configuration.put("RevisionId", UUID.randomUUID().toString());
            configuration.put("LastModified", timestamp.format(new Date()));
            configuration.put("State", "Active");
            configuration.put("StateReasonCode", "Idle");
            configuration.put("PackageType", "Zip");
            versions.add(configuration);
            return configuration;
        }
    }

    private Map<String, Object> page(String functionName, String query)
    {
        List<Map<String, Object>> versions = versionsByFunction.getOrDefault(functionName, List.of());
        int start = 0;
        if (query != null)
        {
            for (String parameter : query.split("&"))
            {
                if (parameter.startsWith("Marker="))
                {
                    start = Integer.parseInt(parameter.substring("Marker=".length()));
                }
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        synchronized (versions)
        {
            // Lambda's list also holds $LATEST and honours MaxItems. Here only published versions
            // come back, pageSize at a time, and the marker is a plain list index.
            int end = Math.min(versions.size(), start + pageSize);
            answer.put("Versions", new ArrayList<>(versions.subList(start, end)));
            answer.put("NextMarker", end < versions.size() ? String.valueOf(end) : null);
        }
        return answer;
    }


    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        LambdaStub stub = new LambdaStub(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 50);
        System.out.println("Lambda stand-in listening on http://localhost:" + stub.getPort());
    }
}
