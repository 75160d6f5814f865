/*
 * A mutable holder for bank account details that extends MethodOfPayment, so it can be passed
 * wherever a payment method is expected. Every field is a string stored exactly as set, with no
 * validation. Subclasses add their own fields: SecurePayBankAccount a credit flag,
 * StripeBankAccount a bank name and currency.
 */
package com.nortetix.commerce.input;

/**
 * A bank account to debit or credit.
 */
public class BankAccount extends MethodOfPayment
{
    /**
     * Held as a string, so leading zeros survive.
     */
    private String abaRoutingNumber;
    private String accountNumber;
    private String accountHolderName;
    private String accountName;
    /**
     * accountType and achType are free strings; no set of allowed values is checked.
     */
    private String accountType;
    private String achType;
    /**
     * Null unless set; nothing requires it.
     */
    private String checkNumber;

    public String getAbaRoutingNumber()
    {
        return abaRoutingNumber;
    }

    public void setAbaRoutingNumber(String abaRoutingNumber)
    {
        this.abaRoutingNumber = abaRoutingNumber;
    }

    public String getAccountNumber()
    {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber)
    {
        this.accountNumber = accountNumber;
    }

    public String getAccountHolderName()
    {
        return accountHolderName;
    }

    public void setAccountHolderName(String accountHolderName)
    {
        this.accountHolderName = accountHolderName;
    }

    public String getAccountName()
    {
        return accountName;
    }

    public void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    public String getAccountType()
    {
        return accountType;
    }

    public void setAccountType(String accountType)
    {
        this.accountType = accountType;
    }

    public String getAchType()
    {
        return achType;
    }

    public void setAchType(String achType)
    {
        this.achType = achType;
    }

    public String getCheckNumber()
    {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber)
    {
        this.checkNumber = checkNumber;
    }
}
