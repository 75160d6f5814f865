/*
 * Names one stored shipping address by two ids: the customer profile id it inherits and the
 * shipping profile id it adds.
 */
package com.nortetix.commerce.input;

/**
 * A shipping address of a stored customer profile.
 */
public class PreviousShippingProfileIdentifier extends PreviousCustomerProfileIdentifier
{
    private String previousShippingProfileId;

    public String getPreviousShippingProfileId()
    {
        return previousShippingProfileId;
    }

    public void setPreviousShippingProfileId(String previousShippingProfileId)
    {
        this.previousShippingProfileId = previousShippingProfileId;
    }
}
