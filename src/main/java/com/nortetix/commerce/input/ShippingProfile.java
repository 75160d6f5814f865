/*
 * Pairs a shipping address with the id it is stored under in a customer profile; both are null
 * until set, and the Address is kept as given.
 */
package com.nortetix.commerce.input;

/**
 * A shipping address stored with a customer profile.
 */
public class ShippingProfile
{
    private String profileId;
    private Address shippingAddress;

    public String getProfileId()
    {
        return profileId;
    }

    public void setProfileId(String profileId)
    {
        this.profileId = profileId;
    }

    public Address getShippingAddress()
    {
        return shippingAddress;
    }

    public void setShippingAddress(Address shippingAddress)
    {
        this.shippingAddress = shippingAddress;
    }
}
