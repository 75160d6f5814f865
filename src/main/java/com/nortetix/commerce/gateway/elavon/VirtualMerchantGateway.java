/*
 * Builds XML payment requests for a card gateway, posts them over HTTPS and turns the XML reply
 * into a response map that the response accessors read. Each public support object adds named
 * fields for one operation (sale, authorization, capture, void, refund, AVS check, installment
 * plan or card token) and then calls performTransaction. performTransaction serializes the
 * required and optional fields into a single root element, picks the endpoint and stores the raw
 * reply. parseResponse then fills the response map and throws PaymentAuthorizationException on an
 * error or decline. Callers must run an operation before reading any response object, since every
 * accessor reads the same shared map.
 */
package com.nortetix.commerce.gateway.elavon;

import com.nortetix.commerce.gateway.AVSOnlySupport;
import com.nortetix.commerce.gateway.CreditCardResponse;
import com.nortetix.commerce.gateway.Gateway;
import com.nortetix.commerce.gateway.PartialAuthorizationSupport;
import com.nortetix.commerce.gateway.PaymentAuthorizationException;
import com.nortetix.commerce.gateway.PaymentIOException;
import com.nortetix.commerce.gateway.PaymentResponse;
import com.nortetix.commerce.gateway.ProfileResponse;
import com.nortetix.commerce.gateway.ProfileSupport;
import com.nortetix.commerce.gateway.RecurringPaymentResponse;
import com.nortetix.commerce.gateway.RecurringPaymentSupport;
import com.nortetix.commerce.gateway.SinglePaymentSupport;
import com.nortetix.commerce.gateway.elavon.input.VirtualMerchantGatewayAuthentication;
import com.nortetix.commerce.gateway.elavon.input.VirtualMerchantTipOrder;
import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.BankAccount;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.MethodOfPayment;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;
import com.nortetix.commerce.input.PreviousCustomerProfileIdentifier;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.commerce.input.PreviousSubscriptionIdentifier;
import com.nortetix.commerce.input.PreviousTransactionIdentifier;
import com.nortetix.commerce.input.ShippingProfile;
import com.nortetix.commerce.input.Subscription;
import com.nortetix.io.IOUtils;
import com.nortetix.io.SimpleXMLWriter;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gateway implementation whose support objects are anonymous inner classes. They share this
 * instance's field maps, response map and partialAuthorization flag, so one instance carries the
 * state of the operation in progress.
 */
public class VirtualMerchantGateway extends Gateway {

    private static final Logger log = Logger.getLogger(VirtualMerchantGateway.class.getName());
    /**
     * Name of the outer XML element that wraps every request field, passed to createXMLPost by
     * performTransaction.
     */
    public static final String XML_ROOT = "txn";
    /**
     * Used only when no endpoint URL has been set and test mode is on; otherwise PRODUCTION_URL is
     * used unless an explicit endpoint overrides both.
     */
    private static final String TEST_URL = "https://api.demo.convergepay.com/VirtualMerchantDemo/processxml.do";
    private static final String PRODUCTION_URL = "https://api.convergepay.com/VirtualMerchant/processxml.do";
    /**
     * Pattern for the installment next-payment date, giving a two-digit month, two-digit day and
     * four-digit year, ten characters in all, which fits the limit of 10 passed with
     * ssl_next_payment_date. This single static instance is shared by all gateway instances.
     */
    public final static SimpleDateFormat START_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Read when any sale, authorization, capture or profile charge adds its optional fields. When
     * true, ssl_partial_auth_indicator is sent.
     */
    private boolean partialAuthorization = false;

    /**
     * Each call returns a new adapter, but all of them read and write the outer
     * partialAuthorization field. A flag set through one adapter is therefore seen by later calls
     * that fetch a fresh one, and the amount getters read whatever reply was parsed last.
     */
    @Override
    public PartialAuthorizationSupport getPartialAuthorizationSupport() {
        return new PartialAuthorizationSupport() {
            @Override
            public String getRemainingBalance() {
                // Present in the map only if the last reply carried ssl_balance_due; otherwise the
                // map lookup returns null.
                return getResponseMap().get("ssl_balance_due");
            }

            @Override
            public String getRequestedAmount() {
                return getResponseMap().get("ssl_requested_amount");
            }

            @Override
            public String getApprovedAmount() {
                return getResponseMap().get("ssl_amount");
            }

            @Override
            public String getSplitTenderId() {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public boolean isPartialAuthorization() {
                return partialAuthorization;
            }

            @Override
            public void setPartialAuthorization(boolean partialAuthorization) {
                // Writes the enclosing instance's field, not a field of the anonymous class, so
                // the setting outlives this adapter object.
                VirtualMerchantGateway.this.partialAuthorization = partialAuthorization;
            }
        };
    }

    public AVSOnlySupport getAvsOnlySupport() {
        return new AVSOnlySupport() {
            @Override
            public void addressVerificationTransaction(GatewayAuthentication auth, Order order) throws PaymentAuthorizationException, PaymentIOException {
                log.info("AVS only transaction");
                String transactionType = "ccavsonly";

                CreditCard card = (CreditCard) order.getMethodOfPayment();
                // A card-present request sends raw track data flagged ssl_card_present=Y.
                // Otherwise the keyed card number and expiry are sent, and the expiry is formatted
                // MMyy to fit the limit of 4.
                if (isCardPresent()) {
                    String trackData;
                    // Track data is chosen in a fixed order: the full swipe first, then track 1,
                    // then track 2. If all three are null, track 2's null is what gets passed as
                    // the required value.
                    if (card.getSwipe() != null) {
                        trackData = card.getSwipe();
                    } else if (card.getTrack1() != null) {
                        trackData = card.getTrack1();
                    } else {
                        trackData = card.getTrack2();
                    }
                    // Arguments go in the order merchant id, password, username, matching
                    // _addRequiredFieldsForTransaction's (merchantId, pin, userId) parameters, so
                    // the password becomes ssl_pin.
                    _addRequiredFieldsForTransaction(transactionType, ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername());
                    addRequiredField("ssl_track_data", trackData, 76, "Track Data");
                    addRequiredField("ssl_card_present", "Y", 1, "Card Present Indicator");
                } else {
                    _addRequiredFieldsForTransaction(transactionType, ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername());
                    addRequiredField("ssl_card_number", card.getCardNumber(), 19, "Credit Card Number");
                    addRequiredField("ssl_exp_date", new SimpleDateFormat("MMyy").format(card.getExpirationDate()), 4, "Credit Card Expiry Date");
                }
                // AVS needs ssl_avs_address and ssl_avs_zip, which are among the optional sale
                // fields, so this call supplies the address being verified.
                addOptionalFieldsForSaleOrAuth(getPartialAuthorizationSupport().isPartialAuthorization(), order);
                // Sends the request and parses the reply. A declined check surfaces as
                // PaymentAuthorizationException thrown from parseResponse.
                performTransaction();

            }
        };
    }

    /**
     * Each method fills the field maps for one request and then posts it. The previous identifiers
     * are cast to PreviousOrderIdentifier where transaction ids are read, so other identifier
     * types fail with ClassCastException.
     */
    @Override
    public SinglePaymentSupport getSinglePaymentSupport() {
        return new SinglePaymentSupport() {
            @Override
            public void authCaptureTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
                MethodOfPayment methodOfPayment = order.getMethodOfPayment();
                // Dispatch is by payment type: a CreditCard becomes ccsale and a BankAccount
                // becomes ecspurchase. Any other method of payment matches neither branch, so
                // nothing is posted and the method returns without error.
                if (methodOfPayment instanceof CreditCard) {
                    CreditCard creditCard = (CreditCard) methodOfPayment;
                    addFieldsForSaleOrAuth("ccsale", auth, order);
                    performTransaction();
                } else if (methodOfPayment instanceof BankAccount) {
                    BankAccount account = (BankAccount) methodOfPayment;
                    // The ACH path sends credentials, amount and bank details through
                    // addRequiredFieldsForACH. No AVS, CVV or partial-authorization fields are
                    // added.
                    addFieldsForACH("ecspurchase", auth, order);
                    performTransaction();
                }

            }

            // Always builds a card request through addFieldsForSaleOrAuth, which casts the method
            // of payment to CreditCard, so a bank account here throws ClassCastException before
            // anything is sent.
            @Override
            public void authorizeTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
                addFieldsForSaleOrAuth("ccauthonly", auth, order);
                performTransaction();
            }

            @Override
            public void captureTxn(GatewayAuthentication auth, Order order, PreviousTransactionIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
                // The tip path is taken only when the order is a VirtualMerchantTipOrder whose
                // hasTip() is true. A tip order without a tip falls through to an ordinary
                // completion.
                if (order instanceof VirtualMerchantTipOrder && (((VirtualMerchantTipOrder) order).hasTip())) {
                    addRequiredFieldsForRefundOrCapture("ccupdatetip", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername(), ((PreviousOrderIdentifier) previous).getPreviousTransactionId());
                    // The order's amount is sent as ssl_tip_amount, so on this path the order
                    // carries the tip itself rather than a sale total. A null amount yields a null
                    // required value.
                    addRequiredField("ssl_tip_amount", order.getAmount() == null ? null : order.getAmount().toPlainString(), 13, "Tip Amount");
                    addOptionalFieldsForSaleOrAuth(getPartialAuthorizationSupport().isPartialAuthorization(), order);
                } else {
                    // cccomplete references the original authorization by ssl_txn_id.
                    // addOptionalFieldsForRefundOrCapture sends ssl_amount only when the order
                    // amount is non-null, so a null amount leaves the amount out of the request.
                    addRequiredFieldsForRefundOrCapture("cccomplete", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername(), ((PreviousOrderIdentifier) previous).getPreviousTransactionId());
                    addOptionalFieldsForRefundOrCapture(order.getAmount());
                    addOptionalFieldsForSaleOrAuth(getPartialAuthorizationSupport().isPartialAuthorization(), order);
                }
                performTransaction();
            }

            @Override
            public void voidTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
                // The previous reference id acts as a type marker: "ACH", in any letter case,
                // sends an ecsvoid, and every other value sends a ccvoid. Both carry only
                // credentials and the transaction id.
                if (previous.getPreviousReferenceId().equalsIgnoreCase("ACH")) {
                    addRequiredFieldsForVoid("ecsvoid", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername(), previous.getPreviousTransactionId());
                    performTransaction();
                } else {
                    addRequiredFieldsForVoid("ccvoid", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername(), previous.getPreviousTransactionId());
                    performTransaction();
                }

            }

            @Override
            public void refundTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
                // A credit card on the order produces an unlinked cccredit carrying the card data
                // and amount, without referencing the earlier transaction. Any other payment type
                // produces a ccreturn tied to the previous transaction id, with an optional
                // amount.
                if (order.getMethodOfPayment() instanceof CreditCard) {
                    CreditCard card = (CreditCard) order.getMethodOfPayment();
                    if (isCardPresent()) {
                        String trackData;
                        if (card.getSwipe() != null) {
                            trackData = card.getSwipe();
                        } else if (card.getTrack1() != null) {
                            trackData = card.getTrack1();
                        } else {
                            trackData = card.getTrack2();
                        }
                        addRequiredFieldsForUnlinkedCardPresentRefund("cccredit", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername(), trackData, order.getAmount());
                        // Refunds always pass false, so ssl_partial_auth_indicator is never added
                        // regardless of the shared flag.
                        addOptionalFieldsForSaleOrAuth(false, order);
                    } else {
                        addRequiredFieldsForUnlinkedRefund("cccredit", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername(), card.getCardNumber(), card.getExpirationDate(), order.getAmount());
                        addOptionalFieldsForSaleOrAuth(false, order);
                    }

                } else {
                    addRequiredFieldsForRefundOrCapture("ccreturn", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername(), previous.getPreviousTransactionId());
                    addOptionalFieldsForRefundOrCapture(order.getAmount());
                }
                performTransaction();
            }
        };
    }

    /**
     * Shared by ccsale and ccauthonly. It selects track data or keyed card data by isCardPresent()
     * and then appends the AVS, customer, invoice, tax, CVV and partial-auth fields. It needs a
     * CreditCard payment and a VirtualMerchantGatewayAuthentication.
     */
    private void addFieldsForSaleOrAuth(String transactionType, GatewayAuthentication auth, Order order) {
        CreditCard card = (CreditCard) order.getMethodOfPayment();
        if (isCardPresent()) {
            String trackData;
            if (card.getSwipe() != null) {
                trackData = card.getSwipe();
            } else if (card.getTrack1() != null) {
                trackData = card.getTrack1();
            } else {
                trackData = card.getTrack2();
            }
            // These helpers take (merchantId, userId, pin), so the username is passed before the
            // password here. That is the reverse of the direct _addRequiredFieldsForTransaction
            // calls elsewhere, and both orders end with the password in ssl_pin.
            addRequiredFieldsForCardPresentSaleOrAuth(transactionType, ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiUsername(), auth.getApiPassword(), trackData, order.getAmount());
        } else {
            addRequiredFieldsForCardNotPresentSaleOrAuth(transactionType, ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiUsername(), auth.getApiPassword(), card.getCardNumber(), card.getExpirationDate(), order.getAmount());
        }
        addOptionalFieldsForSaleOrAuth(getPartialAuthorizationSupport().isPartialAuthorization(), order);
    }

    /**
     * The auth must be a VirtualMerchantGatewayAuthentication and the payment a BankAccount.
     * Credentials and amount are added first, then the bank fields.
     */
    private void addFieldsForACH(String transactionType, GatewayAuthentication auth, Order order) {
        _addRequiredFieldsForSaleOrAuth(transactionType, ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiUsername(), auth.getApiPassword(), order.getAmount());
        addRequiredFieldsForACH((BankAccount) order.getMethodOfPayment());
    }

    @Override
    public RecurringPaymentSupport getRecurringPaymentSupport() {
        return new RecurringPaymentSupport() {

            // Builds a ccaddinstall request from the subscription's amount and the order's keyed
            // card. It then adds the count, first payment date, cycle, the end-of-month flag and
            // optional billing fields. The order's customer and billing address must be non-null.
            @Override
            public void createSubscription(GatewayAuthentication auth, Subscription subscription) throws PaymentAuthorizationException, PaymentIOException {
                Order order = subscription.getOrder();
                CreditCard card = (CreditCard) order.getMethodOfPayment();
                addRequiredFieldsForCardNotPresentSaleOrAuth("ccaddinstall", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiUsername(), auth.getApiPassword(), card.getCardNumber(), card.getExpirationDate(), subscription.getAmount());
                // The occurrence count is sent as decimal text, so 12 becomes "12". A null count
                // is passed as a null required value.
                addRequiredField("ssl_total_installments", subscription.getOccurrences() == null ? null : String.valueOf(subscription.getOccurrences()), 10, "Number of installments");
                Date startDate = subscription.getStartDate();
                // The start date becomes the next payment date in MM/dd/yyyy form through the
                // shared START_DATE_FORMAT.
                addRequiredField("ssl_next_payment_date", startDate == null ? null : START_DATE_FORMAT.format(startDate), 10, "Number of installments");
                // fromName throws PaymentAuthorizationException for an unrecognized period before
                // any request is sent. A null period yields null, which is passed on as the
                // billing cycle value.
                BillingCycle billingCycle = BillingCycle.fromName(subscription.getPeriod());
                addRequiredField("ssl_billing_cycle", billingCycle == null ? null : billingCycle.name(), 12, "Billing cycle");
                // Adds ssl_end_of_month as Y or N when there is a start date. This must follow the
                // billing-cycle lookup because the flag depends on the cycle.
                endOfMonthCheck(startDate, billingCycle);
                // Only the semimonthly cycle gets ssl_bill_on_half=1; every other cycle omits the
                // field.
                if (BillingCycle.SEMIMONTHLY.equals(billingCycle)) {
                    addRequiredField("ssl_bill_on_half", "1", 1, "Half-month setting");
                }
                Address billingAddress = order.getCustomer().getBillingAddress();
                addField("ssl_avs_address", billingAddress.getAddress(), 30);
                addField("ssl_avs_zip", billingAddress.getZip(), 9);
                addField("ssl_invoice_number", order.getInvoiceNumber(), 25);
                addField("ssl_first_name", billingAddress.getFirstName(), 30);
                addField("ssl_last_name", billingAddress.getLastName(), 30);
                performTransaction();
            }

            @Override
            public void updateSubscription(GatewayAuthentication auth, Subscription subscription, PreviousSubscriptionIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
                // The installment id from the earlier create is required so the gateway knows
                // which plan to change. The rest of the request mirrors createSubscription with
                // transaction type ccupdateinstall.
                addRequiredField("ssl_installment_id", previous.getPreviousSubscriptionId(), 50, "Subscription ID");
                Order order = subscription.getOrder();
                CreditCard card = (CreditCard) order.getMethodOfPayment();
                addRequiredFieldsForCardNotPresentSaleOrAuth("ccupdateinstall", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiUsername(), auth.getApiPassword(), card.getCardNumber(), card.getExpirationDate(), subscription.getAmount());
                addRequiredField("ssl_total_installments", subscription.getOccurrences() == null ? null : String.valueOf(subscription.getOccurrences()), 10, "Number of installments");
                addRequiredField("ssl_next_payment_date", subscription.getStartDate() == null ? null : START_DATE_FORMAT.format(subscription.getStartDate()), 10, "Number of installments");
                BillingCycle billingCycle = BillingCycle.fromName(subscription.getPeriod());
                addRequiredField("ssl_billing_cycle", billingCycle == null ? null : billingCycle.name(), 12, "Billing cycle");
                endOfMonthCheck(subscription.getStartDate(), billingCycle);
                if (BillingCycle.SEMIMONTHLY.equals(billingCycle)) {
                    addRequiredField("ssl_bill_on_half", "1", 1, "Half-month setting");
                }
                Address billingAddress = order.getCustomer().getBillingAddress();
                addField("ssl_avs_address", billingAddress.getAddress(), 30);
                addField("ssl_avs_zip", billingAddress.getZip(), 9);
                addField("ssl_invoice_number", order.getInvoiceNumber(), 25);
                addField("ssl_first_name", billingAddress.getFirstName(), 30);
                addField("ssl_last_name", billingAddress.getLastName(), 30);
                performTransaction();

            }

            @Override
            public void cancelSubscription(GatewayAuthentication auth, Subscription subscription, PreviousSubscriptionIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
                // Cancelling needs only credentials and the installment id. The Subscription
                // argument is not read.
                _addRequiredFieldsForTransaction("ccdeleteinstall", ((VirtualMerchantGatewayAuthentication) auth).getMerchantId(), auth.getApiPassword(), auth.getApiUsername());
                addRequiredField("ssl_installment_id", previous.getPreviousSubscriptionId(), 50, "Subscription ID");
                performTransaction();
            }

        };
    }

    /**
     * Decides whether the plan's start date falls on a month-end that later months may not have.
     * The check uses the default time zone through Calendar.getInstance(). When startDate is null,
     * no ssl_end_of_month field is added at all.
     */
    private void endOfMonthCheck(Date startDate, BillingCycle billingCycle) {
        if (startDate != null) {
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            // Y is sent for monthly-style cycles (MONTHLY, BIMONTHLY, QUARTERLY, SEMESTER,
            // SEMIANNUALLY) starting on the 30th of April, June, September or November, or on the
            // 28th or 29th of February. Y is also sent for ANNUALLY starting on February 28th or
            // 29th. So a monthly plan starting on the 30th of June gives Y, one starting on the
            // 31st of March gives N, and a weekly plan always gives N.
            if ((BillingCycle.MONTHLY.equals(billingCycle) || BillingCycle.BIMONTHLY.equals(billingCycle) ||
                    BillingCycle.QUARTERLY.equals(billingCycle) || BillingCycle.SEMESTER.equals(billingCycle) || BillingCycle.SEMIANNUALLY.equals(billingCycle)) &&
                    (startCal.get(Calendar.MONTH) == Calendar.APRIL && startCal.get(Calendar.DAY_OF_MONTH) == 30 ||
                            startCal.get(Calendar.MONTH) == Calendar.JUNE && startCal.get(Calendar.DAY_OF_MONTH) == 30 ||
                            startCal.get(Calendar.MONTH) == Calendar.SEPTEMBER && startCal.get(Calendar.DAY_OF_MONTH) == 30 ||
                            startCal.get(Calendar.MONTH) == Calendar.NOVEMBER && startCal.get(Calendar.DAY_OF_MONTH) == 30 ||
                            startCal.get(Calendar.MONTH) == Calendar.FEBRUARY && startCal.get(Calendar.DAY_OF_MONTH) == 28 ||
                            startCal.get(Calendar.MONTH) == Calendar.FEBRUARY && startCal.get(Calendar.DAY_OF_MONTH) == 29) ||
                    BillingCycle.ANNUALLY.equals(billingCycle) && (startCal.get(Calendar.MONTH) == Calendar.FEBRUARY &&
                            startCal.get(Calendar.DAY_OF_MONTH) == 28 || startCal.get(Calendar.MONTH) == Calendar.FEBRUARY && startCal.get(Calendar.DAY_OF_MONTH) == 29)) {
                addRequiredField("ssl_end_of_month", "Y", 1, "End of month indicator");
            } else {
                addRequiredField("ssl_end_of_month", "N", 1, "End of month indicator");
            }
        }
    }

    /**
     * The id is read from ssl_installment_id of the last parsed reply. It is set after
     * createSubscription and is needed later as the previous subscription id for update and
     * cancel.
     */
    @Override
    public RecurringPaymentResponse getRecurringPaymentResponse() {
        return new RecurringPaymentResponse() {
            @Override
            public Object getSubscriptionId() {
                return getResponseMap().get("ssl_installment_id");
            }
        };
    }

    /**
     * Profiles are card tokens. Create, update and delete map to token requests, and charges and
     * refunds reference a stored token. Every method that throws UnsupportedOperationException
     * does so before touching the field maps.
     */
    @Override
    public ProfileSupport getProfileSupport() {
        return new ProfileSupport() {
            @Override
            public void createProfile(GatewayAuthentication auth, CustomerProfile profile) throws PaymentAuthorizationException, PaymentIOException {
                VirtualMerchantGatewayAuthentication convergeAuth = (VirtualMerchantGatewayAuthentication) auth;
                // ccgettoken is sent with all card and address fields required. The new token is
                // read afterwards through getProfileResponse().getPaymentProfileId().
                _addRequiredFieldsForTransaction("ccgettoken", convergeAuth.getMerchantId(), convergeAuth.getApiPassword(), convergeAuth.getApiUsername());
                parseProfile(profile, false);
            }

            @Override
            public void updateProfile(GatewayAuthentication auth, CustomerProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
                VirtualMerchantGatewayAuthentication convergeAuth = (VirtualMerchantGatewayAuthentication) auth;
                _addRequiredFieldsForTransaction("ccupdatetoken", convergeAuth.getMerchantId(), convergeAuth.getApiPassword(), convergeAuth.getApiUsername());
                // The previous identifier must also be a PreviousPaymentProfileIdentifier, since
                // its payment profile id is sent as ssl_token. parseProfile is called with
                // isUpdate true, so the card and address fields become optional.
                addRequiredField("ssl_token", ((PreviousPaymentProfileIdentifier) previous).getPreviousPaymentProfileId(), Integer.MAX_VALUE, "Credit Card Token");
                parseProfile(profile, true);
            }

            @Override
            public void deleteProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
                VirtualMerchantGatewayAuthentication convergeAuth = (VirtualMerchantGatewayAuthentication) auth;
                // Deleting needs only credentials and the token, and the request is sent directly
                // without going through parseProfile.
                _addRequiredFieldsForTransaction("ccdeletetoken", convergeAuth.getMerchantId(), convergeAuth.getApiPassword(), convergeAuth.getApiUsername());
                addRequiredField("ssl_token", ((PreviousPaymentProfileIdentifier) previous).getPreviousPaymentProfileId(), Integer.MAX_VALUE, "Credit Card Token");
                performTransaction();
            }

            @Override
            public CustomerProfile retrieveProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                // Profiles cannot be read back, so this and the other unsupported operations throw
                // instead of sending a request.
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public void addPaymentToProfile(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public void addShippingToProfile(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public PaymentProfile retrievePaymentFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public ShippingProfile retrieveShippingFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public void updatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public void validatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public void updateShipping(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public void deletePayment(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public void deleteShipping(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            // Charges a stored token with ccsale. The order must have a non-null amount, because
            // toPlainString is called on it, and it needs a customer with a billing address for
            // the optional fields. previousTransaction is not read.
            @Override
            public void authCaptureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException, PaymentIOException {
                VirtualMerchantGatewayAuthentication convergeAuth = (VirtualMerchantGatewayAuthentication) auth;
                _addRequiredFieldsForTransaction("ccsale", convergeAuth.getMerchantId(), convergeAuth.getApiPassword(), convergeAuth.getApiUsername());
                // The optional fields are added before the token and amount. This only affects
                // insertion order, since createXMLPost writes required fields ahead of optional
                // ones.
                addOptionalFieldsForSaleOrAuth(getPartialAuthorizationSupport().isPartialAuthorization(), order);
                addRequiredField("ssl_token", ((PreviousPaymentProfileIdentifier) previousProfile).getPreviousPaymentProfileId(), Integer.MAX_VALUE, "Credit Card Token");
                // toPlainString avoids exponent notation, so an amount of 1E+2 is sent as "100"
                // rather than "1E+2".
                addRequiredField("ssl_amount", order.getAmount().toPlainString(), 13, "Transaction Amount");
                performTransaction();
            }

            // Same as authCaptureProfileTxn but with ccauthonly, which authorizes the token for
            // the amount without capturing it.
            @Override
            public void authorizeProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException, PaymentIOException {
                VirtualMerchantGatewayAuthentication convergeAuth = (VirtualMerchantGatewayAuthentication) auth;
                _addRequiredFieldsForTransaction("ccauthonly", convergeAuth.getMerchantId(), convergeAuth.getApiPassword(), convergeAuth.getApiUsername());
                addOptionalFieldsForSaleOrAuth(getPartialAuthorizationSupport().isPartialAuthorization(), order);
                addRequiredField("ssl_token", ((PreviousPaymentProfileIdentifier) previousProfile).getPreviousPaymentProfileId(), Integer.MAX_VALUE, "Credit Card Token");
                addRequiredField("ssl_amount", order.getAmount().toPlainString(), 13, "Transaction Amount");
                performTransaction();
            }

            @Override
            public void captureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public void voidProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            // Credits the stored token with cccredit for the order amount. Unlike the charges, no
            // AVS, invoice or CVV fields are added.
            @Override
            public void refundProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException, PaymentIOException {
                VirtualMerchantGatewayAuthentication convergeAuth = (VirtualMerchantGatewayAuthentication) auth;
                _addRequiredFieldsForTransaction("cccredit", convergeAuth.getMerchantId(), convergeAuth.getApiPassword(), convergeAuth.getApiUsername());
                addRequiredField("ssl_token", ((PreviousPaymentProfileIdentifier) previousProfile).getPreviousPaymentProfileId(), Integer.MAX_VALUE, "Credit Card Token");
                addRequiredField("ssl_amount", order.getAmount().toPlainString(), 13, "Transaction Amount");
                performTransaction();
            }
        };
    }

    /**
     * Adds card, name and address fields for a token create or update, plus the optional contact
     * fields, and then posts the request itself. The callers therefore must not call
     * performTransaction again. Only the first payment profile is read, so an empty list throws
     * IndexOutOfBoundsException.
     */
    private void parseProfile(CustomerProfile profile, boolean isUpdate) throws PaymentIOException, PaymentAuthorizationException {
        PaymentProfile paymentProfile = profile.getPaymentProfiles().get(0);
        Address billingAddress = profile.getCustomer().getBillingAddress();
        CreditCard card = (CreditCard) paymentProfile.getMethodOfPayment();
        // On update every card and address field is optional, so a null value is left out of the
        // XML. On create the same fields go through addRequiredField instead.
        if (isUpdate) {
            addField("ssl_card_number", card.getCardNumber(), Integer.MAX_VALUE);
            // The expiry is formatted MMyy, four characters, even though the limit passed here is
            // 19.
            addField("ssl_exp_date", new SimpleDateFormat("MMyy").format(card.getExpirationDate()), 19);
            addField("ssl_add_token", "Y", 1);
            addField("ssl_first_name", billingAddress.getFirstName(), Integer.MAX_VALUE);
            addField("ssl_last_name", billingAddress.getLastName(), Integer.MAX_VALUE);
            addField("ssl_avs_address", billingAddress.getAddress(), Integer.MAX_VALUE);
            addField("ssl_avs_zip", billingAddress.getZip(), 10);
        } else {
            addRequiredField("ssl_card_number", card.getCardNumber(), Integer.MAX_VALUE, "Credit Card Number");
            addRequiredField("ssl_exp_date", new SimpleDateFormat("MMyy").format(card.getExpirationDate()), 19, "Credit Card Expiration Date");
            addRequiredField("ssl_add_token", "Y", 1, "Add to Card Manager Indicator");
            addRequiredField("ssl_first_name", billingAddress.getFirstName(), Integer.MAX_VALUE, "Cardholder First Name");
            addRequiredField("ssl_last_name", billingAddress.getLastName(), Integer.MAX_VALUE, "Cardholder Last Name");
            addRequiredField("ssl_avs_address", billingAddress.getAddress(), Integer.MAX_VALUE, "Address");
            addRequiredField("ssl_avs_zip", billingAddress.getZip(), 10, "Zip Code");
        }
        // These contact fields are optional in both modes. Any that are null are dropped when
        // createXMLPost skips null values.
        addField("ssl_customer_id", profile.getCustomer().getCustomerId(), Integer.MAX_VALUE);
        addField("ssl_city", billingAddress.getCity(), Integer.MAX_VALUE);
        addField("ssl_state", billingAddress.getState(), Integer.MAX_VALUE);
        addField("ssl_country", billingAddress.getCountry(), Integer.MAX_VALUE);
        addField("ssl_email", billingAddress.getEmail(), Integer.MAX_VALUE);
        addField("ssl_phone", billingAddress.getPhone(), Integer.MAX_VALUE);
        addField("ssl_description", profile.getProfileDescription(), Integer.MAX_VALUE);
        addField("ssl_company", billingAddress.getCompanyName(), Integer.MAX_VALUE);
        // Verification is requested only when the CVV, street address and zip are all present. If
        // any one is null, neither ssl_verify nor the CVV is sent.
        if (card.getCardVerificationValue() != null && billingAddress.getAddress() != null && billingAddress.getZip() != null) {
            addField("ssl_verify", "Y", 1);
            addField("ssl_cvv2cvc2", card.getCardVerificationValue(), 4);
        }
        performTransaction();
    }

    /**
     * Every getter reads a key from the response map filled by the last parseResponse, so the
     * values belong to whichever request ran most recently. getRawResponse returns the stored raw
     * reply.
     */
    @Override
    public PaymentResponse getPaymentResponse() {
        return new CreditCardResponse() {
            @Override
            public String getAvsResponse() {
                return getResponseMap().get("ssl_avs_response");
            }

            @Override
            public String getCvvResponse() {
                return getResponseMap().get("ssl_cvv2_response");
            }

            @Override
            public String getTransactionId() {
                return getResponseMap().get("ssl_txn_id");
            }

            @Override
            public String getTransactionResult() {
                return getResponseMap().get("ssl_result");
            }

            @Override
            public String getRawResponse() {
                return getLastResponse();
            }

            @Override
            public String getAuthorizationCode() {
                return getResponseMap().get("ssl_approval_code");
            }
        };
    }

    /**
     * Only the payment profile id, taken from ssl_token, is available. The customer and shipping
     * profile ids throw because the token requests return no such values.
     */
    @Override
    public ProfileResponse getProfileResponse() {
        return new ProfileResponse() {
            @Override
            public String getProfileId() {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }

            @Override
            public String getPaymentProfileId() {
                return getResponseMap().get("ssl_token");
            }

            @Override
            public String getShippingProfileId() {
                throw new UnsupportedOperationException("This operation is not supported for the Converge gateway");
            }
        };
    }

    /**
     * Parses the reply XML into the response map, one entry per child of the root element, and
     * then decides between success, a gateway error and a decline. It returns normally only when
     * the reply counts as approved.
     */
    @Override
    protected void parseResponse(String response) throws PaymentIOException, PaymentAuthorizationException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        try {
            // Do not resolve external entities or DTDs from the response
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured with the settings above is treated as a
            // programming error and rethrown unchecked instead of as a payment exception.
            throw new RuntimeException(e);
        }
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(response));
        Document doc = null;
        try {
            // Malformed XML raises SAXException, which is rethrown unchecked. Only an I/O failure
            // while reading becomes a PaymentIOException.
            doc = db.parse(is);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new PaymentIOException(0x1e, e);
        }
        // normalize() merges adjacent text nodes, so getTextContent returns each element's whole
        // value in one piece.
        doc.getDocumentElement().normalize();
        NodeList childNodes = doc.getDocumentElement().getChildNodes();
        // Each child's node name becomes the key and its text the value. Entries are added with
        // put, so keys from the previous reply stay in the map unless they are overwritten.
        for (int i = 0; i < childNodes.getLength(); i++) {
            getResponseMap().put(childNodes.item(i).getNodeName(), childNodes.item(i).getTextContent());
        }
        String sslResultMessage = getResponseMap().get("ssl_result_message");
        String sslTokenResponse = getResponseMap().get("ssl_token_response");
        boolean hasTokenResponse = sslTokenResponse != null && sslTokenResponse.length() > 0;
        // A reply counts as not approved if a non-empty token response is anything but SUCCESS, or
        // if ssl_result is not "0" and the result message is not SUCCESS. For example, ssl_result
        // "1" with the message DECLINED and no token response gives notApproved true.
        boolean notApproved = (hasTokenResponse && !"SUCCESS".equals(sslTokenResponse)) || (!"0".equals(getPaymentResponse().getTransactionResult()) && !"SUCCESS".equals(sslResultMessage));
        // An APPROVED result message overrides both conditions above, including a token response
        // other than SUCCESS.
        if (sslResultMessage != null && sslResultMessage.equals("APPROVED")) {
            notApproved = false;
        }
        // The presence of errorCode takes priority over the approval checks. Such replies throw
        // even when the approval checks above would have passed.
        final boolean anErrorOccurred = getResponseMap().get("errorCode") != null;
        if (anErrorOccurred) {
            final String errorName = getResponseMap().get("errorName");
            final String errorMessage = getResponseMap().get("errorMessage");
            final String finalErrorMessage;
            // The message avoids repeating the error name: if the message already contains it, the
            // message is used alone; otherwise it becomes "name: message".
            if (errorMessage.contains(errorName)) {
                finalErrorMessage = errorMessage;
            } else {
                finalErrorMessage = errorName + ": " + errorMessage;
            }
            throw new PaymentAuthorizationException(finalErrorMessage);
        } else if (notApproved) {
            if (hasTokenResponse) {
                throw new PaymentAuthorizationException(StringUtils.join(": ", sslTokenResponse, sslResultMessage));
            } else {
                throw new PaymentAuthorizationException(sslResultMessage);
            }
        }
    }

    /**
     * Serializes the accumulated fields, chooses the URL, posts, records the raw reply and parses
     * it. Each failure stage raises PaymentIOException with its own code, and a decline comes out
     * of parseResponse.
     */
    private void performTransaction() throws PaymentIOException, PaymentAuthorizationException {
        String postData;
        try {
            // The request body is the form parameter xmldata followed directly by the XML text.
            postData = "xmldata=" + createXMLPost(XML_ROOT);
        } catch (IOException e) {
            final String errMsg = "An error occurred while creating XML post data";
            log.log(Level.SEVERE, errMsg, e);
            throw new PaymentIOException(0x0a, e);
        }
        String url;
        // An endpoint URL set on the gateway always wins. Without one, the test-mode flag picks
        // between the demo and production addresses.
        if (getEndpointUrl() != null) {
            url = getEndpointUrl();
        } else if (isTestMode()) {
            url = TEST_URL;
        } else {
            url = PRODUCTION_URL;
        }
        try {
            log.info("Posting data to Virtual Merchant gateway at " + url);
            // The raw reply is stored before parsing, so getRawResponse can still return it after
            // parseResponse throws on a decline.
            setLastResponse(IOUtils.getUrlContents(url, postData));
        } catch (IOException e) {
            final String errMsg = "An error occurred while posting data to the Virtual Merchant gateway";
            log.log(Level.SEVERE, errMsg, e);
            throw new PaymentIOException(0x14, e);
        }
        log.fine("Response from Virtual Merchant gateway:");
        log.fine(getLastResponse());
        parseResponse(getLastResponse());
    }

    /**
     * Writes one element per field with a non-null value inside the root element and returns the
     * text. Any failure during writing is logged and rethrown as IOException, which
     * performTransaction turns into PaymentIOException.
     */
    @SuppressWarnings("all")
    private String createXMLPost(String rootElementName) throws IOException {
        StringWriter stringWriter = new StringWriter();
        SimpleXMLWriter xmlWriter = new SimpleXMLWriter(stringWriter, true);
        try {
            // Required fields are inserted first, then optional ones. On a name clash the optional
            // value replaces the required one, but the element keeps the required field's earlier
            // position, as LinkedHashMap does when a key is re-put.
            Map<String, PaymentField> fieldsToPost = new LinkedHashMap<String, PaymentField>();
            fieldsToPost.putAll(getRequiredFields());
            fieldsToPost.putAll(getFields());
            xmlWriter.startElement(rootElementName);
            for (String name : fieldsToPost.keySet()) {
                PaymentField paymentField = fieldsToPost.get(name);
                // Fields whose value is null are left out of the XML entirely rather than written
                // as empty elements.
                if (paymentField.getValue() != null) {
                    xmlWriter.startElement(name);
                    xmlWriter.write(paymentField.getValue().toString());
                    xmlWriter.endElement(name);
                }
            }
            xmlWriter.endElement(rootElementName);

            return stringWriter.toString();
        } catch (Exception e) {
            final String errMsg = "An error occurred while trying to create transaction post data";
            log.log(Level.SEVERE, errMsg, e);
            throw new IOException(e);
        } finally {
            xmlWriter.close();
        }

    }

    /**
     * Keyed card data for a sale, authorization, installment or unlinked path. The expiry is
     * formatted MMyy, giving four digits, and a null expirationDate makes format throw.
     */
    private void addRequiredFieldsForCardNotPresentSaleOrAuth(String transactionType, String merchantId, String userId, String pin, String cardNumber, Date expirationDate, BigDecimal amount) {
        _addRequiredFieldsForSaleOrAuth(transactionType, merchantId, userId, pin, amount);
        addRequiredField("ssl_card_number", cardNumber, 19, "Credit Card Number");
        addRequiredField("ssl_exp_date", new SimpleDateFormat("MMyy").format(expirationDate), 4, "Credit Card Expiry Date");
    }

    /**
     * Card-present variant that sends track data with ssl_card_present=Y in place of the card
     * number and expiry.
     */
    private void addRequiredFieldsForCardPresentSaleOrAuth(String transactionType, String merchantId, String userId, String pin, String trackData, BigDecimal amount) {
        _addRequiredFieldsForSaleOrAuth(transactionType, merchantId, userId, pin, amount);
        addRequiredField("ssl_track_data", trackData, 76, "Track Data");
        addRequiredField("ssl_card_present", "Y", 1, "Card Present Indicator");
    }

    /**
     * Common base for every request that carries an amount. The amount must be non-null, because
     * toPlainString is called on it.
     */
    private void _addRequiredFieldsForSaleOrAuth(String transactionType, String merchantId, String userId, String pin, BigDecimal amount) {
        _addRequiredFieldsForTransaction(transactionType, merchantId, pin, userId);
        addRequiredField("ssl_amount", amount.toPlainString(), 13, "Transaction Amount");
    }

    /**
     * Adds the billing address, customer code, invoice, a fixed sales tax of 0.00, the CVV when
     * present and optionally the partial-auth indicator. The order must have a customer with a
     * non-null billing address.
     */
    private void addOptionalFieldsForSaleOrAuth(final boolean isPartialAuthorization, final Order order) {
        addField("ssl_avs_address", order.getCustomer().getBillingAddress().getAddress(), 255);
        addField("ssl_avs_zip", order.getCustomer().getBillingAddress().getZip(), 255);
        addField("ssl_customer_code", order.getCustomer().getCustomerId(), 255);
        addField("ssl_invoice_number", order.getInvoiceNumber(), 255);
        addField("ssl_salestax", "0.00", 255);
        if (order.getMethodOfPayment() instanceof CreditCard) {
            CreditCard card = (CreditCard) order.getMethodOfPayment();
            // The CVV indicator 1 is sent only together with a non-null CVV. Bank-account orders
            // never get either field.
            if (card.getCardVerificationValue() != null) {
                addField("ssl_cvv2cvc2", card.getCardVerificationValue(), 255);
                addField("ssl_cvv2cvc2_indicator", "1", 255);
            }
        }
        if (isPartialAuthorization) {
            addField("ssl_partial_auth_indicator", "1", 1);
        }
    }

    /**
     * Maps the account type text to the gateway code and adds the account, routing, name and
     * company fields. getAccountType and getAccountHolderName must be non-null, since methods are
     * called on them directly.
     */
    private void addRequiredFieldsForACH(BankAccount bankAccount) {
        String bankAccountType = null;

        // "business" becomes 1 and "personal" becomes 0, ignoring case. Any other text leaves the
        // type null.
        if (bankAccount.getAccountType().equalsIgnoreCase("business")) {
            bankAccountType = "1";
        } else if (bankAccount.getAccountType().equalsIgnoreCase("personal")) {
            bankAccountType = "0";
        }
        String firstName = null;
        String lastName = null;
        // The trimmed holder name is split on runs of whitespace, and only the first two tokens
        // are used. For "A B C", first is A and last is B. A single token sets only the first
        // name, and a blank name yields one empty token that is still sent as the first name.
        String[] nameSplit = bankAccount.getAccountHolderName().trim().split("\\s+");
        if (nameSplit.length > 0) {
            firstName = bankAccount.getAccountHolderName().trim().split("\\s+")[0];
            if (nameSplit.length > 1) {
                lastName = bankAccount.getAccountHolderName().trim().split("\\s+")[1];
            }
        }
        // ssl_agree is always sent as 1 on ACH requests.
        addRequiredField("ssl_agree", "1", 1, "Track Data");
        addRequiredField("ssl_bank_account_number", bankAccount.getAccountNumber(), 18, "Bank Account Number");
        addRequiredField("ssl_aba_number", bankAccount.getAbaRoutingNumber(), 9, "Bank Account Number");
        addRequiredField("ssl_bank_account_type", bankAccountType, 9, "Bank Account Number");
        Optional.ofNullable(firstName).ifPresent(s -> addRequiredField("ssl_first_name", s, 50, "Bank Holder First Name"));
        Optional.ofNullable(lastName).ifPresent(s -> addRequiredField("ssl_last_name", s, 50, "Bank Holder Last Name"));
        // The company field is added only when the account name is non-null.
        Optional.ofNullable(bankAccount.getAccountName()).ifPresent(s -> addRequiredField("ssl_company", bankAccount.getAccountName(), 50, "Company Name"));
    }

    /**
     * Like addRequiredFieldsForACH, but it sends the check number and ACH product code and passes
     * the account type text through unmapped.
     */
    private void addOptionalFieldsForACH(BankAccount bankAccount) {
        addRequiredField("ssl_check_number", bankAccount.getCheckNumber(), 16, "Check Number");
        addRequiredField("ssl_ecs_product_code", bankAccount.getAchType(), 3, "ACH Type");
        addRequiredField("ssl_aba_number", bankAccount.getAbaRoutingNumber(), 9, "Bank Account Number");
        addRequiredField("ssl_bank_account_type", bankAccount.getAccountType(), 9, "Bank Account Number");
        addRequiredField("ssl_first_name", bankAccount.getAccountHolderName().trim().split("\\s+")[0], 50, "Bank Holder First Name");
        addRequiredField("ssl_last_name", bankAccount.getAccountHolderName().trim().split("\\s+")[1], 50, "Bank Holder Last Name");
        Optional.ofNullable(bankAccount.getAccountName()).ifPresent(s -> addRequiredField("ssl_company", s, 50, "Company Name"));
    }

    /**
     * Shared by capture-style requests that point at an earlier transaction by ssl_txn_id. It adds
     * credentials but no amount.
     */
    private void addRequiredFieldsForRefundOrCapture(String transactionType, String merchantId, String pin, String userId, String txnId) {
        _addRequiredFieldsForTransaction(transactionType, merchantId, pin, userId);
        addRequiredField("ssl_txn_id", txnId, 50, "Transaction ID");
    }

    /**
     * Builds an unlinked credit from track data and the amount. It then calls
     * addOptionalFieldsForRefundOrCapture, which sets ssl_amount again with the same value.
     */
    private void addRequiredFieldsForUnlinkedCardPresentRefund(String transactionType, String merchantId, String pin, String userId, String trackData, BigDecimal amount) {
        _addRequiredFieldsForSaleOrAuth(transactionType, merchantId, userId, pin, amount);
        addRequiredField("ssl_track_data", trackData, 255, "Track Data");
        addRequiredField("ssl_card_present", "N", 1, "Card Present Indicator");
        addOptionalFieldsForRefundOrCapture(amount);
    }

    /**
     * Unlinked credit from keyed card data. The amount is required here because
     * _addRequiredFieldsForSaleOrAuth calls toPlainString on it.
     */
    private void addRequiredFieldsForUnlinkedRefund(String transactionType, String merchantId, String pin, String userId, String cardNumber, Date expirationDate, BigDecimal amount) {
        _addRequiredFieldsForSaleOrAuth(transactionType, merchantId, userId, pin, amount);
        addRequiredField("ssl_card_number", cardNumber, 19, "Credit Card Number");
        addRequiredField("ssl_exp_date", new SimpleDateFormat("MMyy").format(expirationDate), 4, "Credit Card Expiry Date");
        addRequiredField("ssl_card_present", "N", 1, "Card Present Indicator");
    }

    /**
     * Every request starts here. The transaction type selects the operation, and the merchant id,
     * PIN and user id form the credentials.
     */
    private void _addRequiredFieldsForTransaction(String transactionType, String merchantId, String pin, String userId) {
        addRequiredField("ssl_transaction_type", transactionType, 20, "Transaction Type");
        addRequiredField("ssl_account_id", merchantId, 64, "Merchant ID");
        addRequiredField("ssl_pin", pin, 64, "PIN Number");
        addRequiredField("ssl_user_id", userId, Integer.MAX_VALUE, "User ID");
        // The test flag is sent as the text "true" or "false", matching the mode that also chose
        // the URL in performTransaction.
        addRequiredField("ssl_test_mode", String.valueOf(isTestMode()), 5, "Test Mode");
    }

    /**
     * A null amount adds nothing, leaving the request without ssl_amount.
     */
    private void addOptionalFieldsForRefundOrCapture(BigDecimal amount) {
        if (amount != null) {
            addRequiredField("ssl_amount", amount.toPlainString(), 13, "Transaction Amount");
        }
    }

    private void addRequiredFieldsForCardPresentForce(String transactionType, String merchantId, String pin, String userId, String trackData, BigDecimal amount, String approvalCode) {
        addRequiredFieldsForUnlinkedCardPresentRefund(transactionType, merchantId, pin, userId, trackData, amount);
        addRequiredField("ssl_approval_code", transactionType, 6, "Transaction Type");
        addRequiredField("ssl_card_present", "Y", 1, "Card Present Indicator");
    }

    private void addRequiredFieldsForForce(String transactionType, String merchantId, String pin, String userId, String cardNumber, Date expirationDate, BigDecimal amount, String approvalCode) {
        addRequiredFieldsForUnlinkedRefund(transactionType, merchantId, pin, userId, cardNumber, expirationDate, amount);
        addRequiredField("ssl_approval_code", transactionType, 6, "Transaction Type");
        addRequiredField("ssl_card_present", "N", 1, "Card Present Indicator");
    }

    /**
     * A void needs only credentials and the id of the transaction being voided. No amount or card
     * data is sent.
     */
    private void addRequiredFieldsForVoid(String transactionType, String merchantId, String pin, String userId, String transactionId) {
        _addRequiredFieldsForTransaction(transactionType, merchantId, pin, userId);
        addRequiredField("ssl_txn_id", transactionId, 50, "Transaction ID");
    }

    /**
     * Billing cycles accepted for installment plans. The constant name itself is sent as
     * ssl_billing_cycle.
     */
    public enum BillingCycle {
        DAILY, WEEKLY, BIWEEKLY, SEMIMONTHLY, MONTHLY, BIMONTHLY, QUARTERLY, SEMESTER, SEMIANNUALLY, ANNUALLY, SUSPENDED;

        /**
         * Returns null for a null name, so the caller sends a null cycle. Unknown names throw
         * PaymentAuthorizationException, listing the valid names joined with ", ".
         */
        public static BillingCycle fromName(String name) throws PaymentAuthorizationException {
            if (name == null) {
                return null;
            }
            for (BillingCycle c : BillingCycle.values()) {
                // Hyphens and whitespace are removed before a case-insensitive match, so
                // "Semi-Monthly" and "semi monthly" both become SEMIMONTHLY.
                if (c.name().equalsIgnoreCase(name.replaceAll("[-\\s]", ""))) {
                    return c;
                }
            }
            throw new PaymentAuthorizationException("Invalid billing cycle. Valid values are " + StringUtils.join(", ", BillingCycle.values()));
        }
    }

    /**
     * Bank account kinds. The ACH helpers above compare plain strings rather than these constants.
     */
    public enum AccountType {PERSONAL, BUSINESS}

    /**
     * E-check product codes; addOptionalFieldsForACH sends the bank account's ACH type text as
     * ssl_ecs_product_code rather than one of these constants.
     */
    public enum ECheckType {
        CCD,
        PPD,
        TEL,
        WEB;
    }
}
