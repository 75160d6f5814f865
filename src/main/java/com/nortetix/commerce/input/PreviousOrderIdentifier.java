/*
 * Names an earlier payment by two ids, the processor's transaction id and the caller's reference,
 * either of which may be null. Its parent has no members, so both live here.
 */
package com.nortetix.commerce.input;

/**
 * An earlier payment: the processor's transaction id and a reference of the caller's.
 */
public class PreviousOrderIdentifier extends PreviousTransactionIdentifier
{
    private String previousTransactionId;
    private String previousReferenceId;

    public String getPreviousTransactionId()
    {
        return previousTransactionId;
    }

    public void setPreviousTransactionId(String previousTransactionId)
    {
        this.previousTransactionId = previousTransactionId;
    }

    public String getPreviousReferenceId()
    {
        return previousReferenceId;
    }

    public void setPreviousReferenceId(String previousReferenceId)
    {
        this.previousReferenceId = previousReferenceId;
    }
}
