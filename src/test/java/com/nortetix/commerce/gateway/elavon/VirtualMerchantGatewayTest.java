/*
 * Drives VirtualMerchantGateway against a local VirtualMerchantStub. The stub is built with the
 * same merchant id, user name and PIN that the test writes into its authentication, so each test
 * controls how the processor answers. Each test builds orders with the shared helpers and sends
 * them through one of the gateway's support facades: single payment, AVS only, partial
 * authorization, profile or recurring. It then checks the typed response, the raw response map
 * keyed by ssl_ field names, or the message of the thrown PaymentAuthorizationException. Follow-up
 * requests take their transaction id from the previous response, and the gateway is reset before
 * each one.
 */
package com.nortetix.commerce.gateway.elavon;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.List;

import com.nortetix.commerce.gateway.CreditCardResponse;
import com.nortetix.commerce.gateway.PartialAuthorizationSupport;
import com.nortetix.commerce.gateway.PaymentAuthorizationException;
import com.nortetix.commerce.gateway.elavon.input.VirtualMerchantGatewayAuthentication;
import com.nortetix.commerce.gateway.elavon.input.VirtualMerchantTipOrder;
import com.nortetix.commerce.input.BankAccount;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.Customer;
import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.commerce.input.PreviousSubscriptionIdentifier;
import com.nortetix.commerce.input.Subscription;
import com.nortetix.stubs.VirtualMerchantStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class VirtualMerchantGatewayTest
{
    /**
     * Created fresh for every test in setUp and closed in tearDown; its URL is where the gateway
     * sends requests.
     */
    private VirtualMerchantStub processor;
    private VirtualMerchantGateway gateway;
    /**
     * JUnit builds a new test instance for each test method by default, so the wrong password set
     * in processorErrorNamesItself does not leak into other tests.
     */
    private final VirtualMerchantGatewayAuthentication auth = new VirtualMerchantGatewayAuthentication();

    @BeforeEach
    void setUp() throws Exception
    {
        // These three values are the ones written into auth below; processorErrorNamesItself
        // changes the password so that they no longer agree.
        processor = new VirtualMerchantStub(0, "009999", "webpage", "PIN123");
        gateway = new VirtualMerchantGateway();
        gateway.setEndpointUrl(processor.getUrl());
        auth.setMerchantId("009999");
        auth.setApiUsername("webpage");
        auth.setApiPassword("PIN123");
    }

    @AfterEach
    void tearDown()
    {
        processor.close();
    }

    /**
     * Generic so a VirtualMerchantTipOrder is filled the same way and comes back as its own type,
     * which keeps setTip callable. Every order gets the same billing street, zip and card.
     * GregorianCalendar months start at zero, so 11 makes the expiry December 2030.
     */
    private static <T extends Order> T order(T order, String amount)
    {
        order.setAmount(new BigDecimal(amount));
        Customer customer = new Customer();
        customer.getBillingAddress().setAddress("1 Main St");
        customer.getBillingAddress().setZip("30301");
        order.setCustomer(customer);
        order.setMethodOfPayment(new CreditCard("4000000000000002", new GregorianCalendar(2030, 11, 1).getTime()));
        return order;
    }

    private static Order order(String amount)
    {
        return order(new Order(), amount);
    }

    /**
     * Either argument may be null: most calls pass no reference, and one refund passes neither to
     * get a standalone credit.
     */
    private static PreviousOrderIdentifier previous(String transactionId, String reference)
    {
        PreviousOrderIdentifier previous = new PreviousOrderIdentifier();
        previous.setPreviousTransactionId(transactionId);
        previous.setPreviousReferenceId(reference);
        return previous;
    }

    /**
     * Reads the id from the gateway's current payment response, so callers must capture it before
     * sending the next request.
     */
    private String transactionId()
    {
        return gateway.getPaymentResponse().getTransactionId();
    }

    @Test
    void cardAndBankPayments() throws Exception
    {
        // The stub declines until setApproving(true) is called, and the decline text becomes the
        // exception message.
        PaymentAuthorizationException declined = assertThrows(PaymentAuthorizationException.class,
                () -> gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00"), null));
        assertEquals("DECLINED", declined.getMessage());

        processor.setApproving(true);
        // Each follow-up request on the same gateway is preceded by reset, so the responses
        // checked afterwards belong to the call just made.
        gateway.reset();
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00"), null);
        CreditCardResponse sale = (CreditCardResponse) gateway.getPaymentResponse();
        assertEquals("0", sale.getTransactionResult());
        assertEquals("Y", sale.getAvsResponse());
        assertNotNull(sale.getAuthorizationCode());
        String saleId = sale.getTransactionId();

        gateway.reset();
        gateway.getSinglePaymentSupport().authorizeTxn(auth, order("20.00"), null);
        String authorization = transactionId();
        gateway.reset();
        // Captures 18.00 of the 20.00 authorization, and the response map echoes the captured
        // amount.
        gateway.getSinglePaymentSupport().captureTxn(auth, order("18.00"), previous(authorization, null));
        assertEquals("18.00", gateway.getResponseMap().get("ssl_amount"));
        gateway.reset();
        // Uses the same authorization id but is flagged as a tip: the 3.00 is expected on top of
        // the 18.00 already captured, giving 21.00.
        VirtualMerchantTipOrder tip = order(new VirtualMerchantTipOrder(), "3.00");
        tip.setTip(true);
        gateway.getSinglePaymentSupport().captureTxn(auth, tip, previous(authorization, null));
        assertEquals("21.00", gateway.getResponseMap().get("ssl_amount"));

        gateway.reset();
        // A refund to a BankAccount against the earlier card sale; only the amount is checked.
        Order returned = order("4.00");
        returned.setMethodOfPayment(new BankAccount());
        gateway.getSinglePaymentSupport().refundTxn(auth, returned, previous(saleId, null));
        assertEquals("4.00", gateway.getResponseMap().get("ssl_amount"));
        gateway.reset();
        // With neither a transaction id nor a reference, the refund is expected to go out as the
        // cccredit transaction type.
        gateway.getSinglePaymentSupport().refundTxn(auth, order("2.50"), previous(null, null));
        assertEquals("cccredit", gateway.getResponseMap().get("ssl_transaction_type"));
        gateway.reset();
        // The void carries the earlier sale's id with the reference "card". A second void of the
        // same sale must fail, which the assertThrows below checks.
        gateway.getSinglePaymentSupport().voidTxn(auth, order("10.00"), previous(saleId, "card"));
        assertEquals("0", gateway.getPaymentResponse().getTransactionResult());
        gateway.reset();
        assertThrows(PaymentAuthorizationException.class, () -> gateway.getSinglePaymentSupport().voidTxn(auth, order("10.00"), previous(saleId, "card")));

        gateway.reset();
        // An ACH sale built from a fully populated BankAccount, later voided with the reference
        // "ACH" instead of "card".
        Order ach = order("30.00");
        BankAccount account = new BankAccount();
        account.setAccountNumber("123456789");
        account.setAbaRoutingNumber("061000104");
        account.setAccountType("Checking");
        account.setAccountHolderName("Pat Lee");
        ach.setMethodOfPayment(account);
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, ach, null);
        String achId = transactionId();
        gateway.reset();
        gateway.getSinglePaymentSupport().voidTxn(auth, ach, previous(achId, "ACH"));
        assertEquals("0", gateway.getPaymentResponse().getTransactionResult());

        gateway.reset();
        // The AVS-only check sends a zero amount and expects a Y address match on the credit card
        // response.
        gateway.getAvsOnlySupport().addressVerificationTransaction(auth, order("0.00"));
        assertEquals("Y", ((CreditCardResponse) gateway.getPaymentResponse()).getAvsResponse());
    }

    @Test
    void partialAuthorizationAmounts() throws Exception
    {
        processor.setApproving(true);
        // With a 60.00 limit and a 100.00 request, 60.00 is approved and 100.00 - 60.00 = 40.00
        // remains. Partial authorization must be switched on before the sale.
        processor.setCardLimit(new BigDecimal("60.00"));
        PartialAuthorizationSupport partial = gateway.getPartialAuthorizationSupport();
        partial.setPartialAuthorization(true);
        gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("100.00"), null);
        assertEquals("60.00", partial.getApprovedAmount());
        assertEquals("100.00", partial.getRequestedAmount());
        assertEquals("40.00", partial.getRemainingBalance());
    }

    @Test
    void cardTokens() throws Exception
    {
        processor.setApproving(true);
        CustomerProfile profile = new CustomerProfile(new Customer());
        PaymentProfile card = new PaymentProfile();
        card.setMethodOfPayment(new CreditCard("4000000000000002", new GregorianCalendar(2030, 11, 1).getTime()));
        profile.setPaymentProfiles(List.of(card));
        // Tokenizes the profile's single card. The returned payment profile id is the token for
        // every later call and must be 16 characters long.
        gateway.getProfileSupport().createProfile(auth, profile);
        PreviousPaymentProfileIdentifier token = new PreviousPaymentProfileIdentifier();
        token.setPreviousPaymentProfileId(gateway.getProfileResponse().getPaymentProfileId());
        assertEquals(16, token.getPreviousPaymentProfileId().length());

        gateway.reset();
        gateway.getProfileSupport().updateProfile(auth, profile, token);
        gateway.reset();
        gateway.getProfileSupport().authCaptureProfileTxn(auth, order("15.00"), token, null);
        assertEquals("0", gateway.getPaymentResponse().getTransactionResult());
        gateway.reset();
        // After the delete, an update with the same token fails, and the stub's message is passed
        // through unchanged.
        gateway.getProfileSupport().deleteProfile(auth, token);
        gateway.reset();
        PaymentAuthorizationException unknown = assertThrows(PaymentAuthorizationException.class, () -> gateway.getProfileSupport().updateProfile(auth, profile, token));
        assertEquals("FAILURE: Token not found", unknown.getMessage());
    }

    @Test
    void installmentSubscriptions() throws Exception
    {
        Subscription subscription = new Subscription();
        subscription.setOrder(order("9.99"));
        subscription.setAmount(new BigDecimal("9.99"));
        subscription.setOccurrences(12);
        subscription.setPeriod("monthly");
        // Month 3 is April, so the start date is 30 April 2027. There is no setApproving call in
        // this test, yet the subscription calls are expected to succeed.
        subscription.setStartDate(new GregorianCalendar(2027, 3, 30).getTime());
        gateway.getRecurringPaymentSupport().createSubscription(auth, subscription);
        PreviousSubscriptionIdentifier installment = new PreviousSubscriptionIdentifier();
        installment.setPreviousSubscriptionId((String) gateway.getRecurringPaymentResponse().getSubscriptionId());
        // The lower-case period is sent as an upper-case billing cycle.
        assertEquals("MONTHLY", gateway.getResponseMap().get("ssl_billing_cycle"));

        gateway.reset();
        // The hyphenated period is expected back as SEMIMONTHLY, with the hyphen removed.
        subscription.setPeriod("semi-monthly");
        gateway.getRecurringPaymentSupport().updateSubscription(auth, subscription, installment);
        assertEquals("SEMIMONTHLY", gateway.getResponseMap().get("ssl_billing_cycle"));
        gateway.reset();
        gateway.getRecurringPaymentSupport().cancelSubscription(auth, subscription, installment);
        gateway.reset();
        // Cancelling an installment plan that is already cancelled must fail.
        assertThrows(PaymentAuthorizationException.class, () -> gateway.getRecurringPaymentSupport().cancelSubscription(auth, subscription, installment));
    }

    @Test
    void processorErrorNamesItself()
    {
        // The credentials no longer match the stub's, so the stub's error name and its description
        // come back joined as the message.
        auth.setApiPassword("wrong");
        PaymentAuthorizationException error = assertThrows(PaymentAuthorizationException.class,
                () -> gateway.getSinglePaymentSupport().authCaptureTxn(auth, order("10.00"), null));
        assertEquals("Invalid Credentials: The credentials supplied in the authorization request are invalid.", error.getMessage());
    }
}
