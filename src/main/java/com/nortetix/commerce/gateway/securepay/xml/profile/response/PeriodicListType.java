/*
 * Unwraps the Periodic element of a periodic answer to reach its PeriodicList.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodicListType
{
    @XmlElement(name = "PeriodicList")
    private PeriodicList periodicList;

    /**
     * Null when the answer carries no PeriodicList.
     */
    public PeriodicList getPeriodicList()
    {
        return periodicList;
    }
}
