/*
 * Stand-in for SecurePay's XML API: payment messages (RequestType Payment: payments, card-present
 * and antifraud payments, direct debits and credits, preauthorisations and completions, reversals,
 * refunds) and periodic messages (RequestType Periodic: payors and schedules added, edited, deleted
 * and triggered), as SecurePayXMLGateway and the SecurePay Java API send them, on one address. The
 * processor's billing is not rebuilt: this keeps transactions and payors under ids it makes and
 * computes each answer from the message and that state. It declines every charge (approved No,
 * response 05) until a test's own call of setApproving(true).
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.SecurePayStub -Dexec.args="PORT MERCHANT PASSWORD"
 * and set the gateway's endpoint URL to http://localhost:PORT/xmlapi
 */
package com.nortetix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurePayStub implements AutoCloseable
{
    private final HttpServer server;
    private final String merchantId;
    private final String password;
    private final AtomicLong ids = new AtomicLong(600000);
    private final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> payors = new ConcurrentHashMap<>();
    private volatile boolean approving;

    public SecurePayStub(int port, String merchantId, String password) throws IOException
    {
        this.merchantId = merchantId;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/xmlapi", this::handle);
        server.start();
    }

    public String getUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/xmlapi";
    }

    public void setApproving(boolean approving)
    {
        this.approving = approving;
    }

    /**
     * A payor's fields as last stored (cardNumber, accountNumber, paymentInterval, ...); null when
     * there is none.
     */
    public Map<String, String> getPayor(String clientId)
    {
        return payors.get(clientId);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try (exchange; InputStream in = exchange.getRequestBody())
        {
            String answer;
            try
            {
                Element message = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                String requestType = text(message, "RequestType");
                // Only messageID is echoed in MessageInfo, though SecurePay's answers also carry
                // messageTimestamp and apiVersion. The request's messageTimestamp, timeoutValue
                // and apiVersion are not checked here.
                String head = "<MessageInfo><messageID>" + text(message, "messageID") + "</messageID></MessageInfo><RequestType>" + requestType + "</RequestType>";
                if (!merchantId.equals(text(message, "merchantID")) || !password.equals(text(message, "password")))
                {
                    answer = head + status("504", "Invalid merchant ID");
                }
                else if ("Payment".equals(requestType))
                {
                    Map<String, String> txn = fields((Element) message.getElementsByTagName("Txn").item(0));
                    answer = head + status("000", "Normal") + "<Payment><TxnList count=\"1\"><Txn ID=\"1\">" + xml(payment(txn)) + "</Txn></TxnList></Payment>";
                }
                else if ("Periodic".equals(requestType))
                {
                    Map<String, String> item = fields((Element) message.getElementsByTagName("PeriodicItem").item(0));
                    answer = head + status("0", "Normal") + "<Periodic><PeriodicList count=\"1\"><PeriodicItem ID=\"1\">" + xml(periodic(item))
                            + "</PeriodicItem></PeriodicList></Periodic>";
                }
                else
                {
                    answer = head + status("505", "Invalid request type");
                }
            }
            catch (Exception e)
            {
                answer = status("576", "Invalid XML: " + e.getMessage());
            }
            byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SecurePayMessage>" + answer + "</SecurePayMessage>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private static String text(Element parent, String name)
    {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * Every leaf element below the item, by name; a section's presence is kept as its name mapped
     * to "present".
     */
    private static Map<String, String> fields(Element item)
    {
        Map<String, String> fields = new LinkedHashMap<>();
        NodeList all = item.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++)
        {
            Element element = (Element) all.item(i);
            boolean leaf = true;
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
            {
                leaf &= child.getNodeType() != Node.ELEMENT_NODE;
            }
            fields.put(element.getTagName(), leaf ? element.getTextContent() : "present");
        }
        return fields;
    }

    private static String status(String code, String description)
    {
        return "<Status><statusCode>" + code + "</statusCode><statusDescription>" + description + "</statusDescription></Status>";
    }

    private static String xml(Map<String, String> fields)
    {
        StringBuilder xml = new StringBuilder();
        fields.forEach((name, value) -> xml.append('<').append(name).append('>').append(value).append("</").append(name).append('>'));
        return xml.toString();
    }

    private static Map<String, String> result(boolean approved, String code, String text)
    {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("approved", approved ? "Yes" : "No");
        answer.put("responseCode", code);
        answer.put("responseText", text);
        return answer;
    }

    private Map<String, String> payment(Map<String, String> txn)
    {
        int type = Integer.parseInt(txn.get("txnType"));
        Map<String, String> answer;
        Map<String, String> original = transactions.get(String.valueOf(txn.get(type == 11 ? "preauthID" : "txnID")));
        long amount = Long.parseLong(txn.getOrDefault("amount", "0"));
        switch (type)
        {
            case 0, 10, 15, 19, 21 -> {
                boolean card = txn.containsKey("cardNumber") || (type == 19 && txn.containsKey("track2Data"));
                if (type == 15 ? !txn.containsKey("accountNumber") : !card)
                {
                    answer = result(false, "101", "Invalid payment details");
                }
                else
                {
                    // The outcome depends only on the approving flag, never on the card number,
                    // expiry or amount.
                    answer = approving ? result(true, "00", "Approved") : result(false, "05", "Do Not Honour");
                }
                if (type == 21)
                {
                    answer.put("antiFraudResponseCode", txn.containsKey("BuyerInfo") ? "000" : "951");
                    answer.put("antiFraudResponseText", txn.containsKey("BuyerInfo") ? "Antifraud check passed" : "No buyer details");
                }
            }
            case 11, 6 -> {
                boolean usable = original != null && "Yes".equals(original.get("approved")) && !"reversed".equals(original.get("state"))
                        && (type == 6 || ("preauth".equals(original.get("state")) && amount <= Long.parseLong(original.get("amount"))));
                answer = usable ? result(true, "00", "Approved") : result(false, "175", "Invalid Transaction");
                if (usable)
                {
                    original.put("state", type == 6 ? "reversed" : "completed");
                }
            }
            case 4, 17 -> {
                boolean cardMatches = type == 17 ? txn.containsKey("accountNumber")
                        : !txn.containsKey("DirectEntryInfo") && (!txn.containsKey("cardNumber") || original == null || txn.get("cardNumber").equals(original.get("cardNumber")));
                boolean refundable = original != null && "Yes".equals(original.get("approved")) && !"reversed".equals(original.get("state"))
                        && !"preauth".equals(original.get("state")) && amount <= Long.parseLong(original.get("amount"));
                answer = !cardMatches ? result(false, "101", "Invalid refund details") : refundable ? result(true, "00", "Approved") : result(false, "175", "Invalid Transaction");
            }
            default -> answer = result(false, "102", "Invalid transaction type " + type);
        }
        answer.put("txnType", String.valueOf(type));
        answer.put("amount", String.valueOf(amount));
        answer.put("txnID", String.valueOf(ids.incrementAndGet()));
        Map<String, String> stored = new LinkedHashMap<>(answer);
        stored.put("state", type == 10 ? "preauth" : "settled");
        stored.put("cardNumber", original != null && type != 0 ? original.get("cardNumber") : txn.get("cardNumber"));
        transactions.put(answer.get("txnID"), stored);
        return answer;
    }

    private Map<String, String> periodic(Map<String, String> item)
    {
        String clientId = item.get("clientID");
        String action = String.valueOf(item.get("actionType"));
        Map<String, String> payor = clientId == null ? null : payors.get(clientId);
        Map<String, String> answer;
        if (clientId == null || clientId.isEmpty())
        {
            answer = result(false, "345", "Invalid Client ID");
        }
        else if (action.equals("add") && payor != null)
        {
            answer = result(false, "346", "Duplicate Client ID Found");
        }
        else if (!action.equals("add") && payor == null)
        {
            answer = result(false, "347", "Invalid Client ID");
        }
        else if ((action.equals("add") || action.equals("edit")) && !item.containsKey("cardNumber") && !item.containsKey("accountNumber"))
        {
            answer = result(false, "309", "Invalid payment details");
        }
        else if ("3".equals(item.get("periodicType")) && !String.valueOf(item.get("paymentInterval")).matches("[1-6]"))
        {
            answer = result(false, "310", "Invalid Payment Interval");
        }
        else
        {
            switch (action)
            {
                case "add", "edit" -> {
                    payors.put(clientId, item);
                    answer = result(true, "00", "Successful");
                }
                case "delete" -> {
                    payors.remove(clientId);
                    answer = result(true, "00", "Successful");
                }
                case "trigger" -> {
                    answer = approving ? result(true, "00", "Approved") : result(false, "05", "Do Not Honour");
                    answer.put("txnID", String.valueOf(ids.incrementAndGet()));
                    answer.put("amount", item.get("amount"));
                }
                default -> answer = result(false, "302", "Invalid action type " + action);
            }
        }
        answer.put("successful", answer.remove("approved").equals("Yes") ? "yes" : "no");
        answer.put("actionType", action);
        answer.put("clientID", String.valueOf(clientId));
        return answer;
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        SecurePayStub stub = new SecurePayStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SecurePay stand-in listening on " + stub.getUrl());
    }
}
