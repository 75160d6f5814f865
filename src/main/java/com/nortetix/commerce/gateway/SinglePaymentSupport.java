/*
 * Declares the stand-alone payment operations that a gateway returns from
 * getSinglePaymentSupport(). Each takes the credentials and the order, returns nothing, and throws
 * on a refusal or a failed exchange, so any result is read from the gateway afterwards.
 */
package com.nortetix.commerce.gateway;

import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousTransactionIdentifier;

/**
 * Payments that stand alone: sale, authorization, capture, void, refund.
 */
public interface SinglePaymentSupport
{
    void authCaptureTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void authorizeTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    /**
     * Unlike the other four, capture names its earlier payment by a PreviousTransactionIdentifier
     * rather than a PreviousOrderIdentifier.
     */
    void captureTxn(GatewayAuthentication auth, Order order, PreviousTransactionIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void voidTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void refundTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;
}
