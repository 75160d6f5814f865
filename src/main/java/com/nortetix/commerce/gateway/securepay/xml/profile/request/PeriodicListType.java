/*
 * Wraps the PeriodicList in the Periodic element of a request; SecurePayMessage holds this
 * wrapper, and the item list sits one level further down.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The Periodic element: a list of periodic items.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodicListType
{
    /**
     * Null until set, in which case the PeriodicList element is left out.
     */
    @XmlElement(name = "PeriodicList")
    private PeriodicList periodicList;

    public PeriodicList getPeriodicList()
    {
        return periodicList;
    }

    public void setPeriodicList(PeriodicList periodicList)
    {
        this.periodicList = periodicList;
    }
}
