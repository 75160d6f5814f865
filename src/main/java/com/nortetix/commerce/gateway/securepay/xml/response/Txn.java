/*
 * Receives one transaction's result from a payment answer: approval, response code and text,
 * transaction id and anti-fraud code. JAXB sets the fields directly, so only getters exist.
 */
package com.nortetix.commerce.gateway.securepay.xml.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Txn
{
    /**
     * Kept as the returned text with no boolean conversion here; it is null if the element is
     * absent.
     */
    @XmlElement(name = "approved")
    private String approved;
    @XmlElement(name = "responseCode")
    private String responseCode;
    @XmlElement(name = "responseText")
    private String responseText;
    @XmlElement(name = "txnID")
    private String txnID;
    @XmlElement(name = "antiFraudResponseCode")
    private String antiFraudResponseCode;

    public String getApproved()
    {
        return approved;
    }

    public String getResponseCode()
    {
        return responseCode;
    }

    public String getResponseText()
    {
        return responseText;
    }

    public String getTxnID()
    {
        return txnID;
    }

    public String getAntiFraudResponseCode()
    {
        return antiFraudResponseCode;
    }
}
