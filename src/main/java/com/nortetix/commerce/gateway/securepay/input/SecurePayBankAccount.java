package com.nortetix.commerce.gateway.securepay.input;

import com.nortetix.commerce.input.BankAccount;

/**
 * A bank account that a SecurePay payor is debited from, or credited to.
 */
public class SecurePayBankAccount extends BankAccount
{
    private boolean credit;

    public boolean isCredit()
    {
        return credit;
    }

    public void setCredit(boolean credit)
    {
        this.credit = credit;
    }
}
