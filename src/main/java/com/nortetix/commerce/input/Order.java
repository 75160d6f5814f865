/*
 * Holds what one payment is for: the amount and currency, the customer, how they pay, and
 * references such as order, purchase order and invoice numbers. Every field is null until set, and
 * nothing here checks them or links them to each other.
 */
package com.nortetix.commerce.input;

import java.math.BigDecimal;

/**
 * What is paid for: the amount, the customer and how they pay.
 */
public class Order
{
    /**
     * A BigDecimal keeps cents exact; its scale is whatever the caller gave, and the currency is a
     * separate string.
     */
    private BigDecimal amount;
    private Customer customer;
    /**
     * Any subclass of MethodOfPayment, such as a CreditCard, PaymentToken or Terminal; which kind
     * it is shows only by testing the instance.
     */
    private MethodOfPayment methodOfPayment;
    private String currency;
    private String description;
    private String orderId;
    private String poNumber;
    private String invoiceNumber;
    private String ipAddress;
    /**
     * Ids of addresses held elsewhere, apart from the Address objects on the customer; nothing
     * here keeps the two in step.
     */
    private String billingAddressId;
    private String shippingAddressId;
    /**
     * A Boolean rather than a boolean, so null can stand for not set, besides true and false.
     */
    private Boolean offSession;

    public BigDecimal getAmount()
    {
        return amount;
    }

    public void setAmount(BigDecimal amount)
    {
        this.amount = amount;
    }

    public Customer getCustomer()
    {
        return customer;
    }

    public void setCustomer(Customer customer)
    {
        this.customer = customer;
    }

    public MethodOfPayment getMethodOfPayment()
    {
        return methodOfPayment;
    }

    public void setMethodOfPayment(MethodOfPayment methodOfPayment)
    {
        this.methodOfPayment = methodOfPayment;
    }

    public String getCurrency()
    {
        return currency;
    }

    public void setCurrency(String currency)
    {
        this.currency = currency;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public String getPoNumber()
    {
        return poNumber;
    }

    public void setPoNumber(String poNumber)
    {
        this.poNumber = poNumber;
    }

    public String getInvoiceNumber()
    {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber)
    {
        this.invoiceNumber = invoiceNumber;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
        this.ipAddress = ipAddress;
    }

    public String getBillingAddressId()
    {
        return billingAddressId;
    }

    public void setBillingAddressId(String billingAddressId)
    {
        this.billingAddressId = billingAddressId;
    }

    public String getShippingAddressId()
    {
        return shippingAddressId;
    }

    public void setShippingAddressId(String shippingAddressId)
    {
        this.shippingAddressId = shippingAddressId;
    }

    public Boolean getOffSession()
    {
        return offSession;
    }

    public void setOffSession(Boolean offSession)
    {
        this.offSession = offSession;
    }
}
