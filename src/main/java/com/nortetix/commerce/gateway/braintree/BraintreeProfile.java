package com.nortetix.commerce.gateway.braintree;

import com.nortetix.commerce.input.AddressPaymentProfile;
import com.nortetix.commerce.input.Order;

/**
 * A payment method to store with a Braintree customer, with the order whose card gives its expiry
 * and code.
 */
public class BraintreeProfile extends AddressPaymentProfile
{
    private final Order order;

    public BraintreeProfile(Order order)
    {
        this.order = order;
    }

    public Order getOrder()
    {
        return order;
    }
}
