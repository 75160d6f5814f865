/*
 * Describes the single transaction that a payment request carries: its type, source, amount,
 * currency and order number, the txnID and preauthID it may refer to, and the card or bank account
 * and buyer details. Each value is written as given. Fields left null are omitted, so one class
 * covers the different kinds of transaction.
 */
package com.nortetix.commerce.gateway.securepay.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Txn
{
    /**
     * Emitted as the ID attribute of the Txn element.
     */
    @XmlAttribute(name = "ID")
    private String id;
    @XmlElement(name = "txnType")
    private String txnType;
    @XmlElement(name = "txnSource")
    private String txnSource;
    /**
     * Passed through unchanged; the caller chooses the units and the formatting.
     */
    @XmlElement(name = "amount")
    private String amount;
    @XmlElement(name = "currency")
    private String currency;
    @XmlElement(name = "purchaseOrderNo")
    private String purchaseOrderNo;
    /**
     * Null unless set, so a transaction that refers to no earlier one simply leaves the element
     * out.
     */
    @XmlElement(name = "txnID")
    private String txnID;
    @XmlElement(name = "preauthID")
    private String preauthID;
    /**
     * Card and bank account are independent fields, and whichever is non-null gets written.
     */
    @XmlElement(name = "CreditCardInfo")
    private CreditCardInfo creditCardInfo;
    @XmlElement(name = "DirectEntryInfo")
    private DirectEntryInfo directEntryInfo;
    @XmlElement(name = "BuyerInfo")
    private BuyerInfo buyerInfo;

    public void setID(String id)
    {
        this.id = id;
    }

    public void setTxnType(String txnType)
    {
        this.txnType = txnType;
    }

    public void setTxnSource(String txnSource)
    {
        this.txnSource = txnSource;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public void setPurchaseOrderNo(String purchaseOrderNo)
    {
        this.purchaseOrderNo = purchaseOrderNo;
    }

    public void setTxnID(String txnID)
    {
        this.txnID = txnID;
    }

    public void setPreauthID(String preauthID)
    {
        this.preauthID = preauthID;
    }

    public void setCreditCardInfo(CreditCardInfo creditCardInfo)
    {
        this.creditCardInfo = creditCardInfo;
    }

    public void setDirectEntryInfo(DirectEntryInfo directEntryInfo)
    {
        this.directEntryInfo = directEntryInfo;
    }

    public void setBuyerInfo(BuyerInfo buyerInfo)
    {
        this.buyerInfo = buyerInfo;
    }
}
