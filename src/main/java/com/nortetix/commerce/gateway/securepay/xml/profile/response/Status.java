package com.nortetix.commerce.gateway.securepay.xml.profile.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Status
{
    @XmlElement(name = "statusCode")
    private String statusCode;
    @XmlElement(name = "statusDescription")
    private String statusDescription;

    public String getStatusCode()
    {
        return statusCode;
    }

    public String getStatusDescription()
    {
        return statusDescription;
    }
}
