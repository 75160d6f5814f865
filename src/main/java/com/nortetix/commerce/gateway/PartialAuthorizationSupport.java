package com.nortetix.commerce.gateway;

/**
 * Authorizations of less than the amount asked for, and the amounts of the last one.
 */
public interface PartialAuthorizationSupport
{
    String getRemainingBalance();

    String getRequestedAmount();

    String getApprovedAmount();

    String getSplitTenderId();

    boolean isPartialAuthorization();

    void setPartialAuthorization(boolean partialAuthorization);
}
