/*
 * Maps a payment answer: its status and the Payment element holding the returned transactions. It
 * has no root-element annotation, so it is unmarshalled by giving this class as the declared type.
 */
package com.nortetix.commerce.gateway.securepay.xml.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A payment answer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurePayMessage
{
    @XmlElement(name = "Status")
    private Status status;
    @XmlElement(name = "Payment")
    private TxnListType payment;

    public Status getStatus()
    {
        return status;
    }

    public TxnListType getPayment()
    {
        return payment;
    }
}
