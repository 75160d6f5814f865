/*
 * Adds a recurring flag to the card element of a payment message, under its own XML type name so
 * it stays apart from the type name the inherited card class gets by default.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A payment message's card, and whether it pays repeatedly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "periodicCreditCardInfo")
public class CreditCardInfo extends com.nortetix.commerce.gateway.securepay.xml.request.CreditCardInfo
{
    /**
     * Left out of the XML while null; there is no getter, so it only leaves the object through
     * marshalling.
     */
    @XmlElement(name = "recurringFlag")
    private String recurringFlag;

    public void setRecurringFlag(String recurringFlag)
    {
        this.recurringFlag = recurringFlag;
    }
}
