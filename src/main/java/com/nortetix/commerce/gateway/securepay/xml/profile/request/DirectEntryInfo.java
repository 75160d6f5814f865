/*
 * Adds a credit flag to the bank-account element of a payment message, under its own XML type name
 * so it stays apart from the type name the inherited class gets by default.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A payment message's bank account, and whether the payor is credited.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "periodicDirectEntryInfo")
public class DirectEntryInfo extends com.nortetix.commerce.gateway.securepay.xml.request.DirectEntryInfo
{
    /**
     * Omitted from the XML while null; it is only written, never read back.
     */
    @XmlElement(name = "creditFlag")
    private String creditFlag;

    public void setCreditFlag(String creditFlag)
    {
        this.creditFlag = creditFlag;
    }
}
