/*
 * Holds the header that every request starts with: a message id, timestamp, timeout and API
 * version, all as strings. The periodic subclass reuses it unchanged.
 */
package com.nortetix.commerce.gateway.securepay.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class MessageInfo
{
    @XmlElement(name = "messageID")
    private String messageID;
    /**
     * Nothing is formatted here; the caller builds the timestamp text.
     */
    @XmlElement(name = "messageTimestamp")
    private String messageTimestamp;
    /**
     * Set as text, so the caller must convert any number to a string first.
     */
    @XmlElement(name = "timeoutValue")
    private String timeoutValue;
    @XmlElement(name = "apiVersion")
    private String apiVersion;

    public void setMessageID(String messageID)
    {
        this.messageID = messageID;
    }

    public void setMessageTimestamp(String messageTimestamp)
    {
        this.messageTimestamp = messageTimestamp;
    }

    public void setTimeoutValue(String timeoutValue)
    {
        this.timeoutValue = timeoutValue;
    }

    public void setApiVersion(String apiVersion)
    {
        this.apiVersion = apiVersion;
    }
}
