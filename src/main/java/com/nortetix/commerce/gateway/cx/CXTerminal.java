/*
 * Each public method builds an ordered field map through fields(), adds address fields when it
 * takes them, and sends the map through post(). post() reads cx.url, posts the form and parses the
 * reply into a map. Nothing is kept between calls, and the security key is the first field of
 * every request. Null arguments are left out of the request rather than sent empty. The reply is
 * returned as parsed, so callers judge approval from its response field.
 */
package com.nortetix.commerce.gateway.cx;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import com.nortetix.core.AppSettings;
import com.nortetix.io.IOUtils;

/**
 * The client of CX's direct-post API: each call posts its fields form-encoded to the processor at
 * the setting cx.url and returns the reply's key=value pairs (response 1 approved, 2 declined,
 * 3 error; transactionid, authcode, avsresponse, cvvresponse, customer_vault_id).
 */
public class CXTerminal
{
    /**
     * Order matters: addAddresses maps address argument i to BILLING[i] and later indexes to
     * SHIPPING. A caller must therefore pass all 12 billing values, nulls included, before any
     * shipping value.
     */
    private static final String[] BILLING = {"first_name", "last_name", "company", "address1", "address2", "city", "state", "zip",
            "country", "phone", "fax", "email"};
    private static final String[] SHIPPING = {"shipping_firstname", "shipping_lastname", "shipping_company", "shipping_address1",
            "shipping_address2", "shipping_city", "shipping_state", "shipping_zip", "shipping_country", "shipping_email"};

    /**
     * sale and auth differ only in the type field sent; both go through payment().
     */
    public Map<String, String> sale(String key, String ccnumber, String ccexp, String amount, String currency, String orderId,
                                    String description, String poNumber, String... addresses) throws IOException
    {
        return payment("sale", key, ccnumber, ccexp, amount, currency, orderId, description, poNumber, addresses);
    }

    public Map<String, String> auth(String key, String ccnumber, String ccexp, String amount, String currency, String orderId,
                                    String description, String poNumber, String... addresses) throws IOException
    {
        return payment("auth", key, ccnumber, ccexp, amount, currency, orderId, description, poNumber, addresses);
    }

    private Map<String, String> payment(String type, String key, String ccnumber, String ccexp, String amount, String currency,
                                        String orderId, String description, String poNumber, String[] addresses) throws IOException
    {
        Map<String, String> fields = fields(key, "type", type, "ccnumber", ccnumber, "ccexp", ccexp, "amount", amount, "currency", currency,
                "orderid", orderId, "orderdescription", description, "ponumber", poNumber);
        addAddresses(fields, addresses);
        return post(fields);
    }

    public Map<String, String> capture(String key, String transactionId, String amount, String orderId) throws IOException
    {
        return post(fields(key, "type", "capture", "transactionid", transactionId, "amount", amount, "orderid", orderId));
    }

    public Map<String, String> voidTX(String key, String transactionId) throws IOException
    {
        return post(fields(key, "type", "void", "transactionid", transactionId));
    }

    public Map<String, String> refund(String key, String transactionId, String amount) throws IOException
    {
        return post(fields(key, "type", "refund", "transactionid", transactionId, "amount", amount));
    }

    /**
     * The addresses are the 12 billing fields, then the 10 shipping fields, in the order of BILLING
     * and SHIPPING.
     */
    public Map<String, String> createCustomerVault(String key, String ccnumber, String ccexp, String... addresses) throws IOException
    {
        // Vault calls pick their action with the customer_vault field instead of type; the update
        // call adds the vault id to name the stored customer.
        Map<String, String> fields = fields(key, "customer_vault", "add_customer", "ccnumber", ccnumber, "ccexp", ccexp);
        addAddresses(fields, addresses);
        return post(fields);
    }

    public Map<String, String> updateCustomerVault(String key, String ccnumber, String ccexp, String vaultId, String... addresses) throws IOException
    {
        Map<String, String> fields = fields(key, "customer_vault", "update_customer", "customer_vault_id", vaultId, "ccnumber", ccnumber, "ccexp", ccexp);
        addAddresses(fields, addresses);
        return post(fields);
    }

    public Map<String, String> deleteCustomerVault(String key, String vaultId) throws IOException
    {
        return post(fields(key, "customer_vault", "delete_customer", "customer_vault_id", vaultId));
    }

    public Map<String, String> customerVaultSale(String key, String amount, String vaultId, String currency, String orderId, String description) throws IOException
    {
        return post(fields(key, "type", "sale", "amount", amount, "customer_vault_id", vaultId, "currency", currency, "orderid", orderId,
                "orderdescription", description));
    }

    public Map<String, String> customerVaultAuth(String key, String amount, String vaultId, String currency, String orderId, String description) throws IOException
    {
        return post(fields(key, "type", "auth", "amount", amount, "customer_vault_id", vaultId, "currency", currency, "orderid", orderId,
                "orderdescription", description));
    }

    /**
     * Reads namesAndValues as name, value pairs, so its length must be even. For example, ("type",
     * "void", "transactionid", null) yields only security_key and type.
     */
    private static Map<String, String> fields(String key, String... namesAndValues)
    {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("security_key", key);
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            if (namesAndValues[i + 1] != null)
            {
                fields.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return fields;
    }

    private static void addAddresses(Map<String, String> fields, String[] addresses)
    {
        // Arguments past the 22 known names are ignored, and fewer than 22 leave the rest unset.
        // For example, addresses[12] becomes shipping_firstname.
        for (int i = 0; i < addresses.length && i < BILLING.length + SHIPPING.length; i++)
        {
            if (addresses[i] != null)
            {
                fields.put(i < BILLING.length ? BILLING[i] : SHIPPING[i - BILLING.length], addresses[i]);
            }
        }
    }

    private static Map<String, String> post(Map<String, String> fields) throws IOException
    {
        // Read on every post, so a changed setting applies to the next call; without it the call
        // fails before any connection is opened.
        String url = AppSettings.get("cx.url", null);
        if (url == null)
        {
            throw new IOException("The setting cx.url, the address of the CX processor, is not set");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        IOUtils.postDataToUrlConnection(IOUtils.urlEncodeMap(fields), connection);
        Map<String, String> reply = new LinkedHashMap<>();
        // An empty reply gives a single empty pair, which the check below drops.
        for (String pair : IOUtils.urlConnectionAsString(connection).trim().split("&"))
        {
            int equals = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped, and a repeated name overwrites the
            // earlier value. For example, "response=2&authcode=" becomes response 2 and authcode
            // as an empty string.
            if (equals > 0)
            {
                // Names and values are decoded as UTF-8, so + becomes a space and %XX escapes are
                // resolved.
                reply.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return reply;
    }
}
