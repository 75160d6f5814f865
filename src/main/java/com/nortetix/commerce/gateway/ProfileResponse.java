package com.nortetix.commerce.gateway;

/**
 * The ids of the profile that the last profile request made or touched.
 */
public interface ProfileResponse
{
    String getProfileId();

    String getPaymentProfileId();

    String getShippingProfileId();
}
