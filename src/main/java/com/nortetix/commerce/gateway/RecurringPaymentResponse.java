/*
 * Gives a subscription id, typed only as Object, so callers must convert it.
 */
package com.nortetix.commerce.gateway;

public interface RecurringPaymentResponse
{
    Object getSubscriptionId();
}
