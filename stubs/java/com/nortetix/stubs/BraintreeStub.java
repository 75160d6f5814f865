/*
 * Stand-in for Braintree's gateway API as its Java SDK calls it (XML over HTTP, Basic auth with the
 * public and private key, under /merchants/{id}/): client tokens, customers, payment methods made
 * from nonces, and transactions with submit for settlement, void and refund. The processor's billing
 * is not rebuilt: this keeps customers, payment methods and transactions under ids it makes and
 * computes each answer from the request and that state; a payment method comes from a test nonce
 * ("fake-valid-nonce", "fake-valid-visa-nonce", "fake-valid-mastercard-nonce"). It declines every
 * sale (HTTP 422, processor_declined) until a test's own call of setApproving(true). Transactions
 * submitted for settlement settle at once.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.BraintreeStub -Dexec.args="PORT MERCHANT_ID PUBLIC_KEY PRIVATE_KEY"
 * and set the setting braintree.url to http://localhost:PORT
 */
package com.nortetix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BraintreeStub implements AutoCloseable
{
    private static final Map<String, String[]> NONCES = Map.of("fake-valid-nonce", new String[]{"411111", "1111", "Visa"},
            "fake-valid-visa-nonce", new String[]{"411111", "1111", "Visa"}, "fake-valid-mastercard-nonce", new String[]{"555555", "4444", "MasterCard"});

    private final HttpServer server;
    private final String merchantId;
    private final String authorization;
    private final Random random = new Random();
    private final Map<String, Map<String, String>> customers = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> paymentMethods = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    private volatile boolean approving;

    public BraintreeStub(int port, String merchantId, String publicKey, String privateKey) throws IOException
    {
        this.merchantId = merchantId;
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((publicKey + ':' + privateKey).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/merchants/", this::handle);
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

    private String newId(int length)
    {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++)
        {
            id.append("abcdefghijkmnpqrstvwxyz23456789".charAt(random.nextInt(31)));
        }
        return id.toString();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")) || path.length < 4 || !path[2].equals(merchantId))
            {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Map<String, String> request = new LinkedHashMap<>();
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            {
                in = new GZIPInputStream(in);
            }
            byte[] body = in.readAllBytes();
            if (body.length > 0)
            {
                try
                {
                    flatten(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(body)).getDocumentElement(), "", request);
                }
                catch (Exception e)
                {
                    throw new IOException(e);
                }
            }
            String[] answer = respond(exchange.getRequestMethod(), path, request);
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0)
            {
                exchange.getResponseBody().write(bytes);
            }
        }
    }

    /**
     * Each leaf element by its path below the root, in the API's dashed form whether sent dashed
     * or camel-case, e.g. "billing-address/first-name".
     */
    private static void flatten(Element element, String prefix, Map<String, String> fields)
    {
        boolean leaf = true;
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                leaf = false;
                String name = ((Element) child).getTagName().replaceAll("([a-z0-9])([A-Z])", "$1-$2").toLowerCase();
                flatten((Element) child, prefix + name + '/', fields);
            }
        }
        if (leaf && !prefix.isEmpty())
        {
            fields.put(prefix.substring(0, prefix.length() - 1), element.getTextContent());
        }
    }

    private String[] respond(String method, String[] path, Map<String, String> request)
    {
        String resource = path[3];
        String id = path.length > 4 ? path[path.length > 5 && path[4].equals("any") ? 5 : 4] : null;
        switch (resource)
        {
            case "client_token" -> {
                String token = Base64.getEncoder().encodeToString(("{\"version\":2,\"authorizationFingerprint\":\"" + newId(40)
                        + "\",\"merchantId\":\"" + merchantId + "\",\"merchantAccountId\":\"" + request.getOrDefault("merchant-account-id", "") + "\"}")
                        .getBytes(StandardCharsets.UTF_8));
                return ok("<client-token><value>" + token + "</value></client-token>");
            }
            case "customers" -> {
                if (method.equals("POST"))
                {
                    Map<String, String> customer = new LinkedHashMap<>();
                    customer.put("id", newId(9));
                    customers.put(customer.get("id"), customer);
                    return ok(customerXml(save(customer, request)));
                }
                Map<String, String> customer = customers.get(id);
                if (customer == null)
                {
                    return new String[]{"404", ""};
                }
                if (method.equals("DELETE"))
                {
                    customers.remove(id);
                    paymentMethods.values().removeIf(card -> id.equals(card.get("customer-id")));
                    return new String[]{"200", ""};
                }
                return ok(customerXml(save(customer, request)));
            }
            case "payment_methods" -> {
                return paymentMethod(method, id, request);
            }
            case "transactions" -> {
                return transaction(method, id, path.length > 5 ? path[5] : null, request);
            }
            default -> {
                return new String[]{"404", ""};
            }
        }
    }

    private static String[] ok(String xml)
    {
        return new String[]{"200", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml};
    }

    private static String[] error(String message, String target)
    {
        // The errors array and params are always empty here. Braintree fills the errors of a
        // validation failure with one entry per problem, naming the attribute and an error code,
        // so client code that reads those codes finds none from this stub.
        return new String[]{"422", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><api-error-response><errors><errors type=\"array\"/></errors>"
                + "<params/><message>" + message + "</message>" + target + "</api-error-response>"};
    }

    private static Map<String, String> save(Map<String, String> record, Map<String, String> request)
    {
        request.forEach((name, value) -> {
            if (!value.isEmpty())
            {
                record.put(name, value);
            }
        });
        return record;
    }

    private static String element(String name, String value)
    {
        return value == null ? "" : '<' + name + '>' + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + '>';
    }

    private String customerXml(Map<String, String> customer)
    {
        StringBuilder cards = new StringBuilder();
        paymentMethods.values().stream().filter(card -> customer.get("id").equals(card.get("customer-id"))).forEach(card -> cards.append(cardXml(card)));
        // created-at is the time of each response rather than of the customer's creation, so it
        // changes between reads; Braintree returns the stored creation time.
        return "<customer>" + element("id", customer.get("id")) + element("first-name", customer.get("first-name")) + element("last-name", customer.get("last-name"))
                + element("company", customer.get("company")) + element("email", customer.get("email")) + element("phone", customer.get("phone"))
                + "<created-at type=\"datetime\">" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "</created-at>"
                + "<credit-cards type=\"array\">" + cards + "</credit-cards><addresses type=\"array\"/></customer>";
    }

    private static String cardXml(Map<String, String> card)
    {
        // Every card is reported with default true, even when a customer holds several; Braintree
        // marks only one payment method per customer as the default.
        return "<credit-card>" + element("token", card.get("token")) + element("customer-id", card.get("customer-id")) + element("bin", card.get("bin"))
                + element("last-4", card.get("last-4")) + element("card-type", card.get("card-type")) + element("cardholder-name", card.get("cardholder-name"))
                + element("expiration-month", card.get("expiration-month")) + element("expiration-year", card.get("expiration-year"))
                + "<default type=\"boolean\">true</default><billing-address>" + element("first-name", card.get("billing-address/first-name"))
                + element("last-name", card.get("billing-address/last-name")) + element("street-address", card.get("billing-address/street-address"))
                + element("postal-code", card.get("billing-address/postal-code")) + "</billing-address></credit-card>";
    }

    private String[] paymentMethod(String method, String token, Map<String, String> request)
    {
        if (method.equals("POST"))
        {
            String[] nonce = NONCES.get(request.get("payment-method-nonce"));
            if (nonce == null || !customers.containsKey(String.valueOf(request.get("customer-id"))))
            {
                return error(nonce == null ? "Unknown or expired payment_method_nonce." : "Customer ID is invalid.", "");
            }
            Map<String, String> card = new LinkedHashMap<>(Map.of("token", newId(6), "bin", nonce[0], "last-4", nonce[1], "card-type", nonce[2],
                    "expiration-month", "12", "expiration-year", "2030"));
            paymentMethods.put(card.get("token"), update(card, request));
            return ok(cardXml(card));
        }
        Map<String, String> card = paymentMethods.get(token);
        if (card == null)
        {
            return new String[]{"404", ""};
        }
        if (method.equals("DELETE"))
        {
            paymentMethods.remove(token);
            return new String[]{"200", ""};
        }
        return ok(cardXml(update(card, request)));
    }

    private static Map<String, String> update(Map<String, String> card, Map<String, String> request)
    {
        save(card, request);
        String expiry = request.get("expiration-date");
        if (expiry != null && expiry.matches("\\d{2}/\\d{2}"))
        {
            card.put("expiration-month", expiry.substring(0, 2));
            card.put("expiration-year", "20" + expiry.substring(3));
        }
        return card;
    }

    private String[] transaction(String method, String id, String action, Map<String, String> request)
    {
        if (method.equals("POST") && id == null)
        {
            Map<String, String> card = paymentMethods.get(String.valueOf(request.get("payment-method-token")));
            if (card == null)
            {
                return error("Payment method token is invalid.", "");
            }
            Map<String, String> transaction = new LinkedHashMap<>();
            transaction.put("id", newId(8));
            // Every new transaction becomes a sale whatever type the request names; Braintree also
            // takes credit as a transaction type, which this stub does not tell apart.
            transaction.put("type", "sale");
            transaction.put("amount", new BigDecimal(request.get("amount")).setScale(2).toPlainString());
            transaction.put("merchant-account-id", request.get("merchant-account-id"));
            transaction.put("token", card.get("token"));
            transaction.put("customer-id", card.get("customer-id"));
            transaction.put("avs-street-address-response-code", card.containsKey("billing-address/street-address") ? "M" : "I");
            transaction.put("cvv-response-code", request.containsKey("credit-card/cvv") ? "M" : "I");
            transactions.put(transaction.get("id"), transaction);
            if (!approving)
            {
                transaction.put("status", "processor_declined");
                transaction.put("processor-response-code", "2000");
                transaction.put("processor-response-text", "Do Not Honor");
                return error("Do Not Honor", transactionXml(transaction));
            }
            transaction.put("processor-authorization-code", String.format("%06d", random.nextInt(1_000_000)));
            transaction.put("processor-response-code", "1000");
            transaction.put("processor-response-text", "Approved");
            boolean settle = "true".equals(request.get("options/submit-for-settlement"));
            transaction.put("status", settle ? "submitted_for_settlement" : "authorized");
            return settled(transaction);
        }
        Map<String, String> transaction = transactions.get(id);
        if (transaction == null)
        {
            return new String[]{"404", ""};
        }
        switch (String.valueOf(action))
        {
            case "submit_for_settlement" -> {
                if (!transaction.get("status").equals("authorized"))
                {
                    return error("Cannot submit for settlement unless status is authorized.", "");
                }
                transaction.put("status", "submitted_for_settlement");
                return settled(transaction);
            }
            case "void" -> {
                if (!transaction.get("status").equals("authorized") && !transaction.get("status").equals("submitted_for_settlement"))
                {
                    return error("Transaction can only be voided if status is authorized, submitted_for_settlement, or - for PayPal - settlement_pending.", "");
                }
                transaction.put("status", "voided");
                return ok(transactionXml(transaction));
            }
            case "refund" -> {
                if (!transaction.get("status").equals("settled") || !transaction.get("type").equals("sale"))
                {
                    return error("Cannot refund transaction unless it is settled.", "");
                }
                // The refund copies the full amount of the sale and ignores any amount in the
                // request, where Braintree accepts a smaller amount for a partial refund. The sale
                // also stays settled, so the same sale can be refunded again for its full amount,
                // while Braintree refuses refunds beyond the amount not yet refunded.
                Map<String, String> refund = new LinkedHashMap<>(transaction);
                refund.put("id", newId(8));
                refund.put("type", "credit");
                refund.put("status", "submitted_for_settlement");
                refund.remove("processor-authorization-code");
                transactions.put(refund.get("id"), refund);
                return settled(refund);
            }
            default -> {
                return ok(transactionXml(transaction));
            }
        }
    }

    /**
     * The answer as it stands; a transaction submitted for settlement then settles.
     */
    private String[] settled(Map<String, String> transaction)
    {
        String[] answer = ok(transactionXml(transaction));
        if (transaction.get("status").equals("submitted_for_settlement"))
        {
            transaction.put("status", "settled");
        }
        return answer;
    }

    private static String transactionXml(Map<String, String> transaction)
    {
        StringBuilder xml = new StringBuilder("<transaction>");
        for (String field : new String[]{"id", "status", "type", "merchant-account-id", "processor-authorization-code", "processor-response-code",
                "processor-response-text", "avs-street-address-response-code", "cvv-response-code"})
        {
            xml.append(element(field, transaction.get(field)));
        }
        // The currency is fixed to USD and the status history is always an empty array, and
        // created-at is again the time of the response. Braintree reports the merchant account's
        // currency, one history entry per status change and the time the transaction was created.
        return xml.append("<amount type=\"decimal\">").append(transaction.get("amount")).append("</amount><currency-iso-code>USD</currency-iso-code>")
                .append("<created-at type=\"datetime\">").append(Instant.now().truncatedTo(ChronoUnit.SECONDS)).append("</created-at>")
                .append("<credit-card>").append(element("token", transaction.get("token"))).append("</credit-card>")
                .append("<customer>").append(element("id", transaction.get("customer-id"))).append("</customer>")
                .append("<billing/><shipping/><status-history type=\"array\"/><disbursement-details/></transaction>").toString();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        BraintreeStub stub = new BraintreeStub(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Braintree stand-in listening on " + stub.getUrl());
    }
}
