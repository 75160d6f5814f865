/*
 * Holds a customer's id with a billing and a shipping address.
 */
package com.nortetix.commerce.input;

/**
 * A customer, with a billing address from the start.
 */
public class Customer
{
    private String customerId;
    /**
     * Starts as an empty Address so callers can fill it without a null check; only
     * setBillingAddress(null) makes it null.
     */
    private Address billingAddress = new Address();
    /**
     * Null until set, unlike the billing address.
     */
    private Address shippingAddress;

    public String getCustomerId()
    {
        return customerId;
    }

    public void setCustomerId(String customerId)
    {
        this.customerId = customerId;
    }

    public Address getBillingAddress()
    {
        return billingAddress;
    }

    public void setBillingAddress(Address billingAddress)
    {
        this.billingAddress = billingAddress;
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
