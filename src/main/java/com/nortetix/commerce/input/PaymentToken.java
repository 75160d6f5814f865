package com.nortetix.commerce.input;

/**
 * A card stored at the processor, by its token.
 */
public class PaymentToken extends MethodOfPayment
{
    private String paymentToken;

    public String getPaymentToken()
    {
        return paymentToken;
    }

    public void setPaymentToken(String paymentToken)
    {
        this.paymentToken = paymentToken;
    }
}
