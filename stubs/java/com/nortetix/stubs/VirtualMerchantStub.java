/*
 * Stand-in for Elavon's Converge (VirtualMerchant) XML API: a form post whose xmldata field holds a
 * <txn> of ssl_* fields, answered with a <txn> of result fields, as VirtualMerchantGateway sends
 * them. The processor's billing is not rebuilt: this keeps transactions (amounts and states), card
 * tokens and installment plans under ids it makes, and computes each answer from the request and
 * that state. It declines every charge (ssl_result 1, DECLINED) until a test's own call of
 * setApproving(true); setCardLimit makes charges with ssl_partial_auth_indicator partially approved.
 * Wrong credentials are answered with errorCode 4025.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.VirtualMerchantStub -Dexec.args="PORT ACCOUNT USER PIN"
 */
package com.nortetix.stubs;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VirtualMerchantStub implements AutoCloseable
{
    private final HttpServer server;
    private final String accountId;
    private final String userId;
    private final String pin;
    private final Random random = new Random();
    private final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> installments = new ConcurrentHashMap<>();
    private volatile boolean approving;
    private volatile BigDecimal cardLimit;

    public VirtualMerchantStub(int port, String accountId, String userId, String pin) throws IOException
    {
        this.accountId = accountId;
        this.userId = userId;
        this.pin = pin;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/processxml.do", this::handle);
        server.start();
    }

    public String getUrl()
    {
        // Plain HTTP on localhost, while Converge itself is reached over HTTPS on its own host, so
        // the gateway under test must be given this URL.
        return "http://localhost:" + server.getAddress().getPort() + "/processxml.do";
    }

    public void setApproving(boolean approving)
    {
        this.approving = approving;
    }

    /**
     * The most a card pays; a charge above it that allows partial approval gets this much.
     */
    public void setCardLimit(BigDecimal cardLimit)
    {
        this.cardLimit = cardLimit;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> request = new LinkedHashMap<>();
            String answer;
            try
            {
                String xml = URLDecoder.decode(form.substring(form.indexOf("xmldata=") + "xmldata=".length()), StandardCharsets.UTF_8);
                NodeList fields = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                        .getDocumentElement().getChildNodes();
                for (int i = 0; i < fields.getLength(); i++)
                {
                    if (fields.item(i).getNodeType() == Node.ELEMENT_NODE)
                    {
                        request.put(((Element) fields.item(i)).getTagName(), fields.item(i).getTextContent());
                    }
                }
                answer = xml(respond(request));
            }
            catch (Exception e)
            {
                // Any failure in parsing or in respond, such as a missing or non-numeric
                // ssl_amount, comes back as error 6042 here, whereas Converge reports bad fields
                // with their own error codes.
                answer = xml(error("6042", "Invalid Request Format", "XML syntax in the request is invalid: " + e.getMessage()));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private static Map<String, String> error(String code, String name, String message)
    {
        return new LinkedHashMap<>(Map.of("errorCode", code, "errorName", name, "errorMessage", message));
    }

    private static Map<String, String> result(boolean approved, String message)
    {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("ssl_result", approved ? "0" : "1");
        answer.put("ssl_result_message", message);
        return answer;
    }

    private Map<String, String> respond(Map<String, String> request)
    {
        if (!accountId.equals(request.get("ssl_account_id")) || !userId.equals(request.get("ssl_user_id")) || !pin.equals(request.get("ssl_pin")))
        {
            return error("4025", "Invalid Credentials", "The credentials supplied in the authorization request are invalid.");
        }
        String type = String.valueOf(request.get("ssl_transaction_type"));
        Map<String, String> original = transactions.get(String.valueOf(request.get("ssl_txn_id")));
        switch (type)
        {
            case "ccsale", "ccauthonly", "ecspurchase":
                return charge(type, request);
            case "cccomplete", "ccupdatetip", "ccvoid", "ecsvoid", "ccreturn":
                if (original == null || !"0".equals(original.get("ssl_result")) || "voided".equals(original.get("state")))
                {
                    return error("5040", "Invalid Transaction ID", "The transaction ID is invalid for this transaction type.");
                }
                return followUp(type, request, original);
            case "cccredit", "ccavsonly":
                // Credits and AVS-only checks are approved even while approving is false, unlike
                // Converge, where the processor can decline them.
                Map<String, String> answer = transaction(type, request, result(true, "APPROVAL"));
                if (type.equals("ccavsonly"))
                {
                    // The AVS result only tells whether both address and zip were sent; Converge
                    // returns the issuer's comparison of them with the card's billing address.
                    answer.put("ssl_avs_response", request.get("ssl_avs_address") != null && request.get("ssl_avs_zip") != null ? "Y" : "N");
                }
                return answer;
            case "ccgettoken", "ccupdatetoken", "ccdeletetoken":
                return token(type, request);
            case "ccaddinstall", "ccupdateinstall", "ccdeleteinstall":
                return installment(type, request);
            default:
                return error("5000", "Invalid Transaction Type", "The transaction type " + type + " is not supported.");
        }
    }

    private Map<String, String> transaction(String type, Map<String, String> request, Map<String, String> answer)
    {
        answer.put("ssl_txn_id", UUID.randomUUID().toString().toUpperCase());
        answer.put("ssl_transaction_type", type);
        if (request.containsKey("ssl_amount"))
        {
            answer.put("ssl_amount", new BigDecimal(request.get("ssl_amount")).toPlainString());
        }
        Map<String, String> stored = new LinkedHashMap<>(answer);
        stored.put("state", type.equals("ccauthonly") ? "authorized" : "captured");
        transactions.put(answer.get("ssl_txn_id"), stored);
        return answer;
    }

    private Map<String, String> charge(String type, Map<String, String> request)
    {
        if (request.containsKey("ssl_token") && !tokens.containsKey(request.get("ssl_token")))
        {
            return error("5085", "Invalid Token", "The token supplied is not valid.");
        }
        BigDecimal amount = new BigDecimal(request.get("ssl_amount"));
        if (!approving)
        {
            return transaction(type, request, result(false, "DECLINED"));
        }
        Map<String, String> answer;
        if (cardLimit != null && amount.compareTo(cardLimit) > 0 && "1".equals(request.get("ssl_partial_auth_indicator")))
        {
            answer = transaction(type, request, result(true, "PARTIAL APPROVAL"));
            answer.put("ssl_amount", cardLimit.toPlainString());
            answer.put("ssl_requested_amount", amount.toPlainString());
            answer.put("ssl_balance_due", amount.subtract(cardLimit).toPlainString());
            transactions.get(answer.get("ssl_txn_id")).put("ssl_amount", cardLimit.toPlainString());
        }
        else
        {
            answer = transaction(type, request, result(true, "APPROVAL"));
        }
        // A random six-digit code, where Converge returns the authorization code issued for the
        // card.
        answer.put("ssl_approval_code", String.format("%06d", random.nextInt(1_000_000)));
        // Y whenever a zip is sent, whatever its value, and U otherwise; Converge passes on the
        // issuer's match result instead.
        answer.put("ssl_avs_response", request.get("ssl_avs_zip") != null ? "Y" : "U");
        // M for any CVV2 value sent and P otherwise, whereas Converge reports whether the code
        // actually matches the card.
        answer.put("ssl_cvv2_response", request.get("ssl_cvv2cvc2") != null ? "M" : "P");
        return answer;
    }

    private Map<String, String> followUp(String type, Map<String, String> request, Map<String, String> original)
    {
        Map<String, String> answer = result(true, "APPROVAL");
        answer.put("ssl_txn_id", original.get("ssl_txn_id"));
        BigDecimal amount = new BigDecimal(original.get("ssl_amount"));
        switch (type)
        {
            case "cccomplete" -> {
                if (!"authorized".equals(original.get("state")))
                {
                    return error("5040", "Invalid Transaction ID", "Only an authorization can be completed.");
                }
                original.put("state", "captured");
                amount = request.containsKey("ssl_amount") ? new BigDecimal(request.get("ssl_amount")) : amount;
            }
            case "ccupdatetip" -> {
                BigDecimal tip = new BigDecimal(request.get("ssl_tip_amount"));
                answer.put("ssl_tip_amount", tip.toPlainString());
                amount = amount.add(tip);
            }
            case "ccreturn" -> {
                if (!"captured".equals(original.get("state")))
                {
                    return error("5040", "Invalid Transaction ID", "Only a sale can be returned.");
                }
                answer = transaction(type, request, result(true, "APPROVAL"));
                amount = request.containsKey("ssl_amount") ? new BigDecimal(request.get("ssl_amount")) : amount;
            }
            default -> original.put("state", "voided");
        }
        original.put("ssl_amount", amount.toPlainString());
        answer.put("ssl_amount", amount.toPlainString());
        return answer;
    }

    private Map<String, String> token(String type, Map<String, String> request)
    {
        String token = type.equals("ccgettoken") ? String.format("%016d", Math.abs(random.nextLong()) % 10_000_000_000_000_000L) : request.get("ssl_token");
        Map<String, String> answer;
        if (!type.equals("ccgettoken") && !tokens.containsKey(token))
        {
            answer = result(false, "Token not found");
            answer.put("ssl_token_response", "FAILURE");
            return answer;
        }
        if (type.equals("ccdeletetoken"))
        {
            tokens.remove(token);
        }
        else
        {
            tokens.computeIfAbsent(token, t -> new LinkedHashMap<>()).putAll(request);
        }
        answer = result(true, "SUCCESS");
        answer.put("ssl_token", token);
        answer.put("ssl_token_response", "SUCCESS");
        return answer;
    }

    private Map<String, String> installment(String type, Map<String, String> request)
    {
        String id = type.equals("ccaddinstall") ? String.valueOf(100000 + installments.size()) : request.get("ssl_installment_id");
        if (!type.equals("ccaddinstall") && !installments.containsKey(id))
        {
            return error("5800", "Invalid Installment ID", "The installment ID " + id + " is not valid.");
        }
        if (type.equals("ccdeleteinstall"))
        {
            installments.remove(id);
        }
        else
        {
            installments.put(id, request);
        }
        Map<String, String> answer = result(true, "SUCCESS");
        answer.put("ssl_installment_id", id);
        answer.put("ssl_billing_cycle", String.valueOf(request.getOrDefault("ssl_billing_cycle", "")));
        return answer;
    }

    private static String xml(Map<String, String> fields)
    {
        StringBuilder xml = new StringBuilder("<txn>");
        fields.forEach((name, value) -> xml.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;")).append("</").append(name).append('>'));
        return xml.append("</txn>").toString();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        VirtualMerchantStub stub = new VirtualMerchantStub(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("VirtualMerchant stand-in listening on " + stub.getUrl());
    }
}
