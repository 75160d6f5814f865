package com.nortetix.commerce.gateway;

/**
 * The processor refused a request, or it could not be made.
 */
public class PaymentAuthorizationException extends Exception
{
    public PaymentAuthorizationException(String message)
    {
        super(message);
    }

    public PaymentAuthorizationException(Throwable cause)
    {
        super(cause);
    }

    /**
     * The processor's answer that caused this, where one is kept; null here.
     */
    public Object gatewayResponse()
    {
        return null;
    }
}
