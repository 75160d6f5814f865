/*
 * Wraps the TxnList so that the request's Payment element contains a TxnList element.
 */
package com.nortetix.commerce.gateway.securepay.xml.request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * The Payment element: a list of transactions.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TxnListType
{
    /**
     * Left out of the XML while null.
     */
    @XmlElement(name = "TxnList")
    private TxnList txnList;

    public void setTxnList(TxnList txnList)
    {
        this.txnList = txnList;
    }
}
