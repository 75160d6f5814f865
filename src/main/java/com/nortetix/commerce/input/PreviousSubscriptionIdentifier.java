/*
 * Names a subscription at the processor by its id alone, a single field that is null until set.
 */
package com.nortetix.commerce.input;

/**
 * A subscription at the processor.
 */
public class PreviousSubscriptionIdentifier
{
    private String previousSubscriptionId;

    public String getPreviousSubscriptionId()
    {
        return previousSubscriptionId;
    }

    public void setPreviousSubscriptionId(String previousSubscriptionId)
    {
        this.previousSubscriptionId = previousSubscriptionId;
    }
}
