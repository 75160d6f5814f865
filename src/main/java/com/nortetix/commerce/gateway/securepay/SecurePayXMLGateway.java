/*
 * Sends single payments and stored-payor or recurring requests to a SecurePay XML service, and
 * exposes the results through the Gateway response views. Single-payment calls build an envelope
 * with MessageTxn, add the amount and the card or bank details, then pass the message to
 * processPayment. Recurring and profile calls build a periodic envelope with PeriodicMethodObject
 * and send it through setupPeriodic or straight to processPeriodic. Both senders marshal with
 * JAXB, post over HTTP to the URL from getEndpointUrl, unmarshal the reply and throw
 * PaymentAuthorizationException on a non-zero status or a declined first item. The fields hold
 * per-call state (last replies, last client id, routing flags) that the response views read
 * afterwards and that reset clears.
 */
package com.nortetix.commerce.gateway.securepay;

import com.nortetix.commerce.gateway.CreditCardResponse;
import com.nortetix.commerce.gateway.Gateway;
import com.nortetix.commerce.gateway.GatewayUtils;
import com.nortetix.commerce.gateway.PartialAuthorizationSupport;
import com.nortetix.commerce.gateway.PaymentAuthorizationException;
import com.nortetix.commerce.gateway.PaymentIOException;
import com.nortetix.commerce.gateway.PaymentResponse;
import com.nortetix.commerce.gateway.ProfileResponse;
import com.nortetix.commerce.gateway.ProfileSupport;
import com.nortetix.commerce.gateway.RecurringPaymentResponse;
import com.nortetix.commerce.gateway.RecurringPaymentSupport;
import com.nortetix.commerce.gateway.SinglePaymentSupport;
import com.nortetix.commerce.gateway.securepay.input.SecurePayBankAccount;
import com.nortetix.commerce.gateway.securepay.input.SecurePayPaymentProfile;
import com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicList;
import com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicListType;
import com.nortetix.commerce.gateway.securepay.xml.profile.response.PeriodicItem;
import com.nortetix.commerce.gateway.securepay.xml.request.BuyerInfo;
import com.nortetix.commerce.gateway.securepay.xml.request.CreditCardInfo;
import com.nortetix.commerce.gateway.securepay.xml.request.DirectEntryInfo;
import com.nortetix.commerce.gateway.securepay.xml.request.MerchantInfo;
import com.nortetix.commerce.gateway.securepay.xml.request.MessageInfo;
import com.nortetix.commerce.gateway.securepay.xml.request.Txn;
import com.nortetix.commerce.gateway.securepay.xml.request.TxnList;
import com.nortetix.commerce.gateway.securepay.xml.request.TxnListType;
import com.nortetix.commerce.gateway.securepay.xml.response.SecurePayMessage;
import com.nortetix.commerce.gateway.securepay.xml.response.Status;
import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.BankAccount;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.Customer;
import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.MethodOfPayment;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;
import com.nortetix.commerce.input.PreviousCustomerProfileIdentifier;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousSubscriptionIdentifier;
import com.nortetix.commerce.input.PreviousTransactionIdentifier;
import com.nortetix.commerce.input.ShippingProfile;
import com.nortetix.commerce.input.Subscription;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;

/**
 * Gateway for the SecurePay XML API, covering single payments and periodic (recurring and stored payor) requests.
 */
public class SecurePayXMLGateway extends Gateway {

    private static final Logger log = Logger.getLogger(SecurePayXMLGateway.class.getName());

    /**
     * Default endpoints. getEndpointUrl chooses one of these six by test mode and by the periodic
     * and anti-fraud flags, unless the superclass already holds an explicit endpoint.
     */
    private static final String TEST_URL = "https://test.securepay.com.au/xmlapi/payment";
    private static final String ANTIFRAUD_TEST_URL = "https://test.securepay.com.au/antifraud/payment";
    private static final String ANTIFRAUD_LIVE_URL = "https://api.securepay.com.au/antifraud/payment";
    private static final String LIVE_URL = "https://api.securepay.com.au/xmlapi/payment";

    private static final String PERIODIC_TEST_URL = "https://test.securepay.com.au/xmlapi/isPeriodic";

    private static final String PERIODIC_LIVE_URL = "https://api.securepay.com.au/xmlapi/isPeriodic";

    /**
     * Card expiry is written as a two-digit month, a slash and a two-digit year. Every
     * CreditCardInfo built in this class, single or periodic, uses this format.
     */
    private static final DateFormat EXP_DATE_FORMAT = new SimpleDateFormat("MM/yy");
    /**
     * Recurring start date is written as year, month and day digits with no separators, as
     * createSubscription requires.
     */
    private static final DateFormat RECUR_START_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    private static final DateFormat MESSAGE_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyddMMHHmmssSSS'000+000'");
    static {
        // Message timestamps are formatted in UTC whatever the JVM default zone is. This keeps the
        // fixed offset literal at the end of the pattern consistent with the time written.
        MESSAGE_TIMESTAMP_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Transaction kinds the single-payment calls can send. getCode is written as a string into the
     * txnType element, so Refund becomes "4" and Preauthorise becomes "10".
     */
    public static enum TransactionType {

        Payment(0),
        Refund(4),
        Reversal(6),
        Preauthorise(10),
        Complete(11),
        Direct_Debit(15),
        Direct_Credit(17),
        Card_Present_Payment(19),
        Antifraud_Payment(21),
        ;

        private int code;

        TransactionType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Calendar-based recurring intervals. createSubscription looks up a constant by the exact name
     * returned from Subscription.getPeriod, so "Monthly" sends interval code "3". Any name that
     * matches no constant is rejected.
     */
    public static enum SubscriptionInterval {
        Weekly(1),
        Fortnightly(2),
        Monthly(3),
        Quarterly(4),
        Half_Yearly(5),
        Annually(6),
        ;

        private int code;

        SubscriptionInterval(int code) {
            this.code = code;
        }

        /**
         * Returns a boxed value so callers can call toString on it directly, as createSubscription
         * does.
         */
        public Integer getCode() {
            return code;
        }

        /**
         * Joins the constants with commas for the error message createSubscription raises when a
         * period name is unknown.
         */
        public static String validValues() {
            return StringUtils.join(values(), ",");
        }
    }

    /**
     * Periodic item types. The code is sent as a string in the item's periodicType element.
     */
    private enum PeriodicType {
        
        Once_Off(1),
        Day_Based(2),
        Calendar_Based(3),
        Add_Payor(4),
        ;

        private int code;

        PeriodicType(int code) {
            this.code = code;
        }

        public Integer getCode() {
            return code;
        }

        public static String validValues() {
            return StringUtils.join(values(), ",");
        }
    }
    
    /**
     * Parsed reply to the last single-payment request, read by getPaymentResponse for its first
     * transaction. It is assigned only after a reply parses, so a send that fails earlier leaves
     * the previous value in place.
     */
    private com.nortetix.commerce.gateway.securepay.xml.response.SecurePayMessage lastTxnResponse;
    /**
     * Parsed reply to the last periodic request, written by processPeriodic once the reply
     * unmarshals.
     */
    private com.nortetix.commerce.gateway.securepay.xml.profile.response.SecurePayMessage lastPeriodicResponse;
    /**
     * Client id of the payor that the next periodic request targets. getRecurringPaymentResponse
     * and getProfileResponse both report this same id. Each periodic entry point sets it before
     * processPeriodic copies it into the request item.
     */
    private String lastClientId;
    /**
     * Selects the periodic endpoints in getEndpointUrl. processPayment clears it and
     * processPeriodic sets it before either one reads the URL, so it always matches the message
     * being sent.
     */
    private boolean isPeriodic;
    /**
     * Set by authCaptureTxn when the order carries anti-fraud data. Only reset clears it, so it
     * stays in effect for any later single payment on this instance.
     */
    private boolean isAntiFraud;

    public SecurePayXMLGateway() {
    }

    /**
     * Clears every per-call field. The next request then starts with default endpoint routing, and
     * the response views report nothing left over from earlier calls.
     */
    @Override
    public void reset() {
        isAntiFraud = false;
        isPeriodic = false;
        lastTxnResponse = null;
        lastPeriodicResponse = null;
        lastClientId = null;
    }

    /**
     * True when the order carries any buyer detail that the anti-fraud request uses: IP address,
     * billing first or last name, zip, city, country or email, or shipping country. The customer
     * and both addresses must be non-null, because their getters are called without checks.
     */
    private boolean isAntiFraud(Order order) {
        Address billingAddress = order.getCustomer().getBillingAddress();
        Address shippingAddress = order.getCustomer().getShippingAddress();
        return   order.getIpAddress() != null
              || billingAddress.getFirstName() != null
              || billingAddress.getZip() != null
              || billingAddress.getLastName() != null
              || billingAddress.getCity() != null
              || billingAddress.getCountryCode() != null
              || billingAddress.getEmail() != null
              || shippingAddress.getCountryCode() != null
              ;
    }

    /**
     * An endpoint set on the superclass always wins. Otherwise periodic takes precedence over
     * anti-fraud, which takes precedence over the plain payment URL, each in its test or live
     * form. For example, test mode with isPeriodic false and isAntiFraud true returns the
     * anti-fraud test URL.
     */
    @Override
    public String getEndpointUrl() {
        if (super.getEndpointUrl() != null) {
            return super.getEndpointUrl();
        }
        if (isTestMode() && isPeriodic) {
            return PERIODIC_TEST_URL;
        } else if (isPeriodic) {
            return PERIODIC_LIVE_URL;
        } else if (isTestMode() && isAntiFraud) {
            return ANTIFRAUD_TEST_URL;
        } else if (isAntiFraud) {
            return ANTIFRAUD_LIVE_URL;
        } else if (isTestMode()) {
            return TEST_URL;
        } else {
            return LIVE_URL;
        }
    }

    /**
     * Returns a new anonymous implementation on each call. Its methods write this gateway's
     * fields, so their results are read afterwards through getPaymentResponse.
     */
    @Override
    public SinglePaymentSupport getSinglePaymentSupport() {
        return new SinglePaymentSupport() {
            
            // Chooses the transaction type in a fixed order. A bank account is always a direct
            // debit; otherwise the superclass card-present flag wins; then anti-fraud data; else a
            // plain payment. BuyerInfo is filled for every type from the billing and shipping
            // addresses.
            @Override
            public void authCaptureTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous)
                    throws PaymentAuthorizationException, PaymentIOException {
                int code;
                MethodOfPayment methodOfPayment = order.getMethodOfPayment();
                if (methodOfPayment instanceof BankAccount) {
                    code = TransactionType.Direct_Debit.getCode();
                } else if (isCardPresent()) {
                    code = TransactionType.Card_Present_Payment.getCode();
                } else if (isAntiFraud(order)) {
                    // Must be set before processPayment runs, because getEndpointUrl reads it
                    // there to send this request to the anti-fraud endpoint.
                    isAntiFraud = true;
                    code = TransactionType.Antifraud_Payment.getCode();
                } else {
                    code = TransactionType.Payment.getCode();
                }

                // invoke builds the envelope and its single Txn. getPayment and getTxn return null
                // until invoke has run.
                MessageTxn messageTxn = new MessageTxn(auth, order, code).invoke();
                com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage payment = messageTxn.getPayment();
                Txn txn = messageTxn.getTxn();
                
                String currency = order.getCurrency();
                txn.setCurrency(currency);
                // The amount is sent as an integer string with no decimal point. These three
                // currencies round to whole units, so 1234.5 JPY becomes "1235". Other currencies
                // keep two decimals first, so 12.345 rounds half up to 12.35 and is sent as
                // "1235".
                if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
                    txn.setAmount(order.getAmount().setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString().replaceAll("\\.", ""));
                } else {
                    txn.setAmount(order.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString().replaceAll("\\.", ""));
                }
                
                Customer customer = order.getCustomer();
                Address billingAddress = customer.getBillingAddress();
                if (methodOfPayment instanceof CreditCard) {
                    CreditCard creditCard = (CreditCard)methodOfPayment;
                    
                    CreditCardInfo creditCardInfo = new CreditCardInfo();
                    creditCardInfo.setCardNumber(creditCard.getCardNumber());
                    creditCardInfo.setCvv(creditCard.getCardVerificationValue());
                    creditCardInfo.setExpiryDate(creditCard.getExpirationDate() == null
                                               ? null
                                               : EXP_DATE_FORMAT.format(creditCard.getExpirationDate()));
                    // The cardholder name is built from the billing first and last names, not
                    // taken from the card object.
                    creditCardInfo.setCardHolderName(GatewayUtils.getFullName(billingAddress.getFirstName(), billingAddress.getLastName()));
                    txn.setCreditCardInfo(creditCardInfo);
                    
                } else if (methodOfPayment instanceof BankAccount) {
                    BankAccount bankAccount = (BankAccount)methodOfPayment;
                    
                    DirectEntryInfo directEntryInfo = new DirectEntryInfo();
                    directEntryInfo.setAccountNumber(bankAccount.getAccountNumber());
                    directEntryInfo.setBsbNumber(bankAccount.getAbaRoutingNumber());
                    directEntryInfo.setAccountName(bankAccount.getAccountHolderName());
                    txn.setDirectEntryInfo(directEntryInfo);
                    
                } else {
                    // Any method of payment other than a card or a bank account fails here, before
                    // anything is sent.
                    throw new PaymentAuthorizationException("No method of payment specified");
                }
                BuyerInfo buyerInfo = new BuyerInfo();
                buyerInfo.setZipCode(billingAddress.getZip());
                buyerInfo.setTown(billingAddress.getCity());
                buyerInfo.setBillingCountry(billingAddress.getCountryCode());
                // The delivery country is read from the shipping address, so the customer needs
                // one even for card payments.
                buyerInfo.setDeliveryCountry(customer.getShippingAddress().getCountryCode());
                buyerInfo.setEmailAddress(billingAddress.getEmail());
                buyerInfo.setIp(order.getIpAddress());
                txn.setBuyerInfo(buyerInfo);
                
                // Sends the request. On success the reply stays in lastTxnResponse for
                // getPaymentResponse.
                processPayment(payment);
            }

            // Preauthorisation builds card details only: the cast throws ClassCastException for
            // any other method of payment. No buyer info is added to this request.
            @Override
            public void authorizeTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous)
                    throws PaymentAuthorizationException, PaymentIOException {
                int code = TransactionType.Preauthorise.getCode();

                MessageTxn messageTxn = new MessageTxn(auth, order, code).invoke();
                com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage payment = messageTxn.getPayment();
                Txn txn = messageTxn.getTxn();
                
                String currency = order.getCurrency();
                txn.setCurrency(currency);
                // Uses the same integer-string amount rule as authCaptureTxn.
                if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
                    txn.setAmount(order.getAmount().setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString().replaceAll("\\.", ""));
                } else {
                    txn.setAmount(order.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString().replaceAll("\\.", ""));
                }
                
                Customer customer = order.getCustomer();
                Address billingAddress = customer.getBillingAddress();
                CreditCard creditCard = (CreditCard)order.getMethodOfPayment();
                
                CreditCardInfo creditCardInfo = new CreditCardInfo();
                creditCardInfo.setCardNumber(creditCard.getCardNumber());
                creditCardInfo.setCvv(creditCard.getCardVerificationValue());
                creditCardInfo.setExpiryDate(creditCard.getExpirationDate() == null
                                           ? null
                                           : EXP_DATE_FORMAT.format(creditCard.getExpirationDate()));
                creditCardInfo.setCardHolderName(GatewayUtils.getFullName(billingAddress.getFirstName(), billingAddress.getLastName()));
                txn.setCreditCardInfo(creditCardInfo);
                
                processPayment(payment);
            }

            // Completes an earlier preauthorisation. The previous identifier is cast to
            // PreviousOrderIdentifier, so callers must pass that subtype. Card details are added
            // only when the order still carries a card.
            @Override
            public void captureTxn(GatewayAuthentication auth, Order order, PreviousTransactionIdentifier previous)
                    throws PaymentAuthorizationException, PaymentIOException {
                int code = TransactionType.Complete.getCode();

                MessageTxn messageTxn = new MessageTxn(auth, order, code).invoke();
                com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage payment = messageTxn.getPayment();
                Txn txn = messageTxn.getTxn();
                
                String currency = order.getCurrency();
                if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
                    txn.setAmount(order.getAmount().setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString().replaceAll("\\.", ""));
                } else {
                    txn.setAmount((order.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP)).toPlainString().replaceAll("\\.", ""));
                }
                // The id of the original preauthorisation links this completion to it.
                txn.setPreauthID(((PreviousOrderIdentifier)previous).getPreviousTransactionId());
                MethodOfPayment methodOfPayment = order.getMethodOfPayment();
                if (methodOfPayment instanceof CreditCard) {

                    Customer customer = order.getCustomer();
                    Address billingAddress = customer.getBillingAddress();
                    CreditCard creditCard = (CreditCard)methodOfPayment;
                    
                    CreditCardInfo creditCardInfo = new CreditCardInfo();
                    creditCardInfo.setCardNumber(creditCard.getCardNumber());
                    creditCardInfo.setCvv(creditCard.getCardVerificationValue());
                    creditCardInfo.setExpiryDate(creditCard.getExpirationDate() == null
                                               ? null
                                               : EXP_DATE_FORMAT.format(creditCard.getExpirationDate()));
                    creditCardInfo.setCardHolderName(GatewayUtils.getFullName(billingAddress.getFirstName(), billingAddress.getLastName()));
                    txn.setCreditCardInfo(creditCardInfo);
                }
                
                processPayment(payment);
            }

            // A reversal sends only the previous transaction id. No amount, currency or payment
            // details are added.
            @Override
            public void voidTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous)
                    throws PaymentAuthorizationException, PaymentIOException {
                int code = TransactionType.Reversal.getCode();
                
                MessageTxn messageTxn = new MessageTxn(auth, order, code).invoke();
                com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage payment = messageTxn.getPayment();
                Txn txn = messageTxn.getTxn();
                
                txn.setTxnID(previous.getPreviousTransactionId());
                
                processPayment(payment);
            }

            // Bank accounts are refunded as a direct credit and cards as a plain refund. Both
            // reference the original transaction id. For any other method of payment the request
            // is still sent, just without card or account details.
            @Override
            public void refundTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous)
                    throws PaymentAuthorizationException, PaymentIOException {
                int code;
                MethodOfPayment methodOfPayment = order.getMethodOfPayment();
                if (methodOfPayment instanceof BankAccount) {
                    code = TransactionType.Direct_Credit.getCode();
                } else {
                    code = TransactionType.Refund.getCode();
                }

                MessageTxn messageTxn = new MessageTxn(auth, order, code).invoke();
                com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage payment = messageTxn.getPayment();
                Txn txn = messageTxn.getTxn();
                txn.setTxnID(previous.getPreviousTransactionId());
                
                String currency = order.getCurrency();
                if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
                    // Uses the same integer-string amount rule as authCaptureTxn, e.g. 5 becomes
                    // 5.00 and is sent as "500".
                    txn.setAmount(order.getAmount().setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString().replaceAll("\\.", ""));
                } else {
                    txn.setAmount(order.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString().replaceAll("\\.", ""));
                }
                
                Customer customer = order.getCustomer();
                Address billingAddress = customer.getBillingAddress();
                if (methodOfPayment instanceof CreditCard) {
                    CreditCard creditCard = (CreditCard)methodOfPayment;
                    
                    CreditCardInfo creditCardInfo = new CreditCardInfo();
                    creditCardInfo.setCardNumber(creditCard.getCardNumber());
                    creditCardInfo.setCvv(creditCard.getCardVerificationValue());
                    creditCardInfo.setExpiryDate(creditCard.getExpirationDate() == null
                                               ? null
                                               : EXP_DATE_FORMAT.format(creditCard.getExpirationDate()));
                    creditCardInfo.setCardHolderName(GatewayUtils.getFullName(billingAddress.getFirstName(), billingAddress.getLastName()));
                    txn.setCreditCardInfo(creditCardInfo);
                } else if (methodOfPayment instanceof BankAccount) {
                    BankAccount bankAccount = (BankAccount)methodOfPayment;
                    
                    DirectEntryInfo directEntryInfo = new DirectEntryInfo();
                    directEntryInfo.setAccountNumber(bankAccount.getAccountNumber());
                    directEntryInfo.setBsbNumber(bankAccount.getAbaRoutingNumber());
                    directEntryInfo.setAccountName(bankAccount.getAccountHolderName());
                    txn.setDirectEntryInfo(directEntryInfo);
                }
                
                processPayment(payment);
            }
        };
    }
    
    /**
     * Shared sender for every single-payment request. It marshals the message, posts it, and
     * records the raw reply through setLastResponse before parsing, so the raw text is available
     * even when parsing or the status checks fail. A status above zero, or a first transaction
     * whose approved flag is "no" in any letter case, throws PaymentAuthorizationException. JAXB
     * errors surface as RuntimeException and I/O errors as PaymentIOException.
     */
    private void processPayment(com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage payment)
    throws PaymentAuthorizationException, PaymentIOException {

        // Cleared before logging and URL lookup so the payment endpoint is chosen even right after
        // a periodic call.
        isPeriodic = false;

        log.info("Sending request to " + getEndpointUrl());
        try {
            
            StringWriter writer = new StringWriter();
            
            // Request and response message types share a simple name, which is why the request
            // type is fully qualified here while the imported name means the response type.
            Marshaller m = JAXBContext.newInstance(com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage.class).createMarshaller();
            m.marshal(payment, writer);
            String paymentAsXmlString = writer.toString();
            URL url;
            url = new URL(getEndpointUrl());
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Content-Type", "text/xml");
            IOUtils.postDataToUrlConnection(paymentAsXmlString, connection);
            String paymentResponseAsXmlString = IOUtils.urlConnectionAsString(connection);
            setLastResponse(paymentResponseAsXmlString);
            
            Unmarshaller u = JAXBContext.newInstance(SecurePayMessage.class).createUnmarshaller();
            JAXBElement<SecurePayMessage> responseElement = u.unmarshal(new StreamSource(new StringReader(paymentResponseAsXmlString)), SecurePayMessage.class);
            if (responseElement == null) {
                throw new RuntimeException("Unexpected error parsing XML response");
            }
            // Stored before the status checks, so getPaymentResponse can still report transaction
            // details of a declined payment.
            lastTxnResponse = responseElement.getValue();
            
            Status status = lastTxnResponse.getStatus();
            // Integer.parseInt accepts leading zeros, so a status such as "000" counts as success.
            // A non-numeric status throws NumberFormatException.
            int statusCode = Integer.parseInt(status.getStatusCode());
            if (statusCode > 0) {
                throw new PaymentAuthorizationException(status.getStatusDescription());
            } else {
                // Only the first transaction is checked, which matches the single Txn every
                // request carries.
                com.nortetix.commerce.gateway.securepay.xml.response.Txn txn = lastTxnResponse.getPayment().getTxnList().getTxn().get(0);
                String isApproved = txn.getApproved();
                if (isApproved != null && "no".equals(isApproved.toLowerCase())) {
                    throw new PaymentAuthorizationException(txn.getResponseText());
                }
            }
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new PaymentIOException(20, e);
        }
    }

    /**
     * Periodic counterpart of processPayment. Callers must set lastClientId beforehand, because it
     * is copied into the first item just before marshalling. Unlike processPayment, a missing or
     * zero Content-Length means the reply body is never read. A "No" in the successful flag is
     * matched case-sensitively, and I/O errors surface as RuntimeException.
     */
    private void processPeriodic(com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage periodic)
            throws PaymentAuthorizationException {

        // Set before getEndpointUrl is read so the periodic URL is chosen.
        isPeriodic = true;
        // Each request names its payor by the client id of the call.
        periodic.getPeriodic().getPeriodicList().getPeriodicItem().get(0).setClientID(lastClientId);

        log.info("Sending request to " + getEndpointUrl());
        try {
            
            StringWriter writer = new StringWriter();
            
            Marshaller m = JAXBContext.newInstance(com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage.class).createMarshaller();
            m.marshal(periodic, writer);
            String paymentAsXmlString = writer.toString();
            URL url;
            url = new URL(getEndpointUrl());
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setRequestProperty("Content-Type", "text/xml");
            IOUtils.postDataToUrlConnection(paymentAsXmlString, connection);

            // Defaults to 0 when the header is absent, which sends control to the invalid-request
            // branch below.
            int contentLength = connection.getHeaderFieldInt("Content-Length", 0);
            if (contentLength > 0) {
                
                String paymentResponseAsXmlString = IOUtils.urlConnectionAsString(connection);
                // The raw reply is recorded before parsing, as in processPayment.
                setLastResponse(paymentResponseAsXmlString);

                Unmarshaller u = JAXBContext.newInstance(com.nortetix.commerce.gateway.securepay.xml.profile.response.SecurePayMessage.class).createUnmarshaller();
                JAXBElement<com.nortetix.commerce.gateway.securepay.xml.profile.response.SecurePayMessage> responseElement = u.unmarshal(new StreamSource(new StringReader(paymentResponseAsXmlString)), com.nortetix.commerce.gateway.securepay.xml.profile.response.SecurePayMessage.class);
                if (responseElement == null) {
                    throw new RuntimeException("Unexpected error parsing XML response");
                }
                lastPeriodicResponse = responseElement.getValue();

                com.nortetix.commerce.gateway.securepay.xml.profile.response.Status status = lastPeriodicResponse.getStatus();
                int statusCode = Integer.parseInt(status.getStatusCode());
                if (statusCode > 0) {
                    throw new PaymentAuthorizationException(status.getStatusDescription());
                } else {
                    // As with payments, only the first periodic item decides approval, matching
                    // the single item sent.
                    PeriodicItem periodicItem = lastPeriodicResponse.getPeriodic().getPeriodicList().getPeriodicItem().get(0);
                    String isApproved = periodicItem.getSuccessful();
                    if (isApproved != null && "No".equals(isApproved)) {
                        throw new PaymentAuthorizationException(periodicItem.getResponseText());
                    }
                }
            } else {
                // A reply with no declared body length fails here without any parsing.
                throw new PaymentIOException(30, new IOException("Invalid request"));
            }
        } catch (JAXBException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Subscriptions map onto periodic items. The subscription id becomes the payor's client id,
     * which getRecurringPaymentResponse later reports.
     */
    @Override
    public RecurringPaymentSupport getRecurringPaymentSupport() {
        return new RecurringPaymentSupport() {
            
            @Override
            public void createSubscription(GatewayAuthentication auth, Subscription subscription)
                    throws PaymentAuthorizationException {
                // Must be set before the request is sent, because processPeriodic reads it into
                // the item.
                lastClientId = subscription.getId();
                PeriodicMethodObject periodicMethodObject = new PeriodicMethodObject(auth, "add").invoke();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage periodic = periodicMethodObject.getPeriodic();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicItem item = periodicMethodObject.getItem();
                
                
                Integer periodicType;
                // A non-null frequency gives a day-based schedule that uses that number as the
                // interval. Otherwise the period name must match a SubscriptionInterval constant
                // exactly, e.g. "Fortnightly" sends "2".
                if (subscription.getFrequency() != null) {
                    periodicType = PeriodicType.Day_Based.getCode();
                    item.setPaymentInterval(subscription.getFrequency().toString());
                } else {
                    periodicType = PeriodicType.Calendar_Based.getCode();
                    try {
                        // valueOf throws IllegalArgumentException for a name that matches no
                        // constant. That exception is turned into a PaymentAuthorizationException
                        // listing the accepted names.
                        item.setPaymentInterval(SubscriptionInterval.valueOf(subscription.getPeriod()).getCode().toString());
                    } catch (IllegalArgumentException e) {
                        throw new PaymentAuthorizationException("Invalid recurring payment interval. Valid values are " + SubscriptionInterval.validValues());
                    }
                }
                item.setPeriodicType(periodicType.toString());
                
                Order order = subscription.getOrder();
                // The start date and the occurrence count must be non-null, because both are
                // formatted or converted without checks.
                item.setStartDate(RECUR_START_DATE_FORMAT.format(subscription.getStartDate()));
                item.setNumberOfPayments(subscription.getOccurrences().toString());
                // setupPeriodic adds the payment details and amount, then sends the request.
                setupPeriodic(order.getMethodOfPayment(), order.getCurrency(), periodic, item);
            }

            @Override
            public void updateSubscription(GatewayAuthentication auth, Subscription subscription, PreviousSubscriptionIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            // Cancelling deletes the stored payor whose client id equals the previous subscription
            // id, by calling deletePayment on a fresh ProfileSupport.
            @Override
            public void cancelSubscription(GatewayAuthentication auth, Subscription subscription, PreviousSubscriptionIdentifier previous)
            throws PaymentAuthorizationException, PaymentIOException {
                PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier = new PreviousCustomerProfileIdentifier();
                previousCustomerProfileIdentifier.setPreviousCustomerProfileId(previous.getPreviousSubscriptionId());
                getProfileSupport().deletePayment(auth, previousCustomerProfileIdentifier);
            }
        };
    }

    /**
     * getSubscriptionId reads lastClientId each time it is called, so it reflects the most recent
     * periodic call, not the state when this view was created.
     */
    @Override
    public RecurringPaymentResponse getRecurringPaymentResponse() {
        return new RecurringPaymentResponse() {
            @Override
            public Object getSubscriptionId() {
                return lastClientId;
            }
        };
    }

    /**
     * The implemented operations are add, edit, delete and trigger on a stored payor. Each records
     * the target client id in lastClientId before processPeriodic sends the request.
     */
    @Override
    public ProfileSupport getProfileSupport() {
        return new ProfileSupport() {

            @Override
            public void createProfile(GatewayAuthentication auth, CustomerProfile profile) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public CustomerProfile retrieveProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            // Adds a stored payor of Add_Payor type. The profile must be a
            // SecurePayPaymentProfile, since the currency is read through that subtype. Unlike
            // createSubscription, no start date, interval or payment count is set.
            @Override
            public void addPaymentToProfile(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previousProfile)
            throws PaymentAuthorizationException {
                lastClientId = profile.getProfileId();
                PeriodicMethodObject periodicMethodObject = new PeriodicMethodObject(auth, "add").invoke();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage periodic = periodicMethodObject.getPeriodic();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicItem item = periodicMethodObject.getItem();
                item.setPeriodicType(PeriodicType.Add_Payor.getCode().toString());
                setupPeriodic(profile.getMethodOfPayment(), ((SecurePayPaymentProfile)profile).getCurrency(), periodic, item);
            }

            @Override
            public void addShippingToProfile(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previousProfile) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public PaymentProfile retrievePaymentFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previousProfile) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public ShippingProfile retrieveShippingFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previousProfile) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void updateProfile(GatewayAuthentication auth, CustomerProfile profile, PreviousCustomerProfileIdentifier previousProfileId) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            // Sends an edit action with fresh payment details, built by setupPeriodic, for the
            // payor whose client id is the profile id.
            @Override
            public void updatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previousProfileId)
            throws PaymentAuthorizationException {
                lastClientId = profile.getProfileId();
                PeriodicMethodObject periodicMethodObject = new PeriodicMethodObject(auth, "edit").invoke();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage periodic = periodicMethodObject.getPeriodic();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicItem item = periodicMethodObject.getItem();
                setupPeriodic(profile.getMethodOfPayment(), ((SecurePayPaymentProfile)profile).getCurrency(), periodic, item);
            }

            @Override
            public void validatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void updateShipping(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previousProfileId) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void deleteProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            // Sends a delete for the payor named by the previous profile id. Setting lastClientId
            // after invoke is enough, because processPeriodic reads it only when sending.
            @Override
            public void deletePayment(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous)
            throws PaymentAuthorizationException {
                PeriodicMethodObject periodicMethodObject = new PeriodicMethodObject(auth, "delete").invoke();
                lastClientId = previous.getPreviousCustomerProfileId();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage periodic = periodicMethodObject.getPeriodic();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicItem item = periodicMethodObject.getItem();
                // The item carries only its action type and, once processPeriodic runs, the client
                // id.
                processPeriodic(periodic);
            }

            @Override
            public void deleteShipping(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previousProfileId) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            // Charges a stored payor once. The amount uses the same integer-string form as single
            // payments, so 10.00 is sent as "1000", and no currency is added to the item.
            @Override
            public void authCaptureProfileTxn(GatewayAuthentication auth,
                    Order order ,
                    PreviousCustomerProfileIdentifier previousProfile ,
                    PreviousTransactionIdentifier previousTransaction)
                    throws PaymentAuthorizationException {
                lastClientId = previousProfile.getPreviousCustomerProfileId();
                PeriodicMethodObject periodicMethodObject = new PeriodicMethodObject(auth, "trigger").invoke();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage periodic = periodicMethodObject.getPeriodic();
                com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicItem item = periodicMethodObject.getItem();
                
                String currency = order.getCurrency();
                if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
                    item.setAmount(order.getAmount().setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString().replaceAll("\\.", ""));
                } else {
                    item.setAmount(order.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString().replaceAll("\\.", ""));
                }
                
                processPeriodic(periodic);
            }

            @Override
            public void authorizeProfileTxn(GatewayAuthentication auth,
                    Order order ,
                    PreviousCustomerProfileIdentifier previousProfile ,
                    PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void captureProfileTxn(GatewayAuthentication auth,
                    Order order ,
                    PreviousCustomerProfileIdentifier previousProfile ,
                    PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void voidProfileTxn(GatewayAuthentication auth,
                    Order order ,
                    PreviousCustomerProfileIdentifier previousProfile ,
                    PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void refundProfileTxn(GatewayAuthentication auth,
                    Order order ,
                    PreviousCustomerProfileIdentifier previousProfile ,
                    PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported");
            }
        };
    }
    
    /**
     * Adds card or bank details to the periodic item, sets the item amount and sends the request.
     * Cards are flagged as recurring. A bank account must be a SecurePayBankAccount, because the
     * credit flag comes from that subtype and the cast fails for any other BankAccount.
     */
    private void setupPeriodic(MethodOfPayment methodOfPayment,
                               String currency,
                               com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage periodic,
                               com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicItem item)
    throws PaymentAuthorizationException {
        if (methodOfPayment instanceof CreditCard) {
            CreditCard card = (CreditCard)methodOfPayment;
            
            com.nortetix.commerce.gateway.securepay.xml.profile.request.CreditCardInfo creditCardInfo = new com.nortetix.commerce.gateway.securepay.xml.profile.request.CreditCardInfo();
            creditCardInfo.setCardNumber(card.getCardNumber());
            creditCardInfo.setExpiryDate(card.getExpirationDate() == null
                                       ? null
                                       : EXP_DATE_FORMAT.format(card.getExpirationDate()));
            creditCardInfo.setCvv(card.getCardVerificationValue());
            creditCardInfo.setRecurringFlag("yes");
            item.setCreditCardInfo(creditCardInfo);
        } else if (methodOfPayment instanceof BankAccount) {
            SecurePayBankAccount account = (SecurePayBankAccount)methodOfPayment;
            
            com.nortetix.commerce.gateway.securepay.xml.profile.request.DirectEntryInfo directEntryInfo = new com.nortetix.commerce.gateway.securepay.xml.profile.request.DirectEntryInfo();
            directEntryInfo.setAccountNumber(account.getAccountNumber());
            directEntryInfo.setBsbNumber(account.getAbaRoutingNumber());
            directEntryInfo.setAccountName(account.getAccountHolderName());
            directEntryInfo.setCreditFlag(account.isCredit() ? "yes" : "no");
            item.setDirectEntryInfo(directEntryInfo);
        } else {
            throw new PaymentAuthorizationException("No method of payment specified");
        }
        
        if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
            item.setAmount("1");
        } else {
            item.setAmount("001");
        }
        item.setAmount("001");
        processPeriodic(periodic);
    }
    
    /**
     * Partial authorisation is not offered, so callers get UnsupportedOperationException.
     */
    @Override
    public PartialAuthorizationSupport getPartialAuthorizationSupport() {
        throw new UnsupportedOperationException("This operation is not supported");
    }

    /**
     * The returned view captures the first transaction of lastTxnResponse once, when this method
     * runs, so call it after the payment; later requests do not change a view already returned.
     * Before any payment, the transaction-based getters return null.
     */
    @Override
    public PaymentResponse getPaymentResponse() {
        return new CreditCardResponse() {
            
            private com.nortetix.commerce.gateway.securepay.xml.response.Txn txn;
            {
                // Runs while the anonymous view is being built, that is, inside
                // getPaymentResponse.
                txn = lastTxnResponse == null ? null : lastTxnResponse.getPayment().getTxnList().getTxn().get(0);
            }

            @Override
            public String getAvsResponse() {
            	// The anti-fraud response code is reported as the AVS result.
            	return txn == null ? null : txn.getAntiFraudResponseCode();
            }

            @Override
            public String getCvvResponse() {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public String getTransactionId() {
                return txn == null ? null : txn.getTxnID();
            }

            @Override
            public String getTransactionResult() {
                return txn == null ? null : txn.getResponseCode();
            }

            @Override
            public String getRawResponse() {
                // The raw XML is read from the superclass when called, so, unlike the other
                // getters, it follows later requests.
                return getLastResponse();
            }

            @Override
            public String getAuthorizationCode() {
                throw new UnsupportedOperationException("This operation is not supported");
            }
        };
    }

    /**
     * getProfileId reports lastClientId at call time. The other profile ids are not available from
     * this gateway.
     */
    @Override
    public ProfileResponse getProfileResponse() {
        return new ProfileResponse() {
            
            @Override
            public String getProfileId() {
                return lastClientId;
            }

            @Override
            public String getPaymentProfileId() {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public String getShippingProfileId() {
                throw new UnsupportedOperationException("This operation is not supported");
            }
        };
    }
    
    /**
     * Replies are parsed inside processPayment and processPeriodic instead, so this hook is not
     * supported.
     */
    @Override
    protected void parseResponse(String response)
    throws PaymentAuthorizationException, IOException {
        throw new UnsupportedOperationException("This operation is not supported");
    }

    /**
     * Builds the request envelope for one single-payment transaction: message info, merchant
     * credentials, request type and a list holding exactly one Txn. Callers create it, call
     * invoke, fill the amount and payment details through getTxn, then send getPayment.
     */
    private class MessageTxn {

        private GatewayAuthentication auth;
        private Order order;
        private int code;
        private com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage payment;
        private Txn txn;

        public MessageTxn(GatewayAuthentication auth, Order order, int code) {
            this.auth = auth;
            this.order = order;
            this.code = code;
        }

		public com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage getPayment() {
			return payment;
		}

		public Txn getTxn() {
			return txn;
		}

		/**
		 * Each call creates a new message and Txn, replacing any built earlier.
		 */
		public MessageTxn invoke() {
	        payment = new com.nortetix.commerce.gateway.securepay.xml.request.SecurePayMessage();
	        
	        MessageInfo messageInfo = new MessageInfo();
	        messageInfo.setApiVersion("xml-4.2");
	        // A UUID without its four dashes is 32 hex characters, and the first 30 are kept as
	        // the message id.
	        messageInfo.setMessageID(UUID.randomUUID().toString().replaceAll("-", "").substring(0, 30));
	        messageInfo.setMessageTimestamp(MESSAGE_TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime()));
	        messageInfo.setTimeoutValue("120");
	        payment.setMessageInfo(messageInfo);
	        
	        MerchantInfo merchantInfo = new MerchantInfo();
	        // The API username and password become the merchant id and password.
	        merchantInfo.setMerchantID(auth.getApiUsername());
	        merchantInfo.setPassword(auth.getApiPassword());
	        payment.setMerchantInfo(merchantInfo);
	        
	        // The same request type is used for every single transaction kind, including refunds
	        // and reversals. Only txnType distinguishes them.
	        payment.setRequestType("Payment");
	        payment.setPayment(new TxnListType());
	        
	        txn = new Txn();
	        txn.setTxnSource("23");
	        txn.setID("1");
	        txn.setTxnType(String.valueOf(code));
	        // The purchase order number comes from the order for every transaction type.
	        txn.setPurchaseOrderNo(order.getPoNumber());
	        
	        TxnList txnList = new TxnList();
	        // The count must match the single Txn set just below.
	        txnList.setCount("1");
	        txnList.setTxn(txn);
	        payment.getPayment().setTxnList(txnList);
			return this;
		}
		
    }
    
    /**
     * Periodic counterpart of MessageTxn. It builds the envelope with merchant credentials and a
     * list holding one item carrying the given action type, such as add, edit, delete or trigger.
     * getPeriodic and getItem return null until invoke runs.
     */
    private class PeriodicMethodObject {
        private GatewayAuthentication auth;
        private String actionType;
        private com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage periodic;
        private com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicItem item;
        PeriodicMethodObject(GatewayAuthentication auth, String actionType) {
            this.auth = auth;
            this.actionType = actionType;
        }
        public com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage getPeriodic() {
            return periodic;
        }
        public com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicItem getItem() {
            return item;
        }
		public PeriodicMethodObject invoke() {
	        periodic = new com.nortetix.commerce.gateway.securepay.xml.profile.request.SecurePayMessage();
	        
	        com.nortetix.commerce.gateway.securepay.xml.profile.request.MessageInfo messageInfo = new com.nortetix.commerce.gateway.securepay.xml.profile.request.MessageInfo();
	        messageInfo.setApiVersion("spxml-3.0");
	        // Same 30-character id derivation as for single payments.
	        messageInfo.setMessageID(UUID.randomUUID().toString().replaceAll("-", "").substring(0, 30));
	        messageInfo.setMessageTimestamp(MESSAGE_TIMESTAMP_FORMAT.format(Calendar.getInstance().getTime()));
	        messageInfo.setTimeoutValue("60");
	        periodic.setMessageInfo(messageInfo);
	        
	        com.nortetix.commerce.gateway.securepay.xml.profile.request.MerchantInfo merchantInfo = new com.nortetix.commerce.gateway.securepay.xml.profile.request.MerchantInfo();
	        merchantInfo.setMerchantID(auth.getApiUsername());
	        merchantInfo.setPassword(auth.getApiPassword());
	        periodic.setMerchantInfo(merchantInfo);
	        
	        periodic.setRequestType("Periodic");
	        periodic.setPeriodic(new PeriodicListType());

	        PeriodicList periodicList = new PeriodicList();
	        periodic.getPeriodic().setPeriodicList(periodicList);
	        // A count of one matches the single item added below. processPeriodic and the reply
	        // check both use item zero.
	        periodicList.setCount("1");
	        
	        item = new com.nortetix.commerce.gateway.securepay.xml.profile.request.PeriodicItem();
	        item.setID("1");
	        item.setActionType(actionType);
	        
	        // The item is added to the list the message holds, so fields callers set through
	        // getItem after invoke still reach the marshalled request.
	        periodicList.getPeriodicItem().add(item);
			return this;
		}
    }

}
