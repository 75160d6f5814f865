/*
 * Exercises StripeGateway through the Stripe Java library, with the library's API base redirected
 * to a local StripeStub. It covers card and token payments, customer profiles with card, bank and
 * token methods, Connect accounts, checkout sessions and transfers. Helpers build USD orders with
 * an empty shipping address, plus a test card with a CVC. Payment results come from typed
 * responses and from the amounts kept by the partial authorization support. Account, session and
 * transfer calls return ids, URLs or raw JSON that the tests search for expected values. Ids from
 * one call feed the next, so the steps within each test must keep their order.
 */
package com.nortetix.commerce.gateway.stripe;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonParser;
import com.nortetix.commerce.gateway.PartialAuthorizationSupport;
import com.nortetix.commerce.gateway.PaymentAuthorizationException;
import com.nortetix.commerce.gateway.stripe.input.StripeBankAccount;
import com.nortetix.commerce.gateway.stripe.input.StripeOrder;
import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.AddressPaymentProfile;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.Customer;
import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.MethodOfPayment;
import com.nortetix.commerce.input.PaymentToken;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.stubs.StripeStub;
import com.stripe.Stripe;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StripeGatewayTest
{
    private StripeStub processor;
    /**
     * A new test instance per test method gives each test a fresh gateway.
     */
    private final StripeGateway gateway = new StripeGateway();
    private final GatewayAuthentication auth = new GatewayAuthentication();

    @BeforeEach
    void setUp() throws Exception
    {
        processor = new StripeStub(0);
        // overrideApiBase is a static setting of the library, so every setUp sets it again to
        // reach the stub started for that test.
        Stripe.overrideApiBase(processor.getUrl());
        auth.setApiPassword("sk_test_123");
    }

    @AfterEach
    void tearDown()
    {
        processor.close();
    }

    private static StripeOrder order(String amount, MethodOfPayment payment)
    {
        StripeOrder order = new StripeOrder();
        order.setAmount(new BigDecimal(amount));
        order.setCurrency("usd");
        Customer customer = new Customer();
        customer.setShippingAddress(new Address());
        order.setCustomer(customer);
        order.setMethodOfPayment(payment);
        return order;
    }

    private static CreditCard card()
    {
        // Month 11 is December. The CVC gives the approved charge a CVC result to check.
        CreditCard card = new CreditCard("4242424242424242", new GregorianCalendar(2030, 11, 1).getTime());
        card.setCardVerificationValue("314");
        return card;
    }

    private static PreviousOrderIdentifier previous(String transactionId)
    {
        PreviousOrderIdentifier previous = new PreviousOrderIdentifier();
        previous.setPreviousTransactionId(transactionId);
        return previous;
    }

    private String result()
    {
        return gateway.getPaymentResponse().getTransactionResult();
    }

    @Test
    void cardPayments() throws Exception
    {
        // The stub declines until setApproving(true) is called.
        assertThrows(PaymentAuthorizationException.class, () -> gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00", card()), null));

        processor.setApproving(true);
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00", card()), null);
        assertEquals("succeeded", result());
        // A successful charge reports succeeded, with a CVC check of pass.
        assertEquals("pass", ((com.nortetix.commerce.gateway.CreditCardResponse) gateway.getPaymentResponse()).getCvvResponse());

        gateway.getSinglePaymentSupport().authorizeTxn(auth, order("25.00", card()), null);
        PartialAuthorizationSupport amounts = gateway.getPartialAuthorizationSupport();
        // After an authorization nothing is approved yet: approved is 0 and the full 25 remains.
        // Amounts come back as whole numbers without decimal places.
        assertEquals("0", amounts.getApprovedAmount());
        assertEquals("25", amounts.getRemainingBalance());
        String authorization = gateway.getPaymentResponse().getTransactionId();
        gateway.getSinglePaymentSupport().captureTxn(auth, order("25.00", card()), previous(authorization));
        // The capture moves the whole 25 to approved.
        assertEquals("25", amounts.getApprovedAmount());
        // The refund references the captured authorization's id.
        gateway.getSinglePaymentSupport().refundTxn(auth, order("5.00", card()), previous(authorization));
        assertEquals("succeeded", result());

        PaymentToken token = new PaymentToken();
        token.setPaymentToken("ctoken_123");
        // A payment token follows the same authorize and capture path: authorizing 8 and capturing
        // 6 leaves requested 8, approved 6 and remaining 8 - 6 = 2.
        gateway.getSinglePaymentSupport().authorizeTxn(auth, order("8.00", token), null);
        String intentCharge = gateway.getPaymentResponse().getTransactionId();
        gateway.getSinglePaymentSupport().captureTxn(auth, order("6.00", token), previous(intentCharge));
        assertEquals("8", amounts.getRequestedAmount());
        assertEquals("6", amounts.getApprovedAmount());
        assertEquals("2", amounts.getRemainingBalance());
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("3.00", token), null);
        assertEquals("succeeded", result());
    }

    @Test
    void profiles() throws Exception
    {
        Customer customer = new Customer();
        customer.getBillingAddress().setFirstName("Pat");
        customer.getBillingAddress().setEmail("pat@customer.example");
        customer.getBillingAddress().setCity("Austin");
        CustomerProfile profile = new CustomerProfile(customer);
        // The new customer id is kept as the previous customer profile id that every later profile
        // call uses.
        gateway.getProfileSupport().createProfile(auth, profile);
        PreviousPaymentProfileIdentifier stored = new PreviousPaymentProfileIdentifier();
        stored.setPreviousCustomerProfileId(gateway.getProfileResponse().getProfileId());
        // The local customer is changed and then sent with updateProfile, and retrieveProfile
        // reads the new city back.
        customer.getBillingAddress().setCity("Dallas");
        gateway.getProfileSupport().updateProfile(auth, profile, stored);
        assertEquals("Dallas", gateway.getProfileSupport().retrieveProfile(auth, stored).getCustomer().getBillingAddress().getCity());

        AddressPaymentProfile cardProfile = new AddressPaymentProfile();
        cardProfile.setMethodOfPayment(card());
        gateway.getProfileSupport().addPaymentToProfile(auth, cardProfile, stored);
        // From here on, stored points at the card payment method, so the later updatePayment and
        // retrievePaymentFromProfile calls act on the card.
        stored.setPreviousPaymentProfileId(gateway.getProfileResponse().getPaymentProfileId());
        AddressPaymentProfile bankProfile = new AddressPaymentProfile();
        StripeBankAccount bank = new StripeBankAccount();
        bank.setAccountNumber("000123456789");
        bank.setAbaRoutingNumber("110000000");
        bank.setAccountType("CHECKING");
        bankProfile.setMethodOfPayment(bank);
        gateway.getProfileSupport().addPaymentToProfile(auth, bankProfile, stored);
        // A separate identifier for the bank method that shares the customer id.
        PreviousPaymentProfileIdentifier storedBank = new PreviousPaymentProfileIdentifier();
        storedBank.setPreviousCustomerProfileId(stored.getPreviousCustomerProfileId());
        storedBank.setPreviousPaymentProfileId(gateway.getProfileResponse().getPaymentProfileId());
        AddressPaymentProfile tokenProfile = new AddressPaymentProfile();
        PaymentToken token = new PaymentToken();
        token.setPaymentToken("ctoken_456");
        tokenProfile.setMethodOfPayment(token);
        gateway.getProfileSupport().addPaymentToProfile(auth, tokenProfile, stored);
        // Card, bank account and token are all attached to the customer, so the list holds 3
        // methods.
        assertEquals(3, JsonParser.parseString(gateway.listPaymentMethods(auth, stored.getPreviousCustomerProfileId())).getAsJsonArray().size());

        // Only the last four digits of the account number come back on retrieval: 000123456789
        // yields 6789.
        assertEquals("6789", ((StripeBankAccount) gateway.getProfileSupport().retrievePaymentFromProfile(auth, storedBank).getMethodOfPayment()).getAccountNumber());
        cardProfile.getBillingAddress().setZip("78701");
        // The zip is set on the card profile's own billing address after the card was added, sent
        // as an update and then read back.
        gateway.getProfileSupport().updatePayment(auth, cardProfile, stored);
        assertEquals("78701", ((AddressPaymentProfile) gateway.getProfileSupport().retrievePaymentFromProfile(auth, stored)).getBillingAddress().getZip());

        processor.setApproving(true);
        // A profile authorization approves nothing yet, so the approved amount is 0.
        gateway.getProfileSupport().authorizeProfileTxn(auth, order("40.00", null), stored, null);
        assertEquals("0", gateway.getPartialAuthorizationSupport().getApprovedAmount());
        gateway.getProfileSupport().authCaptureProfileTxn(auth, order("15.00", null), stored, null);
        assertEquals("succeeded", result());
        // An order with only a customer id and no payment method is charged to a saved method of
        // that customer, and the approved amount becomes 2.
        StripeOrder savedMethod = order("2.00", null);
        savedMethod.getCustomer().setCustomerId(stored.getPreviousCustomerProfileId());
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, savedMethod, null);
        assertEquals("2", gateway.getPartialAuthorizationSupport().getApprovedAmount());

        // Removing the bank method leaves the card and the token, 2 in all. Deleting the customer
        // afterwards makes retrieval fail.
        gateway.getProfileSupport().deletePayment(auth, storedBank);
        assertEquals(2, JsonParser.parseString(gateway.listPaymentMethods(auth, stored.getPreviousCustomerProfileId())).getAsJsonArray().size());
        gateway.getProfileSupport().deleteProfile(auth, stored);
        assertThrows(PaymentAuthorizationException.class, () -> gateway.getProfileSupport().retrieveProfile(auth, stored));
    }

    @Test
    void connectAccounts() throws Exception
    {
        // Copied into a HashMap because Map.of returns an immutable map.
        Map<String, String> parameters = new HashMap<>(Map.of("accountEmail", "shop@seller.example", "accountType", "express", "businessType", "individual"));
        String account = gateway.createAccount(auth, parameters);
        gateway.updateAccount(auth, account, new HashMap<>(Map.of("accountEmail", "owner@seller.example")));
        assertTrue(gateway.retrieveAccount(auth, account).contains("owner@seller.example"));
        assertEquals(account, gateway.retrieveAccountJSON(auth, account).getId());
        assertTrue(gateway.listAccounts(auth, new HashMap<>()).contains(account));
        // Account and login links are built on the stub's URL, so both must begin with it.
        assertTrue(gateway.createAccountLink(auth, account, "account_onboarding", "http://shop.example/refresh", "http://shop.example/return").startsWith(processor.getUrl()));
        assertTrue(gateway.createLoginLink(auth, account).startsWith(processor.getUrl()));
        // Rejecting returns the account id, and the raw reply carries the reason as
        // rejected.fraud.
        assertEquals(account, gateway.rejectAccount(auth, account, "fraud"));
        assertTrue(gateway.getLastResponse().contains("rejected.fraud"));
        gateway.deleteAccount(auth, account);
        // Once the account is deleted, retrieving it throws; any exception type satisfies the
        // check.
        assertThrows(Exception.class, () -> gateway.retrieveAccount(auth, account));
    }

    @Test
    void checkoutSessions() throws Exception
    {
        Map<String, String> parameters = new HashMap<>(Map.of("productName", "Backup plan", "unitAmount", "999"));
        // The session URL points at the stub. The session id is then read from the raw JSON of the
        // last response.
        String url = gateway.createCheckoutSession(auth, "buyer@customer.example", "http://shop.example/thanks", parameters);
        assertTrue(url.startsWith(processor.getUrl()));
        String session = JsonParser.parseString(gateway.getLastResponse()).getAsJsonObject().get("id").getAsString();
        assertTrue(gateway.retrieveCheckoutSession(auth, session).contains("buyer@customer.example"));
        // checkoutSessionLastUrl must return the URL of the session just created.
        assertEquals(url, gateway.checkoutSessionLastUrl());
    }

    @Test
    void transfers() throws Exception
    {
        // 12.50 is sent in cents, so the retrieved transfer shows 1250.
        String transfer = gateway.createTransfer(auth, "acct_1", new BigDecimal("12.50"), new HashMap<>());
        assertTrue(gateway.retrieveTransfer(auth, transfer).contains("1250"));
        // Updating and listing are checked only by the transfer id appearing in their replies.
        assertTrue(gateway.updateTransfer(auth, transfer, new HashMap<>(Map.of("description", "June payout"))).contains(transfer));
        assertTrue(gateway.listTransfers(auth, new HashMap<>()).contains(transfer));
    }
}
