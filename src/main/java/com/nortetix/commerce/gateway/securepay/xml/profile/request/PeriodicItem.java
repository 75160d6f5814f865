/*
 * Holds one periodic request entry: the payor's client id, its card or bank account, and the
 * schedule of amount, type, interval, start date and number of payments. All values are strings
 * written as given, with no formatting or checks. JAXB reads the fields directly, so the class
 * needs no getters.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodicItem
{
    /**
     * Serialized as the ID attribute of the PeriodicItem element, not as a child element.
     */
    @XmlAttribute(name = "ID")
    private String id;
    @XmlElement(name = "actionType")
    private String actionType;
    @XmlElement(name = "clientID")
    private String clientID;
    /**
     * Uses the periodic card subclass, so recurringFlag can be sent; card and bank account are
     * separate fields, and whichever is left null is dropped from the output.
     */
    @XmlElement(name = "CreditCardInfo")
    private CreditCardInfo creditCardInfo;
    @XmlElement(name = "DirectEntryInfo")
    private DirectEntryInfo directEntryInfo;
    /**
     * Passed through as text, so whatever units or format the caller uses reach the XML unchanged.
     */
    @XmlElement(name = "amount")
    private String amount;
    @XmlElement(name = "periodicType")
    private String periodicType;
    @XmlElement(name = "paymentInterval")
    private String paymentInterval;
    @XmlElement(name = "startDate")
    private String startDate;
    @XmlElement(name = "numberOfPayments")
    private String numberOfPayments;

    public void setID(String id)
    {
        this.id = id;
    }

    public void setActionType(String actionType)
    {
        this.actionType = actionType;
    }

    public void setClientID(String clientID)
    {
        this.clientID = clientID;
    }

    public void setCreditCardInfo(CreditCardInfo creditCardInfo)
    {
        this.creditCardInfo = creditCardInfo;
    }

    public void setDirectEntryInfo(DirectEntryInfo directEntryInfo)
    {
        this.directEntryInfo = directEntryInfo;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public void setPeriodicType(String periodicType)
    {
        this.periodicType = periodicType;
    }

    public void setPaymentInterval(String paymentInterval)
    {
        this.paymentInterval = paymentInterval;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public void setNumberOfPayments(String numberOfPayments)
    {
        this.numberOfPayments = numberOfPayments;
    }
}
