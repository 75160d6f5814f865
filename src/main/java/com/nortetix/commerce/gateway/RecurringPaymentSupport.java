/*
 * Declares the scheduled-payment operations that a gateway returns from
 * getRecurringPaymentSupport(): create, update and cancel. Update and cancel take the subscription
 * plus a PreviousSubscriptionIdentifier naming the existing one; create takes only the
 * subscription.
 */
package com.nortetix.commerce.gateway;

import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.PreviousSubscriptionIdentifier;
import com.nortetix.commerce.input.Subscription;

/**
 * Payments the processor repeats on a schedule.
 */
public interface RecurringPaymentSupport
{
    void createSubscription(GatewayAuthentication auth, Subscription subscription) throws PaymentAuthorizationException, PaymentIOException;

    void updateSubscription(GatewayAuthentication auth, Subscription subscription, PreviousSubscriptionIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void cancelSubscription(GatewayAuthentication auth, Subscription subscription, PreviousSubscriptionIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;
}
