/*
 * Holds the card sent with a payment transaction; the periodic subclass reuses these fields and
 * adds a recurring flag.
 */
package com.nortetix.commerce.gateway.securepay.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class CreditCardInfo
{
    /**
     * There are no getters, so these values only leave the object through marshalling.
     */
    @XmlElement(name = "cardNumber")
    private String cardNumber;
    @XmlElement(name = "cvv")
    private String cvv;
    /**
     * Written as given: the expiry format is whatever the caller supplies, and nothing is parsed
     * here.
     */
    @XmlElement(name = "expiryDate")
    private String expiryDate;
    @XmlElement(name = "cardHolderName")
    private String cardHolderName;

    public void setCardNumber(String cardNumber)
    {
        this.cardNumber = cardNumber;
    }

    public void setCvv(String cvv)
    {
        this.cvv = cvv;
    }

    public void setExpiryDate(String expiryDate)
    {
        this.expiryDate = expiryDate;
    }

    public void setCardHolderName(String cardHolderName)
    {
        this.cardHolderName = cardHolderName;
    }
}
