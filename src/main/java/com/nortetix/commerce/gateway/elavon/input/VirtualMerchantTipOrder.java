package com.nortetix.commerce.gateway.elavon.input;

import com.nortetix.commerce.input.Order;

/**
 * An order whose capture adds a tip: its amount is then the tip.
 */
public class VirtualMerchantTipOrder extends Order
{
    private boolean tip;

    public boolean hasTip()
    {
        return tip;
    }

    public void setTip(boolean tip)
    {
        this.tip = tip;
    }
}
