/*
 * Part of a small replacement for SecurePay's Java API, which no package registry serves (see
 * securepay.jxa.api.SecurePayXml).
 */
package securepay.bpp.periodic.api;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import securepay.jxa.api.SecurePayXml;

/**
 * One payor or schedule of a periodic message, and its answer once processed.
 */
public class PeriodicItem extends SecurePayXml.Item
{
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, String> card = new LinkedHashMap<>();
    private final Map<String, String> account = new LinkedHashMap<>();
    private final Map<String, String> schedule = new LinkedHashMap<>();
    private boolean successful;
    private String responseCode;
    private String responseText;

    PeriodicItem(String clientId)
    {
        fields.put("actionType", null);
        fields.put("clientID", clientId);
    }

    public void setActionType(String actionType) { fields.put("actionType", actionType); }

    public void setAmount(String amount) { schedule.put("amount", amount); }

    public void setCardNumber(String cardNumber) { card.put("cardNumber", cardNumber); }

    public void setExpiryDate(String expiryDate) { card.put("expiryDate", expiryDate); }

    public void setCVV(String cvv) { card.put("cvv", cvv); }

    public void setRecurringFlag(String recurringFlag) { card.put("recurringFlag", recurringFlag); }

    public void setAccountNumber(String accountNumber) { account.put("accountNumber", accountNumber); }

    public void setBSBNumber(String bsbNumber) { account.put("bsbNumber", bsbNumber); }

    public void setAccountName(String accountName) { account.put("accountName", accountName); }

    public void setCreditFlag(String creditFlag) { account.put("creditFlag", creditFlag); }

    public void setStartDate(String startDate) { schedule.put("startDate", startDate); }

    public void setPaymentInterval(Integer interval) { schedule.put("paymentInterval", interval == null ? null : interval.toString()); }

    public void setPeriodicType(int periodicType) { schedule.put("periodicType", String.valueOf(periodicType)); }

    public void setNumberOfPayments(Integer numberOfPayments) { schedule.put("numberOfPayments", numberOfPayments == null ? null : numberOfPayments.toString()); }

    @Override
    protected String toXml(int id)
    {
        // The recurring flag belongs to a card only
        Map<String, String> cardInfo = card.keySet().stream().anyMatch(key -> !key.equals("recurringFlag")) ? card : Map.of();
        String head = SecurePayXml.element("x", fields);
        String tail = SecurePayXml.element("x", schedule);
        return "<PeriodicItem ID=\"" + id + "\">" + head.substring(3, head.length() - 4) + SecurePayXml.element("CreditCardInfo", cardInfo)
                + SecurePayXml.element("DirectEntryInfo", account) + (tail.isEmpty() ? "" : tail.substring(3, tail.length() - 4)) + "</PeriodicItem>";
    }

    @Override
    protected void read(Element answer)
    {
        successful = "yes".equalsIgnoreCase(SecurePayXml.text(answer, "successful"));
        responseCode = SecurePayXml.text(answer, "responseCode");
        responseText = SecurePayXml.text(answer, "responseText");
    }

    public boolean getSuccessful() { return successful; }

    public String getResponseCode() { return responseCode; }

    public String getResponseText() { return responseText; }
}
