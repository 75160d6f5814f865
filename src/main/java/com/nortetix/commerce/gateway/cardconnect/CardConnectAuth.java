package com.nortetix.commerce.gateway.cardconnect;

import com.nortetix.commerce.input.GatewayAuthentication;

/**
 * CardConnect credentials: the API user and password, and the merchant id.
 */
public class CardConnectAuth extends GatewayAuthentication
{
    private String merchantId;

    public String getMerchantId()
    {
        return merchantId;
    }

    public void setMerchantId(String merchantId)
    {
        this.merchantId = merchantId;
    }
}
