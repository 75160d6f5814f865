package com.nortetix.commerce.gateway;

import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.Order;

/**
 * Checks a card's billing address without charging it.
 */
public interface AVSOnlySupport
{
    void addressVerificationTransaction(GatewayAuthentication auth, Order order) throws PaymentAuthorizationException, PaymentIOException;
}
