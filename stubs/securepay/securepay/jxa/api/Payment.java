/*
 * Part of a small replacement for SecurePay's Java API, which no package registry serves (see SecurePayXml).
 */
package securepay.jxa.api;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A payment message of one or more transactions.
 */
public class Payment
{
    private final List<Txn> txns = new ArrayList<>();
    private String serverUrl;
    private String merchantId;
    private int statusCode = -1;
    private String statusDesc;

    public void setServerURL(String serverUrl) { this.serverUrl = serverUrl; }

    public void setMerchantId(String merchantId) { this.merchantId = merchantId; }

    public Txn addTxn(int txnType, String purchaseOrderNo)
    {
        Txn txn = new Txn(txnType, purchaseOrderNo);
        txns.add(txn);
        return txn;
    }

    public Txn getTxn(int index) { return txns.get(index); }

    /**
     * Sends the message; true when the server took it (status 0), after which each Txn holds its
     * answer.
     */
    public boolean process(String password)
    {
        StringBuilder body = new StringBuilder("<Payment><TxnList count=\"" + txns.size() + "\">");
        for (int i = 0; i < txns.size(); i++)
        {
            body.append(txns.get(i).toXml(i + 1));
        }
        body.append("</TxnList></Payment>");
        SecurePayXml.Answer answer = SecurePayXml.process(serverUrl, "xml-4.2", merchantId, password, "Payment", body.toString());
        statusCode = answer.statusCode();
        statusDesc = answer.statusDesc();
        for (int i = 0; answer.document() != null && i < txns.size(); i++)
        {
            Element element = SecurePayXml.child(answer.document(), "Txn", i);
            if (element != null)
            {
                txns.get(i).read(element);
            }
        }
        return statusCode == 0;
    }

    public int getStatusCode() { return statusCode; }

    public String getStatusDesc() { return statusDesc; }
}
