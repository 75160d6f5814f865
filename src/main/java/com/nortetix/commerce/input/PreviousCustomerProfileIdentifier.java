/*
 * Names a stored customer profile by its id; the payment and shipping profile identifiers extend
 * it and add their own id.
 */
package com.nortetix.commerce.input;

/**
 * A customer profile stored at the processor.
 */
public class PreviousCustomerProfileIdentifier
{
    private String previousCustomerProfileId;

    public String getPreviousCustomerProfileId()
    {
        return previousCustomerProfileId;
    }

    public void setPreviousCustomerProfileId(String previousCustomerProfileId)
    {
        this.previousCustomerProfileId = previousCustomerProfileId;
    }
}
