package com.nortetix.commerce.gateway.securepay.xml.profile.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class MerchantInfo
{
    @XmlElement(name = "merchantID")
    private String merchantID;
    @XmlElement(name = "password")
    private String password;

    public void setMerchantID(String merchantID)
    {
        this.merchantID = merchantID;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
