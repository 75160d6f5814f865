/*
 * Runs the Braintree gateway against a local stub processor that checks the same merchant
 * credentials as the auth object. Each test starts a fresh stub, points the gateway at it through
 * the braintree.url system property and removes both afterwards. The profile test follows one
 * stored customer through creation, update, adding and updating a card, payments of each kind and
 * deletion, reading every new identifier from the gateway's last response before the next call.
 * The stub declines payments until setApproving(true) is called.
 */
package com.nortetix.commerce.gateway.braintree;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.GregorianCalendar;

import com.nortetix.commerce.gateway.CreditCardResponse;
import com.nortetix.commerce.gateway.PaymentAuthorizationException;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.Customer;
import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.stubs.BraintreeStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BraintreeGatewayTest
{
    private BraintreeStub processor;
    private final BraintreeGateway gateway = new BraintreeGateway();
    private final BraintreeAuth auth = new BraintreeAuth();

    @BeforeEach
    void setUp() throws Exception
    {
        // The credentials given to the stub must equal those set on auth below, or the calls fail
        // authentication.
        processor = new BraintreeStub(0, "merchant1", "public1", "private1");
        // The gateway takes the processor address from this property, so it must be set before the
        // first call and cleared in tearDown so later tests do not reach a closed stub.
        System.setProperty("braintree.url", processor.getUrl());
        auth.setMerchantId("merchant1");
        auth.setApiUsername("public1");
        auth.setApiPassword("private1");
        auth.setMerchantAccountId("store_usd");
        // Card data comes from this nonce, which is why the helper's card has a null number.
        auth.setPaymentNonce("fake-valid-visa-nonce");
    }

    @AfterEach
    void tearDown()
    {
        System.clearProperty("braintree.url");
        processor.close();
    }

    private static Order order(String amount)
    {
        Order order = new Order();
        order.setAmount(new BigDecimal(amount));
        order.setCustomer(new Customer());
        // Month 5 is June, so the card expires in June 2031; only the expiry and the CVV are set
        // on it.
        CreditCard card = new CreditCard(null, new GregorianCalendar(2031, 5, 1).getTime());
        card.setCardVerificationValue("123");
        order.setMethodOfPayment(card);
        return order;
    }

    private static PreviousOrderIdentifier previous(String transactionId)
    {
        PreviousOrderIdentifier previous = new PreviousOrderIdentifier();
        previous.setPreviousTransactionId(transactionId);
        return previous;
    }

    @Test
    void clientTokenForTheMerchant()
    {
        // The client token is Base64-encoded JSON, so it is decoded before checking that it names
        // the merchant and the merchant account.
        String token = new String(Base64.getDecoder().decode(gateway.generateClientToken(auth)), StandardCharsets.UTF_8);
        assertTrue(token.contains("\"merchantId\":\"merchant1\"") && token.contains("\"merchantAccountId\":\"store_usd\""), token);
    }

    @Test
    void profilesAndPaymentsOnThem() throws Exception
    {
        Customer customer = new Customer();
        customer.getBillingAddress().setFirstName("Pat");
        customer.getBillingAddress().setEmail("pat@customer.example");
        gateway.getProfileSupport().createProfile(auth, new CustomerProfile(customer));
        PreviousPaymentProfileIdentifier stored = new PreviousPaymentProfileIdentifier();
        // The profile ID comes from the gateway's last response and is kept for every later call
        // on this customer.
        stored.setPreviousCustomerProfileId(gateway.getProfileResponse().getProfileId());
        customer.getBillingAddress().setLastName("Lee");
        gateway.getProfileSupport().updateProfile(auth, new CustomerProfile(customer), stored);
        // An update must keep the existing profile ID rather than create a new profile.
        assertEquals(stored.getPreviousCustomerProfileId(), gateway.getProfileResponse().getProfileId());

        // A zero-amount order is used only to carry the card onto the stored payment profile.
        BraintreeProfile card = new BraintreeProfile(order("0.00"));
        card.getBillingAddress().setFirstName("Pat");
        card.getBillingAddress().setAddress("1 Main St");
        gateway.getProfileSupport().addPaymentToProfile(auth, card, stored);
        stored.setPreviousPaymentProfileId(gateway.getProfileResponse().getPaymentProfileId());
        gateway.getProfileSupport().updatePayment(auth, card, stored);
        assertEquals(stored.getPreviousPaymentProfileId(), gateway.getProfileResponse().getPaymentProfileId());

        // With the stub still declining, a profile sale throws, and the processor's decline text
        // becomes the exception message.
        PaymentAuthorizationException declined = assertThrows(PaymentAuthorizationException.class,
                () -> gateway.getProfileSupport().authCaptureProfileTxn(auth, order("10.00"), stored, null));
        assertEquals("Do Not Honor", declined.getMessage());

        processor.setApproving(true);
        gateway.getProfileSupport().authCaptureProfileTxn(auth, order("10.00"), stored, null);
        CreditCardResponse sale = (CreditCardResponse) gateway.getPaymentResponse();
        assertEquals("SUBMITTED_FOR_SETTLEMENT", sale.getTransactionResult());
        // The AVS result M and a six-character authorization code are what the approving stub
        // returns for a sale.
        assertEquals("M", sale.getAvsResponse());
        assertEquals(6, sale.getAuthorizationCode().length());
        String saleId = sale.getTransactionId();
        // The refund names the earlier sale through its transaction ID.
        gateway.getProfileSupport().refundProfileTxn(auth, order("10.00"), stored, previous(saleId));
        assertEquals("SUBMITTED_FOR_SETTLEMENT", gateway.getPaymentResponse().getTransactionResult());

        gateway.getProfileSupport().authorizeProfileTxn(auth, order("20.00"), stored, null);
        assertEquals("AUTHORIZED", gateway.getPaymentResponse().getTransactionResult());
        // Capture uses the ID from the authorization just made, so the response read must be the
        // authorization's, not a later one.
        gateway.getProfileSupport().captureProfileTxn(auth, order("20.00"), stored, previous(gateway.getPaymentResponse().getTransactionId()));
        assertEquals("SUBMITTED_FOR_SETTLEMENT", gateway.getPaymentResponse().getTransactionResult());
        gateway.getProfileSupport().authorizeProfileTxn(auth, order("5.00"), stored, null);
        // The void likewise takes the ID of the 5.00 authorization made one line earlier.
        gateway.getProfileSupport().voidProfileTxn(auth, order("5.00"), stored, previous(gateway.getPaymentResponse().getTransactionId()));
        assertEquals("VOIDED", gateway.getPaymentResponse().getTransactionResult());

        gateway.getProfileSupport().deletePayment(auth, stored);
        // After the card is deleted, charging the stored profile fails.
        assertThrows(PaymentAuthorizationException.class, () -> gateway.getProfileSupport().authCaptureProfileTxn(auth, order("1.00"), stored, null));
        gateway.getProfileSupport().deleteProfile(auth, stored);
    }
}
