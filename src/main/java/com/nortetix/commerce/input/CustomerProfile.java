/*
 * Holds a customer, their stored payment methods and the profile's id, name and description, as
 * plain fields with no checks.
 */
package com.nortetix.commerce.input;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer stored at the processor, with their payment methods.
 */
public class CustomerProfile
{
    private Customer customer;
    /**
     * Starts empty, so a new profile has a list to add to; the getter hands out this same list,
     * and the setter replaces it, null included.
     */
    private List<PaymentProfile> paymentProfiles = new ArrayList<>();
    /**
     * Kept apart from the list: nothing here derives one from the other, so each must be set where
     * it is used.
     */
    private String paymentProfilesString;
    private String profileDescription;
    private String profileId;
    private String profileName;

    public CustomerProfile()
    {
    }

    /**
     * Leaves the payment profiles empty and the id, name and description null.
     */
    public CustomerProfile(Customer customer)
    {
        this.customer = customer;
    }

    public Customer getCustomer()
    {
        return customer;
    }

    public void setCustomer(Customer customer)
    {
        this.customer = customer;
    }

    public List<PaymentProfile> getPaymentProfiles()
    {
        return paymentProfiles;
    }

    public void setPaymentProfiles(List<PaymentProfile> paymentProfiles)
    {
        this.paymentProfiles = paymentProfiles;
    }

    public String getPaymentProfilesString()
    {
        return paymentProfilesString;
    }

    public void setPaymentProfilesString(String paymentProfilesString)
    {
        this.paymentProfilesString = paymentProfilesString;
    }

    public String getProfileDescription()
    {
        return profileDescription;
    }

    public void setProfileDescription(String profileDescription)
    {
        this.profileDescription = profileDescription;
    }

    public String getProfileId()
    {
        return profileId;
    }

    public void setProfileId(String profileId)
    {
        this.profileId = profileId;
    }

    public String getProfileName()
    {
        return profileName;
    }

    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }
}
