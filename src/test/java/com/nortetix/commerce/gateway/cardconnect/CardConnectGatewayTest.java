/*
 * Runs the CardConnect gateway against a local stub processor that starts with two terminals.
 * Unlike the Braintree gateway, a declined payment here does not throw; the response carries
 * result C and the processor's text, while approvals give A. The card test chains authorization,
 * capture, lookup, refund and void through transaction IDs taken from each response. The profile
 * test builds one profile with two cards, charges it, then deletes a card and the profile.
 */
package com.nortetix.commerce.gateway.cardconnect;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;

import com.nortetix.commerce.gateway.CreditCardResponse;
import com.nortetix.commerce.input.AddressPaymentProfile;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.Customer;
import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.stubs.CardConnectStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CardConnectGatewayTest
{
    private CardConnectStub processor;
    private CardConnectGateway gateway;
    private final CardConnectAuth auth = new CardConnectAuth();

    @BeforeEach
    void setUp() throws Exception
    {
        // These two terminal IDs are exactly what the terminal list test expects back, in this
        // order.
        processor = new CardConnectStub(0, List.of("T1000", "T2000"));
        // A new gateway per test, pointed at the stub through setEndpointUrl rather than a system
        // property.
        gateway = new CardConnectGateway();
        gateway.setEndpointUrl(processor.getUrl());
        auth.setApiUsername("testing");
        auth.setApiPassword("testing123");
        auth.setMerchantId("496160873888");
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
        order.setCustomer(new Customer());
        // Month 11 is December, so the card expires in December 2030.
        order.setMethodOfPayment(new CreditCard("4444333322221111", new GregorianCalendar(2030, 11, 1).getTime()));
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
        assertEquals("C", result());
        // The decline text is read from the gateway's parsed response map under the resptext key.
        assertEquals("Do not honor", gateway.getResponseMap().get("resptext"));

        processor.setApproving(true);
        // The gateway's state from the declined call is reset before the approved calls.
        gateway.reset();
        gateway.getSinglePaymentSupport().authorizeTxn(auth, order("25.50"), null);
        CreditCardResponse response = (CreditCardResponse) gateway.getPaymentResponse();
        assertEquals("A", response.getTransactionResult());
        assertEquals(6, response.getAuthorizationCode().length());
        assertNotNull(response.getAvsResponse());
        String authorization = response.getTransactionId();
        gateway.getSinglePaymentSupport().captureTxn(auth, order("25.50"), previous(authorization));
        assertEquals("A", result());
        // Looking up the authorization after capture shows its state as Captured.
        gateway.getTransactionDetails(auth, authorization);
        assertEquals("Captured", gateway.getRespAttribute("state"));
        // A partial refund of 5.00 against the 25.50 capture; the response echoes the refunded
        // amount.
        gateway.getSinglePaymentSupport().refundTxn(auth, order("5.00"), previous(authorization));
        assertEquals("A", result());
        assertEquals("5.00", gateway.getRespAttribute("amount"));

        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("7.00"), null);
        String sale = gateway.getPaymentResponse().getTransactionId();
        gateway.getSinglePaymentSupport().voidTxn(auth, order("7.00"), previous(sale));
        assertEquals("A", result());
        // Capturing a sale that was just voided is refused with result C.
        gateway.getSinglePaymentSupport().captureTxn(auth, order("7.00"), previous(sale));
        assertEquals("C", result());

        gateway.getSinglePaymentSupport().refundTxn(auth, order("3.00"), previous(""));
        assertEquals("A", result());
        // The raw response is the JSON text, so the requested refund amount can be found in it.
        assertTrue(gateway.getPaymentResponse().getRawResponse().contains("\"amount\":\"3.00\""));
    }

    @Test
    void profiles() throws Exception
    {
        processor.setApproving(true);
        // The first card is given as account number and expiry on the profile itself.
        CardConnectCustomerProfile customer = new CardConnectCustomerProfile(new Customer());
        customer.setAccountId("4444333322221111");
        customer.setExpiry("1230");
        gateway.getProfileSupport().createProfile(auth, customer);
        String profileId = gateway.getProfileResponse().getProfileId();
        // The first card on a new profile gets payment profile ID 1 and the next one gets 2.
        assertEquals("1", gateway.getProfileResponse().getPaymentProfileId());

        PreviousPaymentProfileIdentifier stored = new PreviousPaymentProfileIdentifier();
        stored.setPreviousCustomerProfileId(profileId);
        AddressPaymentProfile secondCard = new AddressPaymentProfile();
        secondCard.setMethodOfPayment(new CreditCard("5555444433332222", new GregorianCalendar(2031, 5, 1).getTime()));
        gateway.getProfileSupport().addPaymentToProfile(auth, secondCard, stored);
        assertEquals("2", gateway.getProfileResponse().getPaymentProfileId());

        stored.setPreviousPaymentProfileId("2");
        // Month 0 is January, so the replacement card expires in January 2032; the retrieval below
        // checks both the new number and this date.
        secondCard.setMethodOfPayment(new CreditCard("5555444433334444", new GregorianCalendar(2032, 0, 1).getTime()));
        gateway.getProfileSupport().updatePayment(auth, secondCard, stored);
        PaymentProfile retrieved = gateway.getProfileSupport().retrievePaymentFromProfile(auth, stored);
        assertTrue(((CreditCard) retrieved.getMethodOfPayment()).getCardNumber().endsWith("4444"));
        assertEquals(new GregorianCalendar(2032, 0, 1).getTime(), ((CreditCard) retrieved.getMethodOfPayment()).getExpirationDate());

        CustomerProfile profile = gateway.getProfileSupport().retrieveProfile(auth, stored);
        assertEquals(profileId, profile.getProfileId());
        // Both cards belong to the profile at this point.
        assertEquals(2, profile.getPaymentProfiles().size());

        gateway.getProfileSupport().authorizeProfileTxn(auth, order("12.00"), stored, null);
        assertEquals("A", result());
        String authorization = gateway.getPaymentResponse().getTransactionId();
        gateway.getProfileSupport().captureProfileTxn(auth, order("12.00"), stored, previous(authorization));
        assertEquals("A", result());
        gateway.getProfileSupport().authCaptureProfileTxn(auth, order("4.00"), stored, null);
        assertEquals("A", result());

        // Deletes only card 2, the one named in stored, leaving one card on the profile.
        gateway.getProfileSupport().deletePayment(auth, stored);
        assertEquals("Profile Deleted", gateway.getRespAttribute("resptext"));
        assertEquals(1, gateway.getProfileSupport().retrieveProfile(auth, stored).getPaymentProfiles().size());
        gateway.getProfileSupport().deleteProfile(auth, stored);
        // With the profile gone, a charge against it declines with C instead of throwing.
        gateway.getProfileSupport().authCaptureProfileTxn(auth, order("4.00"), stored, null);
        assertEquals("C", result());
    }

    @Test
    void terminalsAndTheirList() throws Exception
    {
        gateway.listGatewayTerminals(auth);
        // The terminal list is returned as a JSON array holding one object with an id per
        // terminal, in the stub's order.
        assertEquals("[{\"id\":\"T1000\"},{\"id\":\"T2000\"}]", gateway.parseTerminalList());
    }
}
