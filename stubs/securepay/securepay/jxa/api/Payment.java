/*
 * Part of a small replacement for SecurePay's Java API, which no package registry serves (see SecurePayXml).
 */
package securepay.jxa.api;

import java.io.IOException;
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
        try
        {
            Element answer = SecurePayXml.send(serverUrl, SecurePayXml.message("xml-4.2", merchantId, password, "Payment", body.toString()));
            statusCode = Integer.parseInt(SecurePayXml.text(answer, "statusCode"));
            statusDesc = SecurePayXml.text(answer, "statusDescription");
            for (int i = 0; i < txns.size(); i++)
            {
                Element txn = SecurePayXml.child(answer, "Txn", i);
                if (txn != null)
                {
                    txns.get(i).read(txn);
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
