/*
 * Unwraps the Payment element of an answer to reach its TxnList.
 */
package com.nortetix.commerce.gateway.securepay.xml.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TxnListType
{
    @XmlElement(name = "TxnList")
    private TxnList txnList;

    /**
     * Null when the answer has no TxnList.
     */
    public TxnList getTxnList()
    {
        return txnList;
    }
}
