/*
 * Names one stored payment method by two ids: the customer profile id it inherits and the payment
 * profile id it adds.
 */
package com.nortetix.commerce.input;

/**
 * A payment method of a stored customer profile.
 */
public class PreviousPaymentProfileIdentifier extends PreviousCustomerProfileIdentifier
{
    private String previousPaymentProfileId;

    public String getPreviousPaymentProfileId()
    {
        return previousPaymentProfileId;
    }

    public void setPreviousPaymentProfileId(String previousPaymentProfileId)
    {
        this.previousPaymentProfileId = previousPaymentProfileId;
    }
}
