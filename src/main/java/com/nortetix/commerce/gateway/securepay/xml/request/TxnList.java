/*
 * Holds the one Txn that a payment request sends, together with a count attribute.
 */
package com.nortetix.commerce.gateway.securepay.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TxnList
{
    /**
     * Not derived from txn: the caller sets it to match, for example "1" for the single Txn.
     */
    @XmlAttribute(name = "count")
    private String count;
    @XmlElement(name = "Txn")
    private Txn txn;

    public void setCount(String count)
    {
        this.count = count;
    }

    public void setTxn(Txn txn)
    {
        this.txn = txn;
    }
}
