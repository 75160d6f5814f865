/*
 * Runs the Celero gateway against a local stub processor that accepts one API key, passed to the
 * gateway as the API username. Declines and errors surface as a PaymentIOException carrying the
 * processor's JSON, and several checks read fields from the last raw response. The card test
 * chains sale, authorization, partial capture, void and refund through transaction IDs. The vault
 * test builds a customer with a card, a token and a shipping address, charges it, then removes
 * each part.
 */
package com.nortetix.commerce.gateway.celero;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import com.nortetix.commerce.gateway.PaymentIOException;
import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.Customer;
import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;
import com.nortetix.commerce.input.PaymentToken;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.commerce.input.PreviousShippingProfileIdentifier;
import com.nortetix.commerce.input.ShippingProfile;
import com.nortetix.stubs.CeleroStub;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CeleroGatewayTest
{
    private CeleroStub processor;
    private final CeleroGateway gateway = new CeleroGateway();
    private final GatewayAuthentication auth = new GatewayAuthentication();

    @BeforeEach
    void setUp() throws Exception
    {
        // The key given to the stub must equal the API username set below.
        processor = new CeleroStub(0, "api_key_1234");
        gateway.setEndpointUrl(processor.getUrl());
        auth.setApiUsername("api_key_1234");
    }

    @AfterEach
    void tearDown()
    {
        processor.close();
    }

    private static Order order(String amount)
    {
        Order order = new Order();
        order.setAmount(new BigDecimal(amount));
        Customer customer = new Customer();
        customer.getBillingAddress().setZip("60601");
        order.setCustomer(customer);
        // Month 9 is October, so the card expires in October 2030; the CVV and the billing ZIP go
        // with every order.
        CreditCard card = new CreditCard("4111111111111111", new GregorianCalendar(2030, 9, 1).getTime());
        card.setCardVerificationValue("999");
        order.setMethodOfPayment(card);
        return order;
    }

    private static PreviousOrderIdentifier previous(String transactionId)
    {
        PreviousOrderIdentifier previous = new PreviousOrderIdentifier();
        previous.setPreviousTransactionId(transactionId);
        return previous;
    }

    private String transactionId()
    {
        return gateway.getPaymentResponse().getTransactionId();
    }

    private String status()
    {
        return gateway.getStatusMessage();
    }

    @Test
    void cardPayments() throws Exception
    {
        PaymentIOException declined = assertThrows(PaymentIOException.class, () -> gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00"), null));
        // The exception message includes the processor's JSON body, so the decline reason can be
        // checked in it.
        assertTrue(declined.getMessage().contains("{\"msg\":\"declined\",\"status\":\"failed\"}"), declined.getMessage());

        processor.setApproving(true);
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00"), null);
        // After approval the gateway exposes the authorization code, the AVS and CVV results and
        // the charge result code from the response.
        assertEquals("100", gateway.getPaymentResponse().getAuthorizationCode());
        assertEquals("Y", gateway.getAvsResponse());
        assertEquals("M", gateway.getCvvResponse());
        assertEquals("00", gateway.getLastChargeResultCode());
        String sale = transactionId();

        gateway.getSinglePaymentSupport().authorizeTxn(auth, order("20.00"), null);
        assertEquals("authorized", status());
        String authorization = transactionId();
        // Captures 18.00 of the 20.00 authorization; the status then moves to pending_settlement.
        gateway.getSinglePaymentSupport().captureTxn(auth, order("18.00"), previous(authorization));
        assertEquals("pending_settlement", status());
        gateway.getSinglePaymentSupport().voidTxn(auth, order("18.00"), previous(authorization));
        // The status of the void is read directly from the data object of the last raw response.
        assertEquals("voided", new JSONObject(gateway.getLastResponse()).getJSONObject("data").getString("status"));
        gateway.getSinglePaymentSupport().refundTxn(auth, order("10.00"), previous(sale));
        assertEquals("refunded", status());
        // A second full refund of the same sale throws.
        assertThrows(PaymentIOException.class, () -> gateway.getSinglePaymentSupport().refundTxn(auth, order("10.00"), previous(sale)));

        processor.setApproving(false);
        // A negative amount with approvals off does not throw, and the last response records the
        // transaction type as credit.
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("-5.00"), null);
        assertEquals("credit", new JSONObject(gateway.getLastResponse()).getJSONObject("data").getString("type"));
    }

    @Test
    void customerVault() throws Exception
    {
        processor.setApproving(true);
        Customer customer = new Customer();
        // The customer ID and the description are sent with the profile; only the description is
        // changed and checked later.
        customer.setCustomerId("C-42");
        CustomerProfile profile = new CustomerProfile(customer);
        profile.setProfileDescription("Regular");
        gateway.getProfileSupport().createProfile(auth, profile);
        PreviousPaymentProfileIdentifier stored = new PreviousPaymentProfileIdentifier();
        stored.setPreviousCustomerProfileId(gateway.getProfileResponse().getProfileId());

        profile.setProfileDescription("Preferred");
        gateway.getProfileSupport().updateProfile(auth, profile, stored);
        CustomerProfile retrieved = gateway.getProfileSupport().retrieveProfile(auth, stored);
        // The retrieved profile's payment profiles string is the vault JSON, where the new
        // description appears.
        assertTrue(retrieved.getPaymentProfilesString().contains("\"description\":\"Preferred\""));

        PaymentProfile card = new PaymentProfile();
        card.setMethodOfPayment(order("1.00").getMethodOfPayment());
        gateway.getProfileSupport().addPaymentToProfile(auth, card, stored);
        stored.setPreviousPaymentProfileId(gateway.getProfileResponse().getPaymentProfileId());
        assertNotNull(stored.getPreviousPaymentProfileId());
        PaymentProfile token = new PaymentProfile();
        PaymentToken paymentToken = new PaymentToken();
        paymentToken.setPaymentToken("tok_123");
        token.setMethodOfPayment(paymentToken);
        gateway.getProfileSupport().addPaymentToProfile(auth, token, stored);
        // The ID of the token card is kept so that one card can be deleted later without removing
        // the first.
        String tokenCard = gateway.getProfileResponse().getPaymentProfileId();
        gateway.getProfileSupport().updatePayment(auth, card, stored);

        gateway.getProfileSupport().authCaptureProfileTxn(auth, order("30.00"), stored, null);
        // A profile sale answers with the customer profile ID it charged.
        assertEquals(stored.getPreviousCustomerProfileId(), gateway.getProfileResponse().getProfileId());
        gateway.getProfileSupport().authorizeProfileTxn(auth, order("30.00"), stored, null);
        assertEquals("authorized", status());

        ShippingProfile shipping = new ShippingProfile();
        Address address = new Address();
        address.setAddress("9 Dock Rd");
        shipping.setShippingAddress(address);
        gateway.getProfileSupport().addShippingToProfile(auth, shipping, stored);
        PreviousShippingProfileIdentifier storedAddress = new PreviousShippingProfileIdentifier();
        storedAddress.setPreviousCustomerProfileId(stored.getPreviousCustomerProfileId());
        storedAddress.setPreviousShippingProfileId(gateway.getProfileResponse().getShippingProfileId());
        // The update needs the shipping profile's own ID set on the shipping object, while the
        // identifier passed is the customer's.
        shipping.setProfileId(storedAddress.getPreviousShippingProfileId());
        address.setAddress("10 Dock Rd");
        gateway.getProfileSupport().updateShipping(auth, shipping, stored);
        assertTrue(gateway.getLastResponse().contains("10 Dock Rd"));
        gateway.getProfileSupport().deleteShipping(auth, storedAddress);
        // After deleting the shipping address, neither address appears in the last response.
        assertTrue(!gateway.getLastResponse().contains("Dock Rd"));

        PreviousPaymentProfileIdentifier storedToken = new PreviousPaymentProfileIdentifier();
        storedToken.setPreviousCustomerProfileId(stored.getPreviousCustomerProfileId());
        storedToken.setPreviousPaymentProfileId(tokenCard);
        gateway.getProfileSupport().deletePayment(auth, storedToken);
        // Deleting the token card removes the token from the vault response.
        assertTrue(!gateway.getLastResponse().contains("tok_123"));
        gateway.getProfileSupport().deleteProfile(auth, stored);
        // A deleted customer can no longer be retrieved; the lookup throws.
        assertThrows(PaymentIOException.class, () -> gateway.getProfileSupport().retrieveProfile(auth, stored));
    }

    @Test
    void terminalsAreListedWithTheirMainFields() throws Exception
    {
        gateway.listGatewayTerminals(auth);
        // JSONArray.similar compares content rather than key order, so only the four main fields
        // of the one terminal must match.
        JSONArray expected = new JSONArray("[{\"id\":\"tm1\",\"serial_number\":\"SN-1001\",\"status\":\"active\",\"description\":\"Front desk\"}]");
        assertTrue(expected.similar(new JSONArray(gateway.parseTerminalList())), gateway.parseTerminalList());
    }
}
