/*
 * Part of a small replacement for SecurePay's Java API, which no package registry serves (see SecurePayXml).
 */
package securepay.jxa.api;

/**
 * A payment message of one or more transactions.
 */
public class Payment extends SecurePayXml.Message<Txn>
{
    public Payment()
    {
        super("xml-4.2", "Payment", "TxnList", "Txn");
    }

    public Txn addTxn(int txnType, String purchaseOrderNo)
    {
        Txn txn = new Txn(txnType, purchaseOrderNo);
        items.add(txn);
        return txn;
    }

    public Txn getTxn(int index) { return items.get(index); }
}
