/*
 * Part of a small replacement for SecurePay's Java API, which no package registry serves (see
 * securepay.jxa.api.SecurePayXml).
 */
package securepay.bpp.periodic.api;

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
        SecurePayXml.Answer answer = SecurePayXml.process(serverUrl, "spxml-3.0", merchantId, password, "Periodic", body.toString());
        statusCode = answer.statusCode();
        statusDesc = answer.statusDesc();
        for (int i = 0; answer.document() != null && i < items.size(); i++)
        {
            Element element = SecurePayXml.child(answer.document(), "PeriodicItem", i);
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
