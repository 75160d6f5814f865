/*
 * Carries the buyer details sent with a payment transaction: postcode, town, billing and delivery
 * countries, email and IP address. All are strings written into the XML as given. There are only
 * setters, since JAXB reads the fields directly.
 */
package com.nortetix.commerce.gateway.securepay.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class BuyerInfo
{
    /**
     * Each field left null is omitted from the BuyerInfo element, so callers set only what they
     * know.
     */
    @XmlElement(name = "zipCode")
    private String zipCode;
    @XmlElement(name = "town")
    private String town;
    @XmlElement(name = "billingCountry")
    private String billingCountry;
    @XmlElement(name = "deliveryCountry")
    private String deliveryCountry;
    @XmlElement(name = "emailAddress")
    private String emailAddress;
    @XmlElement(name = "ip")
    private String ip;

    public void setZipCode(String zipCode)
    {
        this.zipCode = zipCode;
    }

    public void setTown(String town)
    {
        this.town = town;
    }

    public void setBillingCountry(String billingCountry)
    {
        this.billingCountry = billingCountry;
    }

    public void setDeliveryCountry(String deliveryCountry)
    {
        this.deliveryCountry = deliveryCountry;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public void setIp(String ip)
    {
        this.ip = ip;
    }
}
