/*
 * Maps a periodic answer's status and Periodic element. It has no root-element annotation, so it
 * is unmarshalled by passing this class as the declared type.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A periodic answer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SecurePayMessage
{
    @XmlElement(name = "Status")
    private Status status;
    @XmlElement(name = "Periodic")
    private PeriodicListType periodic;

    public Status getStatus()
    {
        return status;
    }

    /**
     * Null when the answer has no Periodic element.
     */
    public PeriodicListType getPeriodic()
    {
        return periodic;
    }
}
