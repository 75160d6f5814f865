/*
 * Stand-in for CX's direct-post payment API, as CXTerminal calls it: form-encoded posts with a
 * security_key, answered with key=value pairs (response 1 approved, 2 declined, 3 error). The
 * processor's billing is not rebuilt: this keeps transactions (amounts and states) and customer
 * vault records under ids it makes and computes each answer from the request and that state. It
 * declines every charge until a test's own call of setApproving(true).
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.CXStub -Dexec.args="PORT SECURITY_KEY"
 * and set the setting cx.url to http://localhost:PORT/api/transact.php
 */
package com.nortetix.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CXStub implements AutoCloseable
{
    private final HttpServer server;
    private final String securityKey;
    private final Random random = new Random();
    private final AtomicLong ids = new AtomicLong(5_000_000_000L);
    private final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> vault = new ConcurrentHashMap<>();
    private volatile boolean approving;

    public CXStub(int port, String securityKey) throws IOException
    {
        this.securityKey = securityKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/transact.php", this::handle);
        server.start();
    }

    public String getUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/api/transact.php";
    }

    public void setApproving(boolean approving)
    {
        this.approving = approving;
    }

    /**
     * The vault record of an id, as last stored; null when there is none.
     */
    public Map<String, String> getVaultRecord(String vaultId)
    {
        return vault.get(vaultId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            Map<String, String> request = new LinkedHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                {
                    request.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
            byte[] body = respond(request).entrySet().stream()
                    .map(e -> e.getKey() + '=' + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static Map<String, String> answer(int response, String text)
    {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("response", String.valueOf(response));
        answer.put("responsetext", text);
        answer.put("response_code", response == 1 ? "100" : response == 2 ? "200" : "300");
        return answer;
    }

    private Map<String, String> respond(Map<String, String> request)
    {
        if (!securityKey.equals(request.get("security_key")))
        {
            return answer(3, "Authentication Failed");
        }
        String vaultAction = request.get("customer_vault");
        if (vaultAction != null)
        {
            return vault(vaultAction, request);
        }
        String type = String.valueOf(request.get("type"));
        switch (type)
        {
            case "sale", "auth" -> {
                if (request.containsKey("customer_vault_id") && !vault.containsKey(request.get("customer_vault_id")))
                {
                    return answer(3, "Invalid Customer Vault Id REFID:" + request.get("customer_vault_id"));
                }
                Map<String, String> answer = approving ? answer(1, "SUCCESS") : answer(2, "DECLINE");
                answer.put("transactionid", String.valueOf(ids.incrementAndGet()));
                answer.put("authcode", approving ? String.format("%06d", random.nextInt(1_000_000)) : "");
                answer.put("avsresponse", request.containsKey("zip") ? "Z" : "N");
                answer.put("cvvresponse", request.containsKey("cvv") ? "M" : "");
                answer.put("type", type);
                Map<String, String> stored = new LinkedHashMap<>(answer);
                stored.put("amount", request.get("amount"));
                stored.put("state", !approving ? "declined" : type.equals("auth") ? "pending" : "complete");
                transactions.put(answer.get("transactionid"), stored);
                return answer;
            }
            case "capture", "void", "refund" -> {
                Map<String, String> original = transactions.get(String.valueOf(request.get("transactionid")));
                String required = type.equals("capture") ? "pending" : type.equals("refund") ? "complete" : null;
                if (original == null || "declined".equals(original.get("state")) || "canceled".equals(original.get("state"))
                        || (required != null && !required.equals(original.get("state"))))
                {
                    return answer(3, "Transaction not found or not in a state for " + type + " REFID:" + request.get("transactionid"));
                }
                if (request.containsKey("amount") && new BigDecimal(request.get("amount")).compareTo(new BigDecimal(original.get("amount"))) > 0)
                {
                    return answer(3, "The specified amount exceeds the transaction amount");
                }
                original.put("state", type.equals("void") ? "canceled" : "complete");
                Map<String, String> answer = answer(1, "SUCCESS");
                answer.put("transactionid", type.equals("refund") ? String.valueOf(ids.incrementAndGet()) : original.get("transactionid"));
                answer.put("type", type);
                return answer;
            }
            default -> {
                return answer(3, "Invalid Transaction Type REFID:" + type);
            }
        }
    }

    private Map<String, String> vault(String action, Map<String, String> request)
    {
        String vaultId = action.equals("add_customer") ? String.valueOf(ids.incrementAndGet()) : request.get("customer_vault_id");
        if (!action.equals("add_customer") && !vault.containsKey(vaultId))
        {
            return answer(3, "Invalid Customer Vault Id REFID:" + vaultId);
        }
        switch (action)
        {
            case "add_customer", "update_customer" -> vault.put(vaultId, new LinkedHashMap<>(request));
            case "delete_customer" -> vault.remove(vaultId);
            default -> {
                return answer(3, "Invalid Customer Vault Action " + action);
            }
        }
        Map<String, String> answer = answer(1, "Customer " + action.replace("_customer", "") + " succeeded");
        answer.put("customer_vault_id", vaultId);
        return answer;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        CXStub stub = new CXStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("CX stand-in listening on " + stub.getUrl());
    }
}
