/*
 * Collects the PeriodicItem entries of a periodic answer in document order.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.response;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodicList
{
    /**
     * Starts empty, so an answer with no items yields an empty list rather than null.
     */
    @XmlElement(name = "PeriodicItem")
    private final List<PeriodicItem> periodicItem = new ArrayList<>();

    public List<PeriodicItem> getPeriodicItem()
    {
        return periodicItem;
    }
}
