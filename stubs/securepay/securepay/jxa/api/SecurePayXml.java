/*
 * Part of a small replacement for SecurePay's Java API (securepay.jxa.api, securepay.bpp.periodic.api),
 * which no package registry serves: only the members that SecurePayGateway calls, written from its
 * calls. It builds SecurePay's XML payment and periodic messages from what was set, posts them to
 * the server URL it was given and reads the reply into its getters.
 */
package securepay.jxa.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes and sends SecurePay XML messages, and reads their answers.
 */
public final class SecurePayXml
{
    private SecurePayXml() {}

    /**
     * The message envelope around the given request body (a Payment or Periodic element).
     */
    private static String message(String apiVersion, String merchantId, String password, String requestType, String body)
    {
        SimpleDateFormat timestamp = new SimpleDateFormat("yyyyddMMHHmmssSSS'000+000'");
        timestamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, String> messageInfo = new LinkedHashMap<>();
        messageInfo.put("messageID", UUID.randomUUID().toString().replace("-", "").substring(0, 30));
        messageInfo.put("messageTimestamp", timestamp.format(new Date()));
        messageInfo.put("timeoutValue", "60");
        messageInfo.put("apiVersion", apiVersion);
        Map<String, String> merchantInfo = new LinkedHashMap<>();
        merchantInfo.put("merchantID", merchantId);
        merchantInfo.put("password", password);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SecurePayMessage>" + element("MessageInfo", messageInfo)
                + element("MerchantInfo", merchantInfo) + "<RequestType>" + requestType + "</RequestType>" + body + "</SecurePayMessage>";
    }

    /**
     * An element holding one child element for each field that has a value; empty when none has.
     */
    public static String element(String name, Map<String, String> fields)
    {
        StringBuilder xml = new StringBuilder();
        fields.forEach((field, value) -> {
            if (value != null)
            {
                xml.append('<').append(field).append('>').append(escape(value)).append("</").append(field).append('>');
            }
        });
        return xml.length() == 0 ? "" : '<' + name + '>' + xml + "</" + name + '>';
    }

    private static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Posts the message and returns the answer's document element.
     */
    private static Element send(String serverUrl, String message) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(message.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream())
        {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return document.getDocumentElement();
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Could not read the answer of " + serverUrl, e);
        }
    }

    /**
     * A server's answer: its status, and the document when there was one.
     */
    public record Answer(int statusCode, String statusDesc, Element document) {}

    /**
     * Sends a message around the body and reads the answer's status; a server that could not be
     * reached or read gives status -1.
     */
    public static Answer process(String serverUrl, String apiVersion, String merchantId, String password, String requestType, String body)
    {
        try
        {
            Element answer = send(serverUrl, message(apiVersion, merchantId, password, requestType, body));
            return new Answer(Integer.parseInt(text(answer, "statusCode")), text(answer, "statusDescription"), answer);
        }
        catch (IOException | RuntimeException e)
        {
            return new Answer(-1, "Could not reach " + serverUrl + ": " + e.getMessage(), null);
        }
    }

    /**
     * A payment or periodic message: a list of items, sent together, each reading its part of the answer.
     */
    public abstract static class Message<T extends Item>
    {
        protected final List<T> items = new ArrayList<>();
        private final String apiVersion;
        private final String requestType;
        private final String listName;
        private final String itemName;
        private String serverUrl;
        private String merchantId;
        private int statusCode = -1;
        private String statusDesc;

        protected Message(String apiVersion, String requestType, String listName, String itemName)
        {
            this.apiVersion = apiVersion;
            this.requestType = requestType;
            this.listName = listName;
            this.itemName = itemName;
        }

        public void setServerURL(String serverUrl) { this.serverUrl = serverUrl; }

        public void setMerchantId(String merchantId) { this.merchantId = merchantId; }

        /**
         * Sends the message; true when the server took it (status 0), after which each item holds its
         * answer.
         */
        public boolean process(String password)
        {
            StringBuilder body = new StringBuilder("<" + requestType + "><" + listName + " count=\"" + items.size() + "\">");
            for (int i = 0; i < items.size(); i++)
            {
                body.append(items.get(i).toXml(i + 1));
            }
            body.append("</" + listName + "></" + requestType + ">");
            Answer answer = SecurePayXml.process(serverUrl, apiVersion, merchantId, password, requestType, body.toString());
            statusCode = answer.statusCode();
            statusDesc = answer.statusDesc();
            for (int i = 0; answer.document() != null && i < items.size(); i++)
            {
                Element element = child(answer.document(), itemName, i);
                if (element != null)
                {
                    items.get(i).read(element);
                }
            }
            return statusCode == 0;
        }

        public int getStatusCode() { return statusCode; }

        public String getStatusDesc() { return statusDesc; }
    }

    /**
     * One transaction or periodic item of a message.
     */
    public abstract static class Item
    {
        protected abstract String toXml(int id);

        protected abstract void read(Element answer);
    }

    /**
     * The text of the first descendant element with this name, or null.
     */
    public static String text(Element parent, String name)
    {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /**
     * The i-th element with this name below the parent, or null.
     */
    public static Element child(Element parent, String name, int index)
    {
        NodeList nodes = parent.getElementsByTagName(name);
        Node node = nodes.getLength() > index ? nodes.item(index) : null;
        return (Element) node;
    }
}
