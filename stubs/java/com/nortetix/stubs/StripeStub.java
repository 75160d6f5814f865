/*
 * Stand-in for Stripe's REST API as stripe-java calls it for StripeGateway: form-encoded requests
 * with a Bearer key, answered with JSON objects of the shapes the SDK reads. Billing is not rebuilt:
 * this keeps the objects it is asked to create (charges, payment intents, refunds, customers,
 * payment methods, setup intents, accounts, transfers, products, prices, checkout sessions) under
 * ids it makes, and computes each answer from the request and that state. It declines every charge
 * (HTTP 402 card_error) until a test's own call of setApproving(true).
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.StripeStub -Dexec.args="PORT"
 * and point the SDK at it with Stripe.overrideApiBase("http://localhost:PORT").
 */
package com.nortetix.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StripeStub implements AutoCloseable
{
    /** Resource path -> id prefix and object name. */
    private static final Map<String, String[]> RESOURCES = Map.ofEntries(Map.entry("charges", new String[]{"ch", "charge"}),
            Map.entry("payment_intents", new String[]{"pi", "payment_intent"}), Map.entry("refunds", new String[]{"re", "refund"}),
            Map.entry("customers", new String[]{"cus", "customer"}), Map.entry("payment_methods", new String[]{"pm", "payment_method"}),
            Map.entry("setup_intents", new String[]{"seti", "setup_intent"}), Map.entry("accounts", new String[]{"acct", "account"}),
            Map.entry("account_links", new String[]{"al", "account_link"}), Map.entry("transfers", new String[]{"tr", "transfer"}),
            Map.entry("products", new String[]{"prod", "product"}), Map.entry("prices", new String[]{"price", "price"}),
            Map.entry("checkout/sessions", new String[]{"cs", "checkout.session"}));

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Map<String, Object>> objects = new ConcurrentHashMap<>();
    private volatile boolean approving;

    public StripeStub(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/", this::handle);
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

    private String newId(String prefix)
    {
        StringBuilder id = new StringBuilder(prefix).append('_');
        for (int i = 0; i < 24; i++)
        {
            id.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(62)));
        }
        return id.toString();
    }

    /** Thrown to answer with an error object. */
    private static class Refusal extends RuntimeException
    {
        final int status;
        final Map<String, Object> error;

        Refusal(int status, String type, String code, String message, Map<String, Object> extra)
        {
            super(message);
            this.status = status;
            this.error = new LinkedHashMap<>(Map.of("type", type, "code", code, "message", message));
            error.putAll(extra);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            Object answer;
            int status = 200;
            // Only the prefix is checked, so any text after sk_ passes as a valid key. Basic
            // authentication and restricted rk_ keys, which Stripe accepts, are refused here.
            if (!String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Bearer sk_"))
            {
                status = 401;
                answer = Map.of("error", Map.of("type", "invalid_request_error", "message", "Invalid API Key provided"));
            }
            else
            {
                String query = exchange.getRequestURI().getRawQuery();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, Object> params = parse(exchange.getRequestMethod().equals("GET") || query != null && body.isEmpty() ? query : body);
                try
                {
                    answer = respond(exchange.getRequestMethod(), exchange.getRequestURI().getPath().substring("/v1/".length()), params);
                }
                catch (Refusal refusal)
                {
                    status = refusal.status;
                    answer = Map.of("error", refusal.error);
                }
            }
            exchange.getResponseHeaders().set("Request-Id", newId("req"));
            JsonAnswer.send(exchange, status, answer);
        }
    }

    /**
     * Form parameters, nested by their brackets: card[number]=4 gives {card: {number: 4}}; expand[]
     * and indexed keys give lists. Whole numbers become numbers, true and false booleans.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String form)
    {
        Map<String, Object> params = new LinkedHashMap<>();
        if (form == null || form.isEmpty())
        {
            return params;
        }
        for (String pair : form.split("&"))
        {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String text = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            Object value = text.matches("-?\\d{1,15}") ? (Object) Long.parseLong(text) : text.equals("true") || text.equals("false") ? (Object) Boolean.parseBoolean(text) : text;
            String[] parts = key.replace("]", "").split("\\[");
            Map<String, Object> target = params;
            for (int i = 0; i < parts.length - 1; i++)
            {
                target = (Map<String, Object>) target.computeIfAbsent(parts[i], k -> new LinkedHashMap<>());
            }
            String last = parts[parts.length - 1];
            if (last.isEmpty() || last.matches("\\d+"))
            {
                // a list: its parent key holds the values in order
                Map<String, Object> parent = params;
                for (int i = 0; i < parts.length - 2; i++)
                {
                    parent = (Map<String, Object>) parent.get(parts[i]);
                }
                Object existing = parent.get(parts[parts.length - 2]);
                List<Object> list = existing instanceof List ? (List<Object>) existing : new ArrayList<>();
                list.add(value);
                parent.put(parts[parts.length - 2], list);
            }
            else
            {
                target.put(last, value);
            }
        }
        return params;
    }

    private Map<String, Object> create(String resource, Map<String, Object> params)
    {
        String[] kind = RESOURCES.get(resource);
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("id", newId(kind[0]));
        object.put("object", kind[1]);
        object.put("created", Instant.now().getEpochSecond());
        object.put("livemode", false);
        object.put("metadata", new LinkedHashMap<>());
        merge(object, params);
        // Expand is dropped rather than applied, so linked objects stay as ids. Stripe returns the
        // named fields expanded.
        object.remove("expand");
        objects.put((String) object.get("id"), object);
        return object;
    }

    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> target, Map<String, Object> changes)
    {
        changes.forEach((key, value) -> {
            if (value instanceof Map && target.get(key) instanceof Map)
            {
                merge((Map<String, Object>) target.get(key), (Map<String, Object>) value);
            }
            else
            {
                target.put(key, value);
            }
        });
    }

    private Map<String, Object> find(String id)
    {
        Map<String, Object> object = id == null ? null : objects.get(id);
        if (object == null)
        {
            throw new Refusal(404, "invalid_request_error", "resource_missing", "No such object: '" + id + "'", Map.of("param", "id"));
        }
        return object;
    }

    private static Map<String, Object> list(List<Map<String, Object>> data, String url)
    {
        // has_more is always false here. Stripe sets it when more objects exist beyond the limit.
        return Map.of("object", "list", "data", data, "has_more", false, "url", url);
    }

    private Object respond(String method, String path, Map<String, Object> params)
    {
        String resource = path.startsWith("checkout/sessions") ? "checkout/sessions" : path.split("/")[0];
        String rest = path.substring(Math.min(path.length(), resource.length() + 1));
        String[] parts = rest.isEmpty() ? new String[0] : rest.split("/");
        if (!RESOURCES.containsKey(resource))
        {
            throw new Refusal(404, "invalid_request_error", "resource_missing", "Unrecognized request URL (" + method + ": /v1/" + path + ")", Map.of());
        }
        if (parts.length == 0)
        {
            if (method.equals("GET"))
            {
                // Stripe lists newest first and pages with starting_after. Here the order is that
                // of the hash map and no cursor parameter is read.
                List<Map<String, Object>> data = objects.values().stream()
                        .filter(object -> object.get("object").equals(RESOURCES.get(resource)[1]))
                        .filter(object -> !params.containsKey("customer") || params.get("customer").equals(object.get("customer")))
                        .limit(params.containsKey("limit") ? ((Number) params.get("limit")).longValue() : 10).toList();
                return list(data, "/v1/" + resource);
            }
            return switch (resource)
            {
                case "charges" -> charge(create(resource, params), null);
                case "payment_intents" -> paymentIntent(params);
                case "refunds" -> refund(params);
                case "payment_methods" -> paymentMethod(create(resource, params));
                case "setup_intents" -> setupIntent(params);
                case "account_links" -> withUrl(create(resource, params), "/setup/");
                case "checkout/sessions" -> session(params);
                case "accounts" -> account(create(resource, params));
                default -> create(resource, params);
            };
        }
        Map<String, Object> object = find(parts[0]);
        String action = parts.length > 1 ? parts[1] : "";
        switch (action)
        {
            case "" -> {
                // Any object can be deleted here. Stripe allows DELETE only on some resources,
                // such as customers and products, and not on charges.
                if (method.equals("DELETE"))
                {
                    objects.remove(parts[0]);
                    return Map.of("id", parts[0], "object", object.get("object"), "deleted", true);
                }
                if (method.equals("POST"))
                {
                    params.remove("expand");
                    merge(object, params);
                }
                return object;
            }
            case "capture" -> {
                return capture(object, params);
            }
            case "attach" -> {
                object.put("customer", params.get("customer"));
                return object;
            }
            case "detach" -> {
                object.put("customer", null);
                return object;
            }
            case "reject" -> {
                object.put("charges_enabled", false);
                object.put("payouts_enabled", false);
                object.put("requirements", Map.of("disabled_reason", "rejected." + params.getOrDefault("reason", "other")));
                return object;
            }
            case "login_links" -> {
                return withUrl(new LinkedHashMap<>(Map.of("object", "login_link", "created", Instant.now().getEpochSecond())), "/express/" + parts[0] + "/");
            }
            default -> throw new Refusal(404, "invalid_request_error", "resource_missing", "Unrecognized request URL", Map.of());
        }
    }

    private Map<String, Object> withUrl(Map<String, Object> object, String path)
    {
        object.put("url", getUrl() + path + newId("link"));
        return object;
    }

    /**
     * The card a charge or payment method is made from: its brand, last four digits, expiry and
     * checks.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> card(Map<String, Object> source, boolean asSource)
    {
        // A card without a number falls back to a default Visa test number, where Stripe refuses a
        // raw card that has no number.
        String number = String.valueOf(source.getOrDefault("number", "4242424242424242"));
        Map<String, Object> card = new LinkedHashMap<>();
        if (asSource)
        {
            card.put("id", newId("card"));
            card.put("object", "card");
        }
        // These brand names match Stripe's legacy card objects. A PaymentMethod's card.brand is
        // lowercase in Stripe (visa, mastercard, amex), which this stub does not follow.
        card.put("brand", number.startsWith("5") ? "MasterCard" : number.startsWith("3") ? "American Express" : "Visa");
        card.put("last4", number.substring(Math.max(0, number.length() - 4)));
        card.put("exp_month", source.getOrDefault("exp_month", 12L));
        card.put("exp_year", source.getOrDefault("exp_year", 2030L));
        String zipCheck = source.containsKey("address_zip") ? "pass" : "unavailable";
        String cvcCheck = source.containsKey("cvc") ? "pass" : "unavailable";
        if (asSource)
        {
            card.put("address_zip_check", zipCheck);
            card.put("cvc_check", cvcCheck);
        }
        else
        {
            card.put("checks", Map.of("address_postal_code_check", zipCheck, "cvc_check", cvcCheck));
        }
        return card;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> charge(Map<String, Object> charge, String paymentIntent)
    {
        Object source = charge.get("source");
        if (source instanceof String id && objects.containsKey(id))
        {
            Map<String, Object> stored = objects.get(id);
            charge.put("source", new LinkedHashMap<>(Map.of("id", id, "object", "card", "last4", ((Map<String, Object>) stored.getOrDefault("card", Map.of())).getOrDefault("last4", ""))));
        }
        else if (source instanceof Map && ((Map<String, Object>) source).containsKey("number"))
        {
            charge.put("source", card((Map<String, Object>) source, true));
        }
        else if (!(source instanceof Map) && paymentIntent == null)
        {
            // A charge with only a customer, or with a token string such as tok_visa, is refused
            // here. Stripe charges the customer's default source or the token.
            throw new Refusal(400, "invalid_request_error", "parameter_missing", "Must provide source or customer.", Map.of("param", "source"));
        }
        charge.put("payment_intent", paymentIntent);
        long amount = ((Number) charge.get("amount")).longValue();
        boolean capture = !Boolean.FALSE.equals(charge.get("capture"));
        charge.remove("capture");
        // Declining depends only on the approving flag, where Stripe decides by the test card
        // used.
        if (!approving)
        {
            charge.put("status", "failed");
            charge.put("paid", false);
            charge.put("captured", false);
            charge.put("amount_captured", 0L);
            charge.put("outcome", Map.of("type", "issuer_declined", "network_status", "declined_by_network", "reason", "generic_decline"));
            throw new Refusal(402, "card_error", "card_declined", "Your card was declined.",
                    Map.of("decline_code", "generic_decline", "charge", charge.get("id")));
        }
        charge.put("status", "succeeded");
        charge.put("paid", true);
        charge.put("captured", capture);
        charge.put("amount_captured", capture ? amount : 0L);
        charge.put("amount_refunded", 0L);
        charge.put("refunded", false);
        charge.put("outcome", Map.of("type", "authorized", "network_status", "approved_by_network", "seller_message", "Payment complete."));
        return charge;
    }

    private Map<String, Object> capture(Map<String, Object> object, Map<String, Object> params)
    {
        if (object.get("object").equals("payment_intent"))
        {
            if (!"requires_capture".equals(object.get("status")))
            {
                throw new Refusal(400, "invalid_request_error", "payment_intent_unexpected_state", "This PaymentIntent could not be captured because it has a status of " + object.get("status") + ".", Map.of());
            }
            Map<String, Object> charge = find((String) object.get("latest_charge"));
            Object amount = params.getOrDefault("amount_to_capture", object.get("amount"));
            charge.put("captured", true);
            charge.put("amount_captured", amount);
            object.put("amount_received", amount);
            object.put("amount_capturable", 0L);
            object.put("status", "succeeded");
            return object;
        }
        if (Boolean.TRUE.equals(object.get("captured")) || !"succeeded".equals(object.get("status")))
        {
            throw new Refusal(400, "invalid_request_error", "charge_already_captured", "Charge " + object.get("id") + " has already been captured.", Map.of());
        }
        object.put("captured", true);
        object.put("amount_captured", params.getOrDefault("amount", object.get("amount")));
        return object;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> paymentIntent(Map<String, Object> params)
    {
        Map<String, Object> intent = create("payment_intents", params);
        Object paymentMethod = intent.get("payment_method");
        if (paymentMethod == null && intent.get("confirmation_token") != null)
        {
            // The confirmation token's contents are ignored, and a default card payment method is
            // made instead.
            paymentMethod = paymentMethod(create("payment_methods", new LinkedHashMap<>(Map.of("type", "card")))).get("id");
        }
        if (paymentMethod == null && intent.get("customer") != null)
        {
            paymentMethod = objects.values().stream().filter(object -> "payment_method".equals(object.get("object")) && intent.get("customer").equals(object.get("customer")))
                    .map(object -> object.get("id")).findFirst().orElse(null);
        }
        intent.remove("confirmation_token");
        intent.put("payment_method", paymentMethod);
        intent.put("amount_received", 0L);
        // Stripe reports requires_confirmation when a payment method is set but confirm is not.
        // Here such an intent is requires_payment_method.
        if (paymentMethod == null || !Boolean.TRUE.equals(intent.get("confirm")))
        {
            intent.put("status", "requires_payment_method");
            if (paymentMethod == null && Boolean.TRUE.equals(intent.get("confirm")))
            {
                throw new Refusal(400, "invalid_request_error", "payment_intent_unexpected_state",
                        "You cannot confirm this PaymentIntent because it's missing a payment method.", Map.of("payment_intent", intent));
            }
            return intent;
        }
        boolean manual = "manual".equals(intent.get("capture_method"));
        Map<String, Object> card = (Map<String, Object>) find((String) paymentMethod).getOrDefault("card", Map.of());
        Map<String, Object> charge = create("charges", new LinkedHashMap<>(Map.of("amount", intent.get("amount"), "currency", intent.get("currency"),
                "capture", !manual, "source", new LinkedHashMap<>(Map.of("id", paymentMethod, "object", "card", "last4", card.getOrDefault("last4", ""))))));
        intent.put("latest_charge", charge.get("id"));
        try
        {
            charge(charge, (String) intent.get("id"));
        }
        catch (Refusal refusal)
        {
            intent.put("status", "requires_payment_method");
            refusal.error.put("payment_intent", intent);
            throw refusal;
        }
        intent.put("status", manual ? "requires_capture" : "succeeded");
        intent.put("amount_capturable", manual ? intent.get("amount") : 0L);
        intent.put("amount_received", manual ? 0L : intent.get("amount"));
        return intent;
    }

    private Map<String, Object> refund(Map<String, Object> params)
    {
        // Stripe also takes a payment_intent in place of charge. Here only charge is read, and
        // without it the lookup is of the text null and fails with 404.
        Map<String, Object> charge = find(String.valueOf(params.get("charge")));
        long refundable = ((Number) charge.get("amount_captured")).longValue() - ((Number) charge.getOrDefault("amount_refunded", 0L)).longValue();
        long amount = params.containsKey("amount") ? ((Number) params.get("amount")).longValue() : refundable;
        if (amount > refundable || amount <= 0)
        {
            throw new Refusal(400, "invalid_request_error", "amount_too_large", "Refund amount ($" + amount / 100.0 + ") is greater than unrefunded amount on charge ($" + refundable / 100.0 + ")", Map.of("param", "amount"));
        }
        Map<String, Object> refund = create("refunds", params);
        refund.put("amount", amount);
        refund.put("status", "succeeded");
        charge.put("amount_refunded", ((Number) charge.getOrDefault("amount_refunded", 0L)).longValue() + amount);
        charge.put("refunded", amount == refundable);
        return refund;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> paymentMethod(Map<String, Object> method)
    {
        if ("us_bank_account".equals(method.get("type")))
        {
            Map<String, Object> account = (Map<String, Object>) method.getOrDefault("us_bank_account", new LinkedHashMap<>());
            String number = String.valueOf(account.remove("account_number"));
            account.put("last4", number.substring(Math.max(0, number.length() - 4)));
            account.putIfAbsent("bank_name", "STRIPE TEST BANK");
            method.put("us_bank_account", account);
        }
        else
        {
            method.put("type", "card");
            method.put("card", card((Map<String, Object>) method.getOrDefault("card", Map.of()), false));
        }
        Map<String, Object> billing = (Map<String, Object>) method.computeIfAbsent("billing_details", k -> new LinkedHashMap<>());
        billing.computeIfAbsent("address", k -> new LinkedHashMap<>());
        method.putIfAbsent("customer", null);
        return method;
    }

    private Map<String, Object> setupIntent(Map<String, Object> params)
    {
        Map<String, Object> intent = create("setup_intents", params);
        if (intent.get("payment_method") == null)
        {
            Map<String, Object> method = paymentMethod(create("payment_methods", new LinkedHashMap<>(Map.of("type", "card"))));
            method.put("customer", intent.get("customer"));
            intent.put("payment_method", method.get("id"));
        }
        intent.remove("confirmation_token");
        intent.put("status", Boolean.TRUE.equals(intent.get("confirm")) ? "succeeded" : "requires_confirmation");
        return intent;
    }

    private Map<String, Object> session(Map<String, Object> params)
    {
        Map<String, Object> session = withUrl(create("checkout/sessions", params), "/checkout/");
        session.put("status", "open");
        session.put("payment_status", "unpaid");
        return session;
    }

    private Map<String, Object> account(Map<String, Object> account)
    {
        account.putIfAbsent("type", "custom");
        account.put("charges_enabled", false);
        account.put("payouts_enabled", false);
        account.put("details_submitted", false);
        return account;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        StripeStub stub = new StripeStub(Integer.parseInt(args[0]));
        System.out.println("Stripe stand-in listening on " + stub.getUrl());
    }
}
