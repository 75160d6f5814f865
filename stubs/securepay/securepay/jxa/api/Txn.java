/*
 * Part of a small replacement for SecurePay's Java API, which no package registry serves (see SecurePayXml).
 */
package securepay.jxa.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * One transaction of a payment message, and its answer once processed.
 */
public class Txn extends SecurePayXml.Item
{
    private final int txnType;
    private final String purchaseOrderNo;
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, String> card = new LinkedHashMap<>();
    private final Map<String, String> account = new LinkedHashMap<>();
    private final Map<String, String> buyer = new LinkedHashMap<>();
    private boolean approved;
    private String responseCode;
    private String responseText;
    private String txnId;
    private String antiFraudResponseCode;

    Txn(int txnType, String purchaseOrderNo)
    {
        this.txnType = txnType;
        this.purchaseOrderNo = purchaseOrderNo;
    }

    public void setCurrencyCode(String currency) { fields.put("currency", currency); }

    public void setAmount(String amount) { fields.put("amount", amount); }

    public void setTxnId(String txnId) { fields.put("txnID", txnId); }

    public void setPreauthId(String preauthId) { fields.put("preauthID", preauthId); }

    public void setCardNumber(String cardNumber) { card.put("cardNumber", cardNumber); }

    public void setCVV(String cvv) { card.put("cvv", cvv); }

    public void setExpiryDate(String expiryDate) { card.put("expiryDate", expiryDate); }

    public void setTrack2Data(String track2) { card.put("track2Data", track2); }

    public void setAccountNumber(String accountNumber) { account.put("accountNumber", accountNumber); }

    public void setBsbNumber(String bsbNumber) { account.put("bsbNumber", bsbNumber); }

    public void setAccountName(String accountName) { account.put("accountName", accountName); }

    public void setFirstName(String firstName) { buyer.put("firstName", firstName); }

    public void setLastName(String lastName) { buyer.put("lastName", lastName); }

    public void setZipCode(String zipCode) { buyer.put("zipCode", zipCode); }

    public void setTown(String town) { buyer.put("town", town); }

    public void setBillingCountry(String country) { buyer.put("billingCountry", country); }

    public void setDeliveryCountry(String country) { buyer.put("deliveryCountry", country); }

    public void setEmailAddress(String email) { buyer.put("emailAddress", email); }

    public void setIp(String ip) { buyer.put("ip", ip); }

    @Override
    protected String toXml(int id)
    {
        Map<String, String> head = new LinkedHashMap<>();
        head.put("txnType", String.valueOf(txnType));
        head.put("txnSource", "23");
        head.put("purchaseOrderNo", purchaseOrderNo);
        head.putAll(fields);
        String body = SecurePayXml.element("x", head);
        return "<Txn ID=\"" + id + "\">" + body.substring(3, body.length() - 4) + SecurePayXml.element("CreditCardInfo", card)
                + SecurePayXml.element("DirectEntryInfo", account) + SecurePayXml.element("BuyerInfo", buyer) + "</Txn>";
    }

    @Override
    protected void read(Element answer)
    {
        approved = "yes".equalsIgnoreCase(SecurePayXml.text(answer, "approved"));
        responseCode = SecurePayXml.text(answer, "responseCode");
        responseText = SecurePayXml.text(answer, "responseText");
        txnId = SecurePayXml.text(answer, "txnID");
        antiFraudResponseCode = SecurePayXml.text(answer, "antiFraudResponseCode");
    }

    public boolean getApproved() { return approved; }

    public String getResponseCode() { return responseCode; }

    public String getResponseText() { return responseText; }

    public String getTxnId() { return txnId; }

    public String getAntiFraudResponseCode() { return antiFraudResponseCode; }
}
