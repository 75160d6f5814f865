/*
 * Holds the PeriodicItem entries of a periodic request together with a count attribute.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodicList
{
    /**
     * Not derived from the list: after adding two items the caller must also set count to "2"
     * itself.
     */
    @XmlAttribute(name = "count")
    private String count;
    @XmlElement(name = "PeriodicItem")
    private final List<PeriodicItem> periodicItem = new ArrayList<>();

    public void setCount(String count)
    {
        this.count = count;
    }

    /**
     * Returns the live list, so adding to it changes the message.
     */
    public List<PeriodicItem> getPeriodicItem()
    {
        return periodicItem;
    }
}
