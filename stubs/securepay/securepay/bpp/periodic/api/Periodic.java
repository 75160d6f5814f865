/*
 * Part of a small replacement for SecurePay's Java API, which no package registry serves (see
 * securepay.jxa.api.SecurePayXml).
 */
package securepay.bpp.periodic.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import securepay.jxa.api.SecurePayXml;

/**
 * A periodic message: payors and payment schedules to add, edit, delete or trigger.
 */
public class Periodic
{
    private final List<PeriodicItem> items = new ArrayList<>();
    private String serverUrl;
    private String merchantId;
    private int statusCode = -1;
    private String statusDesc;

    public void setServerURL(String serverUrl) { this.serverUrl = serverUrl; }

    public void setMerchantId(String merchantId) { this.merchantId = merchantId; }

    public PeriodicItem addItem(String clientId)
    {
        PeriodicItem item = new PeriodicItem(clientId);
        items.add(item);
        return item;
    }

    public PeriodicItem getItem(int index) { return items.get(index); }

    /**
     * Sends the message; true when the server took it (status 0), after which each item holds its
     * answer.
     */
    public boolean process(String password)
    {
        StringBuilder body = new StringBuilder("<Periodic><PeriodicList count=\"" + items.size() + "\">");
        for (int i = 0; i < items.size(); i++)
        {
            body.append(items.get(i).toXml(i + 1));
        }
        body.append("</PeriodicList></Periodic>");
        try
        {
            Element answer = SecurePayXml.send(serverUrl, SecurePayXml.message("spxml-3.0", merchantId, password, "Periodic", body.toString()));
            statusCode = Integer.parseInt(SecurePayXml.text(answer, "statusCode"));
            statusDesc = SecurePayXml.text(answer, "statusDescription");
            for (int i = 0; i < items.size(); i++)
            {
                Element item = SecurePayXml.child(answer, "PeriodicItem", i);
                if (item != null)
                {
                    items.get(i).read(item);
                }
            }
        }
        catch (IOException | RuntimeException e)
        {
            statusCode = -1;
            statusDesc = "Could not reach " + serverUrl + ": " + e.getMessage();
        }
        return statusCode == 0;
    }

    public int getStatusCode() { return statusCode; }

    public String getStatusDesc() { return statusDesc; }
}
