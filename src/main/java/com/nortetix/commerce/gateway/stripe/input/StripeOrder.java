package com.nortetix.commerce.gateway.stripe.input;

import com.nortetix.commerce.input.Order;

/**
 * An order with what Stripe shows or sends with its charge: the statement descriptor, the shipping
 * carrier and tracking number, and the address its receipt goes to.
 */
public class StripeOrder extends Order
{
    private String statementDescriptor;
    private String carrier;
    private String trackingNumber;
    private String recieptEmail;

    public String getStatementDescriptor()
    {
        return statementDescriptor;
    }

    public void setStatementDescriptor(String statementDescriptor)
    {
        this.statementDescriptor = statementDescriptor;
    }

    public String getCarrier()
    {
        return carrier;
    }

    public void setCarrier(String carrier)
    {
        this.carrier = carrier;
    }

    public String getTrackingNumber()
    {
        return trackingNumber;
    }

    public void setTrackingNumber(String trackingNumber)
    {
        this.trackingNumber = trackingNumber;
    }

    public String getRecieptEmail()
    {
        return recieptEmail;
    }

    public void setRecieptEmail(String recieptEmail)
    {
        this.recieptEmail = recieptEmail;
    }
}
