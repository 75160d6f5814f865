/*
 * Stand-in for Celero's JSON payment API, the calls that CeleroGateway makes: transactions
 * (/api/transaction, then /{id}/capture, /void, /refund), the customer vault (/api/vault/...) and the
 * terminal list (/api/terminals), with the API key as the raw Authorization header. The processor's
 * billing is not rebuilt: this keeps transactions, vault customers with their cards and addresses
 * under ids it makes, and computes each answer from the request and that state. It declines every
 * charge (response_code 200) until a test's own call of setApproving(true).
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.CeleroStub -Dexec.args="PORT API_KEY"
 * and set the gateway's endpoint URL to http://localhost:PORT
 */
package com.nortetix.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CeleroStub implements AutoCloseable
{
    private static final ObjectMapper json = new ObjectMapper();

    private final HttpServer server;
    private final String apiKey;
    private final Random random = new Random();
    private final Map<String, Map<String, Object>> transactions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> customers = new ConcurrentHashMap<>();
    private volatile boolean approving;

    public CeleroStub(int port, String apiKey) throws IOException
    {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String getUrl()
    {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void setApproving(boolean approving)
    {
        this.approving = approving;
    }

    private String newId()
    {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++)
        {
            id.append("abcdefghijklmnopqrstuv0123456789".charAt(random.nextInt(32)));
        }
        return id.toString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                JsonAnswer.send(exchange, 401, Map.of("status", "failed", "msg", "unauthorized"));
                return;
            }
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            JsonNode body = bytes.length == 0 ? json.createObjectNode() : json.readTree(bytes);
            String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
            String method = exchange.getRequestMethod();
            Object data;
            if (path[0].equals("terminals"))
            {
                // Whatever the key, one fixed terminal is listed; Celero lists the terminals set
                // up on the account that the key belongs to.
                data = List.of(Map.of("id", "tm1", "serial_number", "SN-1001", "status", "active", "description", "Front desk", "manufacturer", "dejavoo"));
            }
            else if (path[0].equals("transaction"))
            {
                data = path.length == 1 ? charge(body) : followUp(path[1], path[2], body);
            }
            else if (path[0].equals("vault") && path.length >= 2 && path[1].equals("customer"))
            {
                data = path.length == 2 ? saveCustomer(newId(), body) : vault(method, path, body);
            }
            else if (path[0].equals("vault") && path.length == 2)
            {
                data = method.equals("DELETE") ? customers.remove(path[1]) == null ? null : Map.of() : customers.get(path[1]);
            }
            else
            {
                data = null;
            }
            if (data == null)
            {
                JsonAnswer.send(exchange, 404, Map.of("status", "failed", "msg", "not found"));
                return;
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("status", "success");
            answer.put("msg", "success");
            answer.put("data", data);
            JsonAnswer.send(exchange, 200, answer);
        }
    }

    private Map<String, Object> charge(JsonNode body)
    {
        JsonNode stored = body.path("payment_method").path("customer");
        if (!stored.isMissingNode())
        {
            Map<String, Object> customer = customers.get(stored.path("id").asText());
            if (customer == null || cards(customer).stream().noneMatch(card -> card.get("id").equals(stored.path("payment_method_id").asText())))
            {
                return null;
            }
        }
        Map<String, Object> transaction = new LinkedHashMap<>();
        transaction.put("id", newId());
        transaction.put("type", body.path("type").asText());
        transaction.put("amount", body.path("amount").decimalValue());
        transaction.put("order_id", body.path("order_id").asText(""));
        // A credit is approved here even while approving is off, whatever its amount or card; the
        // real processor can decline a credit as it can any other transaction.
        boolean approved = approving || body.path("type").asText().equals("credit");
        transaction.put("response", approved ? "approved" : "declined");
        transaction.put("response_code", approved ? 100 : 200);
        transaction.put("status", !approved ? "declined" : body.path("type").asText().equals("authorize") ? "authorized" : "pending_settlement");
        if (!stored.isMissingNode())
        {
            transaction.put("customer_id", stored.path("id").asText());
        }
        Map<String, Object> card = new LinkedHashMap<>();
        card.put("avs_response_code", body.path("billing_address").path("postal_code").isMissingNode() ? "0" : "Y");
        card.put("cvv_response_code", body.path("payment_method").path("card").has("cvc") ? "M" : "P");
        card.put("processor_response_code", approved ? "00" : "05");
        card.put("auth_code", approved ? String.format("%06d", random.nextInt(1_000_000)) : "");
        transaction.put("response_body", Map.of("card", card));
        transactions.put((String) transaction.get("id"), transaction);
        return transaction;
    }

    private Map<String, Object> followUp(String id, String action, JsonNode body)
    {
        Map<String, Object> transaction = transactions.get(id);
        String required = switch (action)
        {
            case "capture" -> "authorized";
            case "refund" -> "pending_settlement";
            default -> null;
        };
        if (transaction == null || "declined".equals(transaction.get("status")) || "voided".equals(transaction.get("status"))
                || (required != null && !required.equals(transaction.get("status"))))
        {
            Map<String, Object> refused = new LinkedHashMap<>();
            refused.put("id", id);
            refused.put("response_code", 300);
            refused.put("status", "transaction can not be " + action + "d");
            return refused;
        }
        transaction.put("status", action.equals("void") ? "voided" : action.equals("refund") ? "refunded" : "pending_settlement");
        if (body.has("amount"))
        {
            transaction.put("amount", body.get("amount").decimalValue());
        }
        return transaction;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> cards(Map<String, Object> customer)
    {
        return (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) customer.get("data"))
                .get("customer")).get("payments")).get("cards");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> addresses(Map<String, Object> customer)
    {
        return (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) customer.get("data")).get("customer")).get("addresses");
    }

    private Map<String, Object> saveCustomer(String id, JsonNode body)
    {
        Map<String, Object> customer = customers.computeIfAbsent(id, newCustomer -> {
            Map<String, Object> created = new LinkedHashMap<>();
            created.put("id", newCustomer);
            Map<String, Object> payments = new LinkedHashMap<>(Map.of("cards", new ArrayList<>()));
            created.put("data", Map.of("customer", new LinkedHashMap<>(Map.of("payments", payments, "addresses", new ArrayList<>()))));
            return created;
        });
        customer.put("description", body.path("description").asText(""));
        customer.put("customer_reference", body.path("id").asText(""));
        return customer;
    }

    private Object vault(String method, String[] path, JsonNode body)
    {
        Map<String, Object> customer = customers.get(path[2]);
        if (customer == null)
        {
            return null;
        }
        if (path.length == 3)
        {
            return saveCustomer(path[2], body);
        }
        List<Map<String, Object>> entries = path[3].equals("address") ? addresses(customer) : cards(customer);
        if (path.length == 5)
        {
            boolean found = entries.removeIf(entry -> entry.get("id").equals(path[4]));
            if (!found)
            {
                return null;
            }
            if (method.equals("DELETE"))
            {
                return customer;
            }
        }
        Map<String, Object> entry = json.convertValue(body, Map.class);
        entry.put("id", path.length == 5 ? path[4] : newId());
        if (entry.containsKey("number"))
        {
            String number = String.valueOf(entry.remove("number"));
            entry.put("masked_number", "******" + number.substring(Math.max(0, number.length() - 4)));
        }
        entries.add(entry);
        return customer;
    }


    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        CeleroStub stub = new CeleroStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("Celero stand-in listening on " + stub.getUrl());
    }
}
