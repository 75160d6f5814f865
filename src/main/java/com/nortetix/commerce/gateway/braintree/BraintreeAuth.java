package com.nortetix.commerce.gateway.braintree;

import com.nortetix.commerce.input.GatewayAuthentication;

/**
 * Braintree credentials: the public key (API user) and private key (API password), the merchant id,
 * the environment, the merchant account that payments go to, and the nonce of a payment method
 * that the client collected.
 */
public class BraintreeAuth extends GatewayAuthentication
{
    private String merchantId;
    private String environment;
    private String merchantAccountId;
    private String paymentNonce;

    public String getMerchantId()
    {
        return merchantId;
    }

    public void setMerchantId(String merchantId)
    {
        this.merchantId = merchantId;
    }

    public String getEnvironment()
    {
        return environment;
    }

    public void setEnvironment(String environment)
    {
        this.environment = environment;
    }

    public String getMerchantAccountId()
    {
        return merchantAccountId;
    }

    public void setMerchantAccountId(String merchantAccountId)
    {
        this.merchantAccountId = merchantAccountId;
    }

    public String getPaymentNonce()
    {
        return paymentNonce;
    }

    public void setPaymentNonce(String paymentNonce)
    {
        this.paymentNonce = paymentNonce;
    }
}
