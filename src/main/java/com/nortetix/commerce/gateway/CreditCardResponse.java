package com.nortetix.commerce.gateway;

/**
 * A card payment's answer, with the address and card code checks.
 */
public interface CreditCardResponse extends PaymentResponse
{
    String getAvsResponse();

    String getCvvResponse();
}
