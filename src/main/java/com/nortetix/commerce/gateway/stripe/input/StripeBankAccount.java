package com.nortetix.commerce.gateway.stripe.input;

import com.nortetix.commerce.input.BankAccount;

/**
 * A US bank account as Stripe keeps it, with its bank's name and currency.
 */
public class StripeBankAccount extends BankAccount
{
    private String bankName;
    private String currency;

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public String getBankName()
    {
        return bankName;
    }

    public void setBankName(String bankName)
    {
        this.bankName = bankName;
    }
}
