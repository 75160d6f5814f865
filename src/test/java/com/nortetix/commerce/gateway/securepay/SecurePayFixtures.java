/*
 * Static builders for the SecurePay gateway tests: credentials matching the stub, cards with track
 * 2 data, bank accounts for debit or credit, plain orders, references to earlier transactions and
 * stored payors, and a subscription template. Each call returns a new object, so tests may change
 * what they get without affecting other calls.
 */
package com.nortetix.commerce.gateway.securepay;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import com.nortetix.commerce.gateway.securepay.input.SecurePayBankAccount;
import com.nortetix.commerce.gateway.securepay.input.SecurePayPaymentProfile;
import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.Customer;
import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.MethodOfPayment;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PreviousCustomerProfileIdentifier;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.Subscription;

/** Requests shared by the two SecurePay gateways' tests. */
final class SecurePayFixtures
{
    /**
     * Private so that this holder of static builders cannot be instantiated.
     */
    private SecurePayFixtures() {}

    static GatewayAuthentication auth()
    {
        GatewayAuthentication auth = new GatewayAuthentication();
        // The tests construct SecurePayStub with these same two values.
        auth.setApiUsername("ABC0001");
        auth.setApiPassword("abc123");
        return auth;
    }

    static CreditCard card(String number)
    {
        // Month 7 is August, because GregorianCalendar counts months from zero.
        CreditCard card = new CreditCard(number, new GregorianCalendar(2030, 7, 1).getTime());
        // The track 2 string embeds the card number, and the 3008 after '=' matches the August
        // 2030 expiry in year-month order.
        card.setTrack2(";" + number + "=30081011000?");
        return card;
    }

    static SecurePayBankAccount account(boolean credit)
    {
        SecurePayBankAccount account = new SecurePayBankAccount();
        account.setAccountNumber("123456");
        account.setAbaRoutingNumber("123-456");
        account.setAccountHolderName("Pat Lee");
        // false builds an account to debit for payments; true builds one to credit, used when
        // refunding.
        account.setCredit(credit);
        return account;
    }

    /** An order without buyer details, so not an antifraud payment. */
    static Order order(String amount, MethodOfPayment payment)
    {
        Order order = new Order();
        order.setAmount(new BigDecimal(amount));
        order.setCurrency("AUD");
        order.setPoNumber("PO-1");
        Customer customer = new Customer();
        // An empty shipping address is set instead of null. No IP address or billing zip is filled
        // in; tests add one of those to make the order an antifraud payment.
        customer.setShippingAddress(new Address());
        order.setCustomer(customer);
        order.setMethodOfPayment(payment);
        return order;
    }

    static PreviousOrderIdentifier previous(String transactionId)
    {
        PreviousOrderIdentifier previous = new PreviousOrderIdentifier();
        previous.setPreviousTransactionId(transactionId);
        return previous;
    }

    static SecurePayPaymentProfile payor(String clientId, MethodOfPayment payment)
    {
        SecurePayPaymentProfile payor = new SecurePayPaymentProfile();
        // The client id doubles as the profile id that the gateway response later reports.
        payor.setProfileId(clientId);
        payor.setCurrency("AUD");
        payor.setMethodOfPayment(payment);
        return payor;
    }

    static PreviousCustomerProfileIdentifier stored(String clientId)
    {
        PreviousCustomerProfileIdentifier stored = new PreviousCustomerProfileIdentifier();
        stored.setPreviousCustomerProfileId(clientId);
        return stored;
    }

    /**
     * The id becomes the subscription id under which the stub stores the payor. The start is 15
     * January 2027, with 12 occurrences of a 25.00 card order.
     */
    static Subscription subscription(String id, String period)
    {
        Subscription subscription = new Subscription();
        subscription.setId(id);
        subscription.setPeriod(period);
        subscription.setStartDate(new GregorianCalendar(2027, 0, 15).getTime());
        subscription.setOccurrences(12);
        subscription.setOrder(order("25.00", card("4444333322221111")));
        return subscription;
    }
}
