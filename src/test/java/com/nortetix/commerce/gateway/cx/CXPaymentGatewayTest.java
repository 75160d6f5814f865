/*
 * Runs the CX gateway against a local stub processor whose key is passed to the gateway as the API
 * password, with the address given through the cx.url system property. Results come back as codes:
 * 1 approved, 2 for the stub's default decline and 3 for an action the processor refuses. The card
 * test chains sale, authorization, capture, refund and void through transaction IDs. The vault
 * test stores a card, replaces it, charges it and deletes it, checking the stub's stored record at
 * each step.
 */
package com.nortetix.commerce.gateway.cx;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import com.nortetix.commerce.gateway.CreditCardResponse;
import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.Customer;
import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.stubs.CXStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CXPaymentGatewayTest
{
    private CXStub processor;
    private final CXPaymentGateway gateway = new CXPaymentGateway();
    private final GatewayAuthentication auth = new GatewayAuthentication();

    @BeforeEach
    void setUp() throws Exception
    {
        processor = new CXStub(0, "6419Llpv575Y1c5RCqm8b8b22Tpm5XRh");
        // Must be set before the first call and cleared in tearDown so later tests do not use a
        // closed stub.
        System.setProperty("cx.url", processor.getUrl());
        auth.setApiPassword("6419Llpv575Y1c5RCqm8b8b22Tpm5XRh");
    }

    @AfterEach
    void tearDown()
    {
        System.clearProperty("cx.url");
        processor.close();
    }

    private static Order order(String amount)
    {
        Order order = new Order();
        order.setAmount(new BigDecimal(amount));
        order.setCurrency("USD");
        Customer customer = new Customer();
        customer.getBillingAddress().setFirstName("Pat");
        customer.getBillingAddress().setZip("77777");
        // An empty shipping address is set so that every order has one.
        customer.setShippingAddress(new Address());
        order.setCustomer(customer);
        order.setMethodOfPayment(new CreditCard("4111111111111111", new GregorianCalendar(2030, 9, 1).getTime()));
        return order;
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
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00"), null);
        // Before setApproving(true) the stub declines, and the result is 2 rather than an
        // exception.
        assertEquals("2", result());

        processor.setApproving(true);
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00"), null);
        CreditCardResponse sale = (CreditCardResponse) gateway.getPaymentResponse();
        assertEquals("1", sale.getTransactionResult());
        assertEquals(6, sale.getAuthorizationCode().length());
        assertEquals("Z", sale.getAvsResponse());
        // The raw response is form-encoded text, so the success text is found as
        // responsetext=SUCCESS.
        assertTrue(sale.getRawResponse().contains("responsetext=SUCCESS"));
        String saleId = sale.getTransactionId();

        gateway.getSinglePaymentSupport().authorizeTxn(auth, order("20.00"), null);
        String authorization = gateway.getPaymentResponse().getTransactionId();
        gateway.getSinglePaymentSupport().captureTxn(auth, order("20.00"), previous(authorization));
        assertEquals("1", result());
        gateway.getSinglePaymentSupport().refundTxn(auth, order("4.00"), previous(saleId));
        assertEquals("1", result());
        gateway.getSinglePaymentSupport().voidTxn(auth, order("20.00"), previous(authorization));
        assertEquals("1", result());
        // A capture after the void is refused with result 3.
        gateway.getSinglePaymentSupport().captureTxn(auth, order("20.00"), previous(authorization));
        assertEquals("3", result());
    }

    @Test
    void customerVault() throws Exception
    {
        processor.setApproving(true);
        Order order = order("15.00");
        CXPaymentProfile card = new CXPaymentProfile(order);
        card.setMethodOfPayment(order.getMethodOfPayment());
        // No identifier is passed because the card creates a new vault record.
        gateway.getProfileSupport().addPaymentToProfile(auth, card, null);
        PreviousPaymentProfileIdentifier stored = new PreviousPaymentProfileIdentifier();
        stored.setPreviousPaymentProfileId(gateway.getProfileResponse().getPaymentProfileId());
        // The payment profile ID doubles as the customer profile ID for the calls below.
        stored.setPreviousCustomerProfileId(stored.getPreviousPaymentProfileId());
        assertEquals("4111111111111111", processor.getVaultRecord(stored.getPreviousPaymentProfileId()).get("ccnumber"));

        card.setMethodOfPayment(new CreditCard("5431111111111111", new GregorianCalendar(2031, 0, 1).getTime()));
        gateway.getProfileSupport().updatePayment(auth, card, stored);
        // The record stores expiry as month and two-digit year, so January 2031 becomes 0131.
        assertEquals("0131", processor.getVaultRecord(stored.getPreviousPaymentProfileId()).get("ccexp"));

        gateway.getProfileSupport().authCaptureProfileTxn(auth, order, stored, null);
        assertEquals("1", result());
        gateway.getProfileSupport().authorizeProfileTxn(auth, order, stored, null);
        assertEquals("1", result());

        gateway.getProfileSupport().deletePayment(auth, stored);
        // After deletion the stub holds no record under that ID.
        assertNull(processor.getVaultRecord(stored.getPreviousPaymentProfileId()));
        gateway.getProfileSupport().authCaptureProfileTxn(auth, order, stored, null);
        // A charge on the deleted vault record is refused with result 3.
        assertEquals("3", result());
    }
}
