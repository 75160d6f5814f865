/*
 * Pairs a payment method with the id and name it is stored under in a customer profile; the method
 * may be any MethodOfPayment subclass, and all three fields are null until set.
 */
package com.nortetix.commerce.input;

/**
 * A payment method stored with a customer profile.
 */
public class PaymentProfile
{
    private MethodOfPayment methodOfPayment;
    private String profileId;
    private String profileName;

    public MethodOfPayment getMethodOfPayment()
    {
        return methodOfPayment;
    }

    public void setMethodOfPayment(MethodOfPayment methodOfPayment)
    {
        this.methodOfPayment = methodOfPayment;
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
