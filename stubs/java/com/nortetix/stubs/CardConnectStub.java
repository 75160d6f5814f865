/*
 * Stand-in for CardConnect's CardPointe Gateway REST API (JSON) and its terminal listing, the calls
 * that CardConnectGateway makes. The processor's billing is not rebuilt: this keeps transactions
 * (amounts and states), profiles with their accounts and tokens under ids it makes, and computes
 * each answer from the request and that state. It declines every authorization (respstat "C")
 * until a test's own call of setApproving(true).
 *   PUT|POST cardconnect/rest/auth, PUT capture, POST void, POST refund, GET inquire/{retref}/{merchid},
 *   POST profile, GET|DELETE profile/{profileid}[/{acctid}]/{merchid}, POST api/v2/listTerminals
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.CardConnectStub -Dexec.args="PORT"
 * and set the gateway's endpoint URL to http://localhost:PORT/
 */
package com.nortetix.stubs;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CardConnectStub implements AutoCloseable
{
    private static final ObjectMapper json = new ObjectMapper();

    private final HttpServer server;
    private final List<String> terminals;
    private final Random random = new Random();
    private final AtomicLong ids = new AtomicLong(100000000000L);
    private final Map<String, Map<String, Object>> transactions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> profiles = new ConcurrentHashMap<>();
    private volatile boolean approving;

    public CardConnectStub(int port, List<String> terminals) throws IOException
    {
        this.terminals = terminals;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void setApproving(boolean approving)
    {
        this.approving = approving;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            String path = exchange.getRequestURI().getPath().substring(1);
            String method = exchange.getRequestMethod();
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            JsonNode body = bytes.length == 0 ? json.createObjectNode() : json.readTree(bytes);
            // Any Authorization value passes here, even a wrong one; the CardPointe Gateway checks
            // the Basic credentials for the merchant and answers 401 when they do not match.
            if (exchange.getRequestHeaders().getFirst("Authorization") == null)
            {
                JsonAnswer.send(exchange, 401, Map.of("resptext", "Unauthorized"));
                return;
            }
            String[] parts = path.split("/");
            Object answer;
            if (path.equals("cardconnect/rest/auth"))
            {
                answer = authorize(body);
            }
            else if (path.equals("cardconnect/rest/capture"))
            {
                answer = changeState(body, "Authorized", "Captured");
            }
            else if (path.equals("cardconnect/rest/void"))
            {
                answer = changeState(body, null, "Voided");
            }
            else if (path.equals("cardconnect/rest/refund"))
            {
                answer = refund(body);
            }
            else if (path.startsWith("cardconnect/rest/inquire/"))
            {
                // Only the retref is looked up and the merchid in the path is ignored, so a
                // transaction is found whatever merchant is asked for; the gateway looks it up
                // under the merchant named.
                Map<String, Object> transaction = transactions.get(parts[3]);
                answer = transaction == null ? refused("Txn not found", "29") : transaction;
            }
            else if (path.equals("cardconnect/rest/profile") && method.equals("POST"))
            {
                answer = saveProfile(body);
            }
            else if (path.startsWith("cardconnect/rest/profile/"))
            {
                answer = profile(method, parts[3], parts.length == 6 ? parts[4] : null);
            }
            else if (path.equals("api/v2/listTerminals"))
            {
                // Every request gets the same list fixed at start, whatever merchant it names,
                // where the real terminal listing gives the terminals of the merchant in the
                // request.
                answer = Map.of("terminals", terminals);
            }
            else
            {
                JsonAnswer.send(exchange, 404, Map.of("resptext", "Unknown request"));
                return;
            }
            JsonAnswer.send(exchange, 200, answer);
        }
    }

    private String newId()
    {
        return String.valueOf(ids.incrementAndGet());
    }

    private static Map<String, Object> refused(String text, String code)
    {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("respstat", "C");
        answer.put("resptext", text);
        answer.put("respcode", code);
        return answer;
    }

    private Map<String, Object> authorize(JsonNode body)
    {
        Map<String, Object> transaction = new LinkedHashMap<>();
        String token;
        if (body.has("profile"))
        {
            String[] profile = body.get("profile").asText().split("/");
            Map<String, Object> account = profiles.getOrDefault(profile[0], Map.of()).get(profile.length > 1 ? profile[1] : "1");
            if (account == null)
            {
                return refused("Profile not found", "96");
            }
            token = (String) account.get("token");
            transaction.put("profileid", profile[0]);
            transaction.put("acctid", account.get("acctid"));
        }
        else
        {
            token = tokenFor(body.path("account").asText());
        }
        transaction.put("merchid", body.path("merchid").asText());
        transaction.put("retref", newId());
        // The amount is kept and echoed as sent, so 100 stays 100; CardPointe reads an amount
        // without a decimal point in minor units, 100 as 1.00, and answers with the decimal form.
        transaction.put("amount", new BigDecimal(body.path("amount").asText("0")).toPlainString());
        transaction.put("token", token);
        transaction.put("account", token);
        if (!approving)
        {
            transaction.putAll(refused("Do not honor", "05"));
            transaction.put("setlstat", "Declined");
        }
        else
        {
            transaction.put("respstat", "A");
            transaction.put("resptext", "Approval");
            transaction.put("respcode", "00");
            transaction.put("authcode", String.format("%06d", random.nextInt(1_000_000)));
            transaction.put("avsresp", body.has("postal") ? "Y" : "U");
            transaction.put("cvvresp", body.has("cvv2") ? "M" : "P");
            boolean capture = "Y".equals(body.path("capture").asText());
            transaction.put("setlstat", capture ? "Queued for Capture" : "Authorized");
            transaction.put("state", capture ? "Captured" : "Authorized");
        }
        transactions.put((String) transaction.get("retref"), transaction);
        return transaction;
    }

    private String tokenFor(String account)
    {
        String lastFour = account.length() > 4 ? account.substring(account.length() - 4) : account;
        return "9" + String.format("%011d", Math.abs(random.nextLong()) % 100_000_000_000L) + lastFour;
    }

    private Map<String, Object> changeState(JsonNode body, String requiredState, String newState)
    {
        Map<String, Object> transaction = transactions.get(body.path("retref").asText());
        if (transaction == null || !"A".equals(transaction.get("respstat")) || "Voided".equals(transaction.get("state"))
                || (requiredState != null && !requiredState.equals(transaction.get("state"))))
        {
            return refused("Txn not found", "29");
        }
        transaction.put("state", newState);
        transaction.put("setlstat", newState.equals("Voided") ? "Voided" : "Queued for Capture");
        if (body.has("amount"))
        {
            transaction.put("amount", new BigDecimal(body.get("amount").asText()).toPlainString());
        }
        Map<String, Object> answer = new LinkedHashMap<>(transaction);
        answer.put("resptext", "Approval");
        return answer;
    }

    private Map<String, Object> refund(JsonNode body)
    {
        Map<String, Object> original = transactions.get(body.path("retref").asText());
        // A refund is allowed right after capture here; the gateway refunds only a settled
        // transaction and refuses one still queued for capture, which has to be voided instead.
        if (original == null || !"Captured".equals(original.get("state")))
        {
            return refused("Txn not settled", "29");
        }
        Map<String, Object> refund = new LinkedHashMap<>();
        refund.put("merchid", body.path("merchid").asText());
        refund.put("retref", newId());
        refund.put("amount", body.has("amount") ? new BigDecimal(body.get("amount").asText()).toPlainString() : original.get("amount"));
        refund.put("respstat", "A");
        refund.put("resptext", "Approval");
        refund.put("respcode", "00");
        refund.put("state", "Refunded");
        transactions.put((String) refund.get("retref"), refund);
        return refund;
    }

    private Map<String, Object> saveProfile(JsonNode body)
    {
        String[] profile = body.path("profile").asText("").split("/");
        boolean update = "Y".equals(body.path("profileupdate").asText());
        String profileId = profile[0].isEmpty() ? newId() : profile[0];
        Map<String, Map<String, Object>> accounts = profiles.computeIfAbsent(profileId, id -> new LinkedHashMap<>());
        String acctid = update && profile.length > 1 ? profile[1] : String.valueOf(accounts.keySet().stream().mapToInt(Integer::parseInt).max().orElse(0) + 1);
        Map<String, Object> account = accounts.computeIfAbsent(acctid, id -> new LinkedHashMap<>());
        account.put("profileid", profileId);
        account.put("acctid", acctid);
        if (body.has("account"))
        {
            account.put("token", tokenFor(body.get("account").asText()));
        }
        account.put("accttype", body.has("bankaba") ? "ECHK" : "VISA");
        for (String field : List.of("expiry", "name", "address", "city", "region", "country", "postal", "bankaba"))
        {
            if (body.has(field))
            {
                account.put(field, body.get(field).asText());
            }
        }
        account.put("defaultacct", acctid.equals("1") ? "Y" : "N");
        Map<String, Object> answer = new LinkedHashMap<>(account);
        answer.put("respstat", "A");
        answer.put("resptext", "Profile Saved");
        answer.put("respcode", "09");
        return answer;
    }

    private Object profile(String method, String profileId, String acctid)
    {
        Map<String, Map<String, Object>> accounts = profiles.get(profileId);
        if (accounts == null || (acctid != null && !acctid.isEmpty() && !accounts.containsKey(acctid)))
        {
            return refused("Profile not found", "96");
        }
        boolean oneAccount = acctid != null && !acctid.isEmpty();
        if (method.equals("DELETE"))
        {
            if (oneAccount)
            {
                accounts.remove(acctid);
            }
            else
            {
                profiles.remove(profileId);
            }
            Map<String, Object> answer = new LinkedHashMap<>(refused("Profile Deleted", "08"));
            answer.put("respstat", "A");
            answer.put("profileid", profileId);
            return answer;
        }
        return new ArrayList<>(oneAccount ? List.of(accounts.get(acctid)) : accounts.values());
    }


    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        CardConnectStub stub = new CardConnectStub(Integer.parseInt(args[0]), List.of("T1000", "T2000"));
        System.out.println("CardConnect stand-in listening on " + stub.getUrl());
    }
}
