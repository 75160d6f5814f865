package com.nortetix.commerce.gateway.securepay.xml.profile.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class DirectEntryInfo
{
    @XmlElement(name = "bsbNumber")
    private String bsbNumber;
    @XmlElement(name = "accountNumber")
    private String accountNumber;
    @XmlElement(name = "accountName")
    private String accountName;
    @XmlElement(name = "creditFlag")
    private String creditFlag;

    public void setBsbNumber(String bsbNumber)
    {
        this.bsbNumber = bsbNumber;
    }

    public void setAccountNumber(String accountNumber)
    {
        this.accountNumber = accountNumber;
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    public void setCreditFlag(String creditFlag)
    {
        this.creditFlag = creditFlag;
    }
}
