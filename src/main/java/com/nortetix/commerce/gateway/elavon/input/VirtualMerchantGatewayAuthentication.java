package com.nortetix.commerce.gateway.elavon.input;

import com.nortetix.commerce.input.GatewayAuthentication;

/**
 * VirtualMerchant credentials: the user id (API user), PIN (API password) and account (merchant) id.
 */
public class VirtualMerchantGatewayAuthentication extends GatewayAuthentication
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
