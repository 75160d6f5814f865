/*
 * Collects the Txn results of a payment answer in the order they appear.
 */
package com.nortetix.commerce.gateway.securepay.xml.response;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class TxnList
{
    @XmlElement(name = "Txn")
    private final List<Txn> txn = new ArrayList<>();

    /**
     * Returns the live list, which is empty rather than null when no Txn is present.
     */
    public List<Txn> getTxn()
    {
        return txn;
    }
}
