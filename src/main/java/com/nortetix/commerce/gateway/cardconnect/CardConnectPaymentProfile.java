/*
 * Carries the gateway details of one stored card for an order: account id, token, account type,
 * expiry and billing address. The order is fixed at construction, while every other field starts
 * null until its setter is called.
 */
package com.nortetix.commerce.gateway.cardconnect;

import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;

public class CardConnectPaymentProfile extends PaymentProfile {

    /**
     * Final with no setter, so a profile stays tied to the order it was built with; the
     * constructor does not reject null.
     */
    private final Order order;

    private String acctid;

    private String token;

    private String accttype;
    private String expiry;
    private Address address;

    public CardConnectPaymentProfile(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return this.order;
    }

    public String getAcctid() {
        return this.acctid;
    }

    public String getToken() {
        return this.token;
    }

    public String getAccttype() {
        return this.accttype;
    }

    public String getExpiry() {
        return this.expiry;
    }

    public Address getAddress() {
        return this.address;
    }

    public void setAcctid(String acctid) {
        this.acctid = acctid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAccttype(String accttype) {
        this.accttype = accttype;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
