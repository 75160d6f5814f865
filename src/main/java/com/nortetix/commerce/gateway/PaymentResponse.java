/*
 * Declares read access to a payment answer's id, result, authorization code and raw text.
 */
package com.nortetix.commerce.gateway;

/**
 * The last payment's answer.
 */
public interface PaymentResponse
{
    String getTransactionId();

    String getTransactionResult();

    String getRawResponse();

    String getAuthorizationCode();
}
