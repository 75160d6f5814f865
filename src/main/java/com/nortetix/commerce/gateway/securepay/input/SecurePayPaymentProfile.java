package com.nortetix.commerce.gateway.securepay.input;

import com.nortetix.commerce.input.PaymentProfile;

/**
 * A SecurePay payor: its client id (the profile id), payment method and currency.
 */
public class SecurePayPaymentProfile extends PaymentProfile
{
    private String currency;

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }
}
