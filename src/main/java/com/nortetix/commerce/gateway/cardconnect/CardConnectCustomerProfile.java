/*
 * Holds a customer with that customer's payment profiles, kept both as a list and as a single
 * string, plus an account id and an expiry, all in mutable fields with getters and setters.
 * Callers can start empty, with only a customer, or with a customer and any number of payment
 * profiles.
 */
package com.nortetix.commerce.gateway.cardconnect;

import com.nortetix.commerce.input.Customer;
import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.PaymentProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CardConnectCustomerProfile  extends CustomerProfile {

    /**
     * Starts as an empty, growable list, which the no-argument and customer-only constructors
     * keep; only the varargs constructor or setPaymentProfiles replace it.
     */
    private List<PaymentProfile> paymentProfiles=new ArrayList<>();
    private  Customer customer;

    private String paymentProfilesString;

    private String expiry;

    public List<PaymentProfile> getPaymentProfiles() {
        return this.paymentProfiles;
    }

    public String getPaymentProfilesString() {
        return this.paymentProfilesString;
    }

    public Customer getCustomer() {
        return this.customer;
    }

    public void setPaymentProfiles(List<PaymentProfile> paymentProfiles) {
        this.paymentProfiles = paymentProfiles;
    }

    public void setPaymentProfilesString(String paymentProfilesString) {
        this.paymentProfilesString = paymentProfilesString;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    private String accountId;

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
    public String getAccountId() {
        return this.accountId;
    }


    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }
    public String getExpiry() {
        return this.expiry;
    }

    public CardConnectCustomerProfile(Customer customer) {
        this.customer = customer;
    }
    public CardConnectCustomerProfile(){}

    /**
     * Arrays.asList wraps the varargs array in a fixed-size list, so add or remove on the list
     * from getPaymentProfiles throws UnsupportedOperationException; passing no profiles gives an
     * empty list.
     */
    public CardConnectCustomerProfile(Customer customer, PaymentProfile... paymentProfiles) {
        this.customer = customer;
        this.paymentProfiles = Arrays.asList(paymentProfiles);
    }


}
