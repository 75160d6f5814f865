/*
 * Receives one item's outcome in a periodic answer; JAXB fills the fields directly, so only
 * getters exist.
 */
package com.nortetix.commerce.gateway.securepay.xml.profile.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PeriodicItem
{
    /**
     * Kept as the raw text; no conversion to boolean happens here.
     */
    @XmlElement(name = "successful")
    private String successful;
    @XmlElement(name = "responseText")
    private String responseText;

    public String getSuccessful()
    {
        return successful;
    }

    public String getResponseText()
    {
        return responseText;
    }
}
