package com.nortetix.commerce.input;

/**
 * A stored payment method with its billing address.
 */
public class AddressPaymentProfile extends PaymentProfile
{
    private Address billingAddress = new Address();

    public Address getBillingAddress()
    {
        return billingAddress;
    }

    public void setBillingAddress(Address billingAddress)
    {
        this.billingAddress = billingAddress;
    }
}
