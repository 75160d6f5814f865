package com.nortetix.commerce.gateway.cx;

import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;

/**
 * A card to store in the CX customer vault, with the order whose customer gives its addresses.
 */
public class CXPaymentProfile extends PaymentProfile
{
    private final Order order;

    public CXPaymentProfile(Order order)
    {
        this.order = order;
    }

    public Order getOrder()
    {
        return order;
    }
}
