/*
 * Repeats the SecurePay scenarios against SecurePayXMLGateway and the same SecurePayStub. Some
 * results are checked in the raw XML from getLastResponse rather than only in typed responses. The
 * single-payment test follows the same sequence as the non-XML test. The other test chains a
 * quarterly subscription with a stored payor that moves from a bank account to a card.
 */
package com.nortetix.commerce.gateway.securepay;

import com.nortetix.commerce.gateway.CreditCardResponse;
import com.nortetix.commerce.gateway.PaymentAuthorizationException;
import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PreviousSubscriptionIdentifier;
import com.nortetix.stubs.SecurePayStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.nortetix.commerce.gateway.securepay.SecurePayFixtures.account;
import static com.nortetix.commerce.gateway.securepay.SecurePayFixtures.card;
import static com.nortetix.commerce.gateway.securepay.SecurePayFixtures.order;
import static com.nortetix.commerce.gateway.securepay.SecurePayFixtures.payor;
import static com.nortetix.commerce.gateway.securepay.SecurePayFixtures.previous;
import static com.nortetix.commerce.gateway.securepay.SecurePayFixtures.stored;
import static com.nortetix.commerce.gateway.securepay.SecurePayFixtures.subscription;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecurePayXMLGatewayTest
{
    private SecurePayStub processor;
    /**
     * A new test instance per test method gives each test its own gateway, which setUp points at
     * that test's stub.
     */
    private final SecurePayXMLGateway gateway = new SecurePayXMLGateway();
    private final GatewayAuthentication auth = SecurePayFixtures.auth();

    @BeforeEach
    void setUp() throws Exception
    {
        processor = new SecurePayStub(0, "ABC0001", "abc123");
        gateway.setEndpointUrl(processor.getUrl());
    }

    @AfterEach
    void tearDown()
    {
        processor.close();
    }

    private String transactionId()
    {
        return gateway.getPaymentResponse().getTransactionId();
    }

    @Test
    void singlePayments() throws Exception
    {
        PaymentAuthorizationException declined = assertThrows(PaymentAuthorizationException.class,
                () -> gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00", card("4444333322221111")), null));
        // The XML variant's decline message is the bare text, without the code that the other
        // gateway puts in front.
        assertEquals("Do Not Honour", declined.getMessage());

        processor.setApproving(true);
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00", card("4444333322221111")), null);
        assertEquals("00", gateway.getPaymentResponse().getTransactionResult());
        String payment = transactionId();
        gateway.getSinglePaymentSupport().refundTxn(auth, order("4.00", card("4444333322221111")), previous(payment));
        // The refund's success is read from the approved element of the raw XML reply.
        assertTrue(gateway.getLastResponse().contains("<approved>Yes</approved>"));

        // Card present only for this one sale; the void then references it and carries no payment
        // method.
        gateway.setCardPresent(true);
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("3.00", card("5555444433332222")), null);
        gateway.setCardPresent(false);
        gateway.getSinglePaymentSupport().voidTxn(auth, order("3.00", null), previous(transactionId()));

        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("50.00", account(false)), null);
        // The debit's id is read inline, so this refund must stay directly after the debit.
        gateway.getSinglePaymentSupport().refundTxn(auth, order("50.00", account(true)), previous(transactionId()));

        Order antifraud = order("20.00", card("4444333322221111"));
        // Here a billing zip, rather than an IP address, makes the order an antifraud payment with
        // AVS response 000.
        antifraud.getCustomer().getBillingAddress().setZip("2000");
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, antifraud, null);
        assertEquals("000", ((CreditCardResponse) gateway.getPaymentResponse()).getAvsResponse());

        gateway.getSinglePaymentSupport().authorizeTxn(auth, order("30.00", card("4444333322221111")), null);
        String preauth = transactionId();
        gateway.getSinglePaymentSupport().captureTxn(auth, order("30.00", card("4444333322221111")), previous(preauth));
        // A second capture of the same preauthorization must fail.
        assertThrows(PaymentAuthorizationException.class,
                () -> gateway.getSinglePaymentSupport().captureTxn(auth, order("30.00", card("4444333322221111")), previous(preauth)));
    }

    @Test
    void subscriptionsAndPayors() throws Exception
    {
        // Quarterly is stored as interval 4, and the subscription's card number is copied into the
        // payor record.
        gateway.getRecurringPaymentSupport().createSubscription(auth, subscription("SUB-2", "Quarterly"));
        assertEquals("SUB-2", gateway.getRecurringPaymentResponse().getSubscriptionId());
        assertEquals("4", processor.getPayor("SUB-2").get("paymentInterval"));
        assertEquals("4444333322221111", processor.getPayor("SUB-2").get("cardNumber"));
        PreviousSubscriptionIdentifier subscription = new PreviousSubscriptionIdentifier();
        subscription.setPreviousSubscriptionId("SUB-2");
        // Cancelling deletes the payor record kept under SUB-2.
        gateway.getRecurringPaymentSupport().cancelSubscription(auth, subscription("SUB-2", "Quarterly"), subscription);
        assertNull(processor.getPayor("SUB-2"));

        // The payor is created with a bank account and then switched to a card, whose number the
        // stub record shows.
        gateway.getProfileSupport().addPaymentToProfile(auth, payor("PAYOR-8", account(false)), null);
        assertEquals("PAYOR-8", gateway.getProfileResponse().getProfileId());
        gateway.getProfileSupport().updatePayment(auth, payor("PAYOR-8", card("4444333322221111")), stored("PAYOR-8"));
        assertEquals("4444333322221111", processor.getPayor("PAYOR-8").get("cardNumber"));
        processor.setApproving(true);
        gateway.getProfileSupport().authCaptureProfileTxn(auth, order("12.00", null), stored("PAYOR-8"), null);
        // 12.00 is sent as 1200, the amount in cents.
        assertTrue(gateway.getLastResponse().contains("<amount>1200</amount>"));
        gateway.getProfileSupport().deletePayment(auth, stored("PAYOR-8"));
        assertNull(processor.getPayor("PAYOR-8"));
    }
}
