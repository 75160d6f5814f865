/*
 * Root of a periodic request, made of message and merchant headers, a request type, and a Periodic
 * element carrying the items. The root-element annotation lets it be marshalled on its own.
 * Callers fill each part through the setters, and once the wrapper is set, getPeriodic gives
 * access to the item list.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A periodic (payor and subscription) request.
 */
@XmlRootElement(name = "SecurePayMessage")
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurePayMessage
{
    @XmlElement(name = "MessageInfo")
    private MessageInfo messageInfo;
    @XmlElement(name = "MerchantInfo")
    private MerchantInfo merchantInfo;
    @XmlElement(name = "RequestType")
    private String requestType;
    @XmlElement(name = "Periodic")
    private PeriodicListType periodic;

    public void setMessageInfo(MessageInfo messageInfo)
    {
        this.messageInfo = messageInfo;
    }

    public void setMerchantInfo(MerchantInfo merchantInfo)
    {
        this.merchantInfo = merchantInfo;
    }

    public void setRequestType(String requestType)
    {
        this.requestType = requestType;
    }

    /**
     * Returns null until setPeriodic has been called.
     */
    public PeriodicListType getPeriodic()
    {
        return periodic;
    }

    public void setPeriodic(PeriodicListType periodic)
    {
        this.periodic = periodic;
    }
}
