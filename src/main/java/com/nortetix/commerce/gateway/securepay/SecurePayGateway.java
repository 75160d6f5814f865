/*
 * Adapts the generic Gateway contract to the SecurePay client library. One-off card and bank
 * payments are sent as Payment/Txn requests, while subscriptions and stored payment details are
 * sent as Periodic/PeriodicItem requests. Each operation builds a fresh request, sets the flags
 * that getEndpointUrl reads to pick the payment, antifraud or periodic endpoint, sends it with the
 * API password, and turns a failed or unapproved result into PaymentAuthorizationException. The
 * last transaction, periodic item and client id are kept on the gateway instance, so the response
 * views read whatever the most recent call left there. Amounts are sent as minor-unit strings with
 * the decimal point removed.
 */
package com.nortetix.commerce.gateway.securepay;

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
import com.nortetix.commerce.gateway.securepay.input.SecurePayBankAccount;
import com.nortetix.commerce.gateway.securepay.input.SecurePayPaymentProfile;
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
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

import securepay.bpp.periodic.api.Periodic;
import securepay.bpp.periodic.api.PeriodicItem;
import securepay.jxa.api.Payment;
import securepay.jxa.api.Txn;

/**
 * Responses are remembered per instance and shared by every support object it hands out, so
 * interleaved calls on one instance overwrite each other's results.
 */
public class SecurePayGateway extends Gateway {
	public static final Logger log = Logger.getLogger(SecurePayGateway.class.getName());
	
	/**
	 * getEndpointUrl picks from these. The antifraud and periodic pairs are used only when their
	 * flag is set; the plain pair is the fallback.
	 */
	public static final String TEST_URL = "https://test.securepay.com.au/xmlapi/payment";
	public static final String ANTIFRAUD_TEST_URL = "https://test.securepay.com.au/antifraud/payment";
	public static final String ANTIFRAUD_LIVE_URL = "https://api.securepay.com.au/antifraud/payment";
	public static final String LIVE_URL = "https://api.securepay.com.au/xmlapi/payment";
	public static final String PERIODIC_TEST_URL = "https://test.securepay.com.au/xmlapi/periodic";
	public static final String PERIODIC_LIVE_URL = "https://api.securepay.com.au/xmlapi/periodic";
	
	/**
	 * Card expiry is sent as a two-digit month and a two-digit year joined by a slash. Each caller
	 * passes a null expiration date through as null instead of formatting it.
	 */
	public static final DateFormat EXP_DATE_FORMAT = new SimpleDateFormat("MM/yy");
	/**
	 * Subscription start dates are sent as eight digits in year, month, day order.
	 */
	public static final DateFormat RECUR_START_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	
	/**
	 * Maps each request kind to the integer type that addTxn receives. The single-payment methods
	 * choose among these, and authCaptureTxn picks from four of them depending on the order.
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
		Antifraud_Payment(21);
		
		private int code;
		
		private TransactionType(int code) {this.code = code;}
		
		public int getCode() {return code;}
	}
	
	/**
	 * Holds the names accepted in Subscription.getPeriod when no numeric frequency is given.
	 * valueOf matches the constant name exactly, so half-yearly must be written Half_Yearly.
	 */
	public static enum SubscriptionFrequency {
		Weekly(1),
		Fortnightly(2),
		Monthly(3),
		Quarterly(4),
		Half_Yearly(5),
		Annually(6);
		
		private int code;
		
		private SubscriptionFrequency(int code) {this.code = code;}
		
		public int getCode() {return code;}
		
		/**
		 * Supplies the list shown in the invalid-interval error, so a new constant appears there
		 * automatically.
		 */
		public static String validValues() {
			return StringUtils.join(SubscriptionFrequency.values(), ",");
		}
	}
	
	/**
	 * Set by processPayment after any call that reaches the service, including a declined one. The
	 * payment response view reads it.
	 */
	private Txn lastTxnResponse;
	/**
	 * Set by processPeriodic once the service answers, whether or not the item succeeded.
	 */
	private PeriodicItem lastPeriodicResponse;
	/**
	 * Holds the client id of the last created or edited subscription or payment profile. It is
	 * reported as both the subscription id and the profile id.
	 */
	private String lastClientId;
	/**
	 * Endpoint selectors, written by initializeTxn and initializePeriodic just before the URL is
	 * read.
	 */
	private boolean isPeriodic;
	private boolean isAntiFraud;

	@Override
	public void reset() {
		lastTxnResponse = null;
		lastPeriodicResponse = null;
		lastClientId = null;
	}

	@Override
	public String getEndpointUrl() {
		// A URL configured on the superclass overrides every computed choice below.
		if (super.getEndpointUrl() != null) {
			return super.getEndpointUrl();
		}
		
		// Periodic is tested first because initializePeriodic leaves isAntiFraud as the last
		// payment set it. A leftover antifraud flag therefore cannot redirect a periodic request.
		if (isPeriodic) {
			return isTestMode() ? PERIODIC_TEST_URL : PERIODIC_LIVE_URL;
		}
		if (isAntiFraud) {
			return isTestMode() ? ANTIFRAUD_TEST_URL : ANTIFRAUD_LIVE_URL;
		}
		if (isTestMode()) {
			return TEST_URL;
		}
		else {
			return LIVE_URL;
		}
	}
	
	/**
	 * Any one of eight optional fields being non-null sends the order to the antifraud service; an
	 * order carrying only a billing email counts. Customer, billing address and shipping address
	 * are dereferenced unconditionally, so all three must be non-null.
	 */
	private boolean isAntiFraud(Order order) {
		Customer customer = order.getCustomer();
		Address billing = customer.getBillingAddress();
		Address shipping = customer.getShippingAddress();
		
		if (order.getIpAddress() != null ||
				billing.getFirstName() != null ||
				billing.getZip() != null ||
				billing.getLastName() != null ||
				billing.getCity() != null ||
				billing.getCountryCode() != null ||
				billing.getEmail() != null ||
				shipping.getCountryCode() != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public SinglePaymentSupport getSinglePaymentSupport() {
		// Each call returns a new adapter that holds no state of its own; every result lands in
		// the enclosing gateway's fields.
		return new SinglePaymentSupport() {
			@Override
			public void authCaptureTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier id) throws PaymentAuthorizationException {
				int txnType;
				MethodOfPayment method = order.getMethodOfPayment();

				// The type choice is ordered: a bank account wins, then card-present, then the
				// antifraud check, then a plain payment. A card-present order with an IP address
				// is still sent as a card-present payment.
				if (method instanceof BankAccount) {
					txnType = TransactionType.Direct_Debit.getCode();
				}
				else {
					if (isCardPresent()) {
						txnType = TransactionType.Card_Present_Payment.getCode();
					}
					else {
						if (isAntiFraud(order)) {
							txnType = TransactionType.Antifraud_Payment.getCode();
						}
						else {
							txnType = TransactionType.Payment.getCode();
						}
					}
				}
				
				Payment payment = new Payment();
				// initializeTxn recomputes isAntiFraud from the order, so the endpoint follows the
				// order's fields whichever type was chosen above.
				Txn txn = initializeTxn(auth, order, txnType, payment);
				
				String currency = order.getCurrency();
				txn.setCurrencyCode(currency);
				// These three currencies are rounded to whole units; others are rounded to cents.
				// For example, 12.345 becomes 12.35 and is sent as "1235", while 1500.6 yen
				// becomes "1501".
				if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
					txn.setAmount(order.getAmount().setScale(0, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				else {
					txn.setAmount(order.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				
				if (method instanceof CreditCard) {
					CreditCard card = (CreditCard)method;
					txn.setCardNumber(card.getCardNumber());
					txn.setCVV(card.getCardVerificationValue());
					txn.setExpiryDate(card.getExpirationDate() == null ? null : EXP_DATE_FORMAT.format(card.getExpirationDate()));
					
					// Track 2 data accompanies the card fields only when the card is present.
					if (isCardPresent()) {
						txn.setTrack2Data(card.getTrack2());
					}
				}
				else if (method instanceof BankAccount){
					BankAccount account = (BankAccount)method;
					txn.setAccountNumber(account.getAccountNumber());
					// The ABA routing number is sent in the BSB field.
					txn.setBsbNumber(account.getAbaRoutingNumber());
					txn.setAccountName(account.getAccountHolderName());
				}
				else {
					// With neither a card nor a bank account, this throws before processPayment,
					// so nothing is sent.
					throw new PaymentAuthorizationException("No method of payment specified");
				}
				
				Customer customer = order.getCustomer();
				Address billing = customer.getBillingAddress();
				// Billing details, delivery country and IP are set for every payment type, not
				// only antifraud ones. Null fields are passed as they are.
				txn.setFirstName(billing.getFirstName());
				txn.setLastName(billing.getLastName());
				txn.setZipCode(billing.getZip());
				txn.setTown(billing.getCity());
				txn.setBillingCountry(billing.getCountryCode());
				txn.setDeliveryCountry(customer.getShippingAddress().getCountryCode());
				txn.setEmailAddress(billing.getEmail());
				
				txn.setIp(order.getIpAddress());
				
				// On normal return, lastTxnResponse holds the approved transaction; otherwise
				// processPayment has thrown.
				processPayment(auth, payment);
			}

			@Override
			public void authorizeTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier id) throws PaymentAuthorizationException {
				// A preauthorisation reserves the amount without completing the sale; captureTxn
				// completes it later.
				int txnType = TransactionType.Preauthorise.getCode();
				Payment payment = new Payment();
				Txn txn = initializeTxn(auth, order, txnType, payment);
				
				String currency = order.getCurrency();
				txn.setCurrencyCode(currency);
				if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
					txn.setAmount(order.getAmount().setScale(0, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				else {
					txn.setAmount(order.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				txn.setCurrencyCode(order.getCurrency());
				
				// The cast assumes a credit card; an order paid by bank account fails here with
				// ClassCastException before anything is sent.
				CreditCard card = (CreditCard)order.getMethodOfPayment();
				txn.setCardNumber(card.getCardNumber());
				txn.setCVV(card.getCardVerificationValue());
				txn.setExpiryDate(card.getExpirationDate() == null ? null : EXP_DATE_FORMAT.format(card.getExpirationDate()));
				
				processPayment(auth, payment);
			}

			@Override
			public void captureTxn(GatewayAuthentication auth, Order order, PreviousTransactionIdentifier id) throws PaymentAuthorizationException {
				// Completes an earlier preauthorisation for the order's amount, rounded by the
				// same currency rule.
				int txnType = TransactionType.Complete.getCode();
				Payment payment = new Payment();
				Txn txn = initializeTxn(auth, order, txnType, payment);
				
				String currency = order.getCurrency();
				if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
					txn.setAmount(order.getAmount().setScale(0, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				else {
					txn.setAmount(order.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				
				// The preauthorisation is referenced by the previous transaction id. At run time,
				// id must be a PreviousOrderIdentifier or the cast fails.
				txn.setPreauthId(((PreviousOrderIdentifier) id).getPreviousTransactionId());
				
				MethodOfPayment method = order.getMethodOfPayment();
				// The card number is not resent; only the CVV and expiry accompany the preauth id.
				if (method instanceof CreditCard) {
					CreditCard card = (CreditCard)method;
					
					txn.setCVV(card.getCardVerificationValue());
					txn.setExpiryDate(card.getExpirationDate() == null ? null : EXP_DATE_FORMAT.format(card.getExpirationDate()));
				}
				
				processPayment(auth, payment);
			}

			@Override
			public void voidTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier id) throws PaymentAuthorizationException {
				// A reversal carries only the original transaction id; no amount or payment
				// details are set.
				int txnType = TransactionType.Reversal.getCode();
				Payment payment = new Payment();
				Txn txn = initializeTxn(auth, order, txnType, payment);
				
				txn.setTxnId(id.getPreviousTransactionId());
				
				processPayment(auth, payment);
			}

			@Override
			public void refundTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier id) throws PaymentAuthorizationException {
				int txnType;
				MethodOfPayment method = order.getMethodOfPayment();

				// A bank account is refunded with a direct credit; any other method uses a card
				// refund.
				if (method instanceof BankAccount) {
					txnType = TransactionType.Direct_Credit.getCode();
				}
				else {
					txnType = TransactionType.Refund.getCode();
				}
				
				Payment payment = new Payment();
				Txn txn = initializeTxn(auth, order, txnType, payment);
				
				// The refund points at the original transaction and carries its own amount, which
				// may be smaller.
				txn.setTxnId(id.getPreviousTransactionId());
				
				String currency = order.getCurrency();
				if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
					txn.setAmount(order.getAmount().setScale(0, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				else {
					txn.setAmount(order.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				
				if (method instanceof CreditCard) {
					CreditCard card = (CreditCard)method;
					txn.setCardNumber(card.getCardNumber());
					txn.setExpiryDate(card.getExpirationDate() == null ? null : EXP_DATE_FORMAT.format(card.getExpirationDate()));
					txn.setCVV(card.getCardVerificationValue());
				}
				else if (method instanceof BankAccount){
					BankAccount account = (BankAccount)method;
					txn.setAccountNumber(account.getAccountNumber());
					txn.setBsbNumber(account.getAbaRoutingNumber());
					txn.setAccountName(account.getAccountHolderName());
				}
				
				processPayment(auth, payment);
			}
		};
	}
	
	/**
	 * Shared by every single-payment method: it sends the request, records the transaction and
	 * throws unless it was approved.
	 */
	private void processPayment(GatewayAuthentication auth, Payment payment) throws PaymentAuthorizationException {
		log.info("Sending request to " + getEndpointUrl());
		// The logged URL is the one initializeTxn already stored on the payment, since the flags
		// have not changed since then. A false return means the exchange itself failed, and no
		// transaction is recorded.
		boolean success = payment.process(auth.getApiPassword());
		
		if (!success) {
			throw new PaymentAuthorizationException(payment.getStatusDesc() + " - " + payment.getStatusCode());
		}
		
		// Only the first transaction is read because each Payment built here receives exactly one
		// addTxn call.
		lastTxnResponse = payment.getTxn(0);
		
		if (!lastTxnResponse.getApproved()) {
			// A nonzero message-level status is reported in preference to the transaction's own
			// response code and text.
			if (payment.getStatusCode() != 0) {
				throw new PaymentAuthorizationException(payment.getStatusDesc() + " - " + payment.getStatusCode());
			}
			else {
				throw new PaymentAuthorizationException(lastTxnResponse.getResponseCode() + " - " + lastTxnResponse.getResponseText());
			}
		}
	}
	
	/**
	 * Mirrors processPayment for periodic requests, recording the first item and testing its
	 * successful flag instead of approved.
	 */
	private void processPeriodic(GatewayAuthentication auth, Periodic periodic) throws PaymentAuthorizationException {
		log.info("Sending request to " + getEndpointUrl());
		boolean success = periodic.process(auth.getApiPassword());
		
		if (!success) {
			throw new PaymentAuthorizationException(periodic.getStatusDesc() + " - " + periodic.getStatusCode());
		}
		
		lastPeriodicResponse = periodic.getItem(0);
		
		if (!lastPeriodicResponse.getSuccessful()) {
			if (periodic.getStatusCode() != 0) {
				throw new PaymentAuthorizationException(periodic.getStatusDesc() + " - " + periodic.getStatusCode());
			}
			else {
				throw new PaymentAuthorizationException(lastPeriodicResponse.getResponseCode() + " - " + lastPeriodicResponse.getResponseText());
			}
		}
	}
	
	/**
	 * The service (antifraud or not) must be chosen before setServerURL, which reads it through
	 * getEndpointUrl.
	 */
	private Txn initializeTxn(GatewayAuthentication auth, Order order, int txnType, Payment payment) {
		isPeriodic = false;
		isAntiFraud = isAntiFraud(order);
		payment.setServerURL(getEndpointUrl());
		payment.setMerchantId(auth.getApiUsername());
		// The order's purchase order number becomes the transaction reference. The returned Txn
		// belongs to the payment, so the caller's setters shape the request that process sends.
		return payment.addTxn(txnType, order.getPoNumber());
	}
	
	/**
	 * The periodic service is chosen before setServerURL reads the endpoint. Each Periodic carries
	 * one item keyed by clientId.
	 */
	private PeriodicItem initializePeriodic(GatewayAuthentication auth, Periodic periodic, String clientId) {
		isPeriodic = true;
		periodic.setServerURL(getEndpointUrl());
		periodic.setMerchantId(auth.getApiUsername());
		return periodic.addItem(clientId);
	}

	@Override
	public RecurringPaymentSupport getRecurringPaymentSupport() {
		// As with single payments, the adapter only forwards to the gateway's shared helpers and
		// fields.
		return new RecurringPaymentSupport() {
			@Override
			public void createSubscription(GatewayAuthentication auth, Subscription order) throws PaymentAuthorizationException {
				Periodic periodic = new Periodic();
				// The id is stored before sending, so getSubscriptionId reports it even if the
				// request then throws.
				lastClientId = order.getId();
				PeriodicItem item = initializePeriodic(auth, periodic, lastClientId);
				item.setActionType("add");
				
				Order txn = order.getOrder();
				
				int periodicType;
				// A numeric frequency is passed straight through as the interval with periodic
				// type 2. Otherwise the period name is converted, so Monthly becomes interval 3,
				// with periodic type 3.
				if (order.getFrequency() != null) {
					periodicType = 2;
					item.setPaymentInterval(order.getFrequency());
				}
				else {
					periodicType = 3;
					try {
						item.setPaymentInterval(SubscriptionFrequency.valueOf(order.getPeriod()).getCode());
					}
					catch (IllegalArgumentException e) {
						throw new PaymentAuthorizationException("Invalid recurring payment interval. Valid values are " + SubscriptionFrequency.validValues());
					}
				}
				
				item.setRecurringFlag("yes");
				item.setStartDate(RECUR_START_DATE_FORMAT.format(order.getStartDate()));
				item.setNumberOfPayments(order.getOccurrences());
				
				// The method of payment and currency come from the subscription's embedded order;
				// _processPeriodic adds the payment details and sends the request.
				_processPeriodic(auth, txn.getMethodOfPayment(), txn.getCurrency(), periodic, item, periodicType);
			}

			@Override
			public void updateSubscription(GatewayAuthentication auth, Subscription order, PreviousSubscriptionIdentifier id) throws PaymentAuthorizationException {
				Periodic periodic = new Periodic();
				// An edit addresses the existing periodic item by the previous subscription id,
				// which also becomes the reported id.
				lastClientId = ((PreviousSubscriptionIdentifier)id).getPreviousSubscriptionId();
				PeriodicItem item = initializePeriodic(auth, periodic, lastClientId);
				item.setActionType("edit");
				
				Order txn = order.getOrder();
				
				int periodicType;
				if (order.getFrequency() != null) {
					periodicType = 2;
					item.setPaymentInterval(order.getFrequency());
				}
				else {
					periodicType = 3;
					try {
						item.setPaymentInterval(SubscriptionFrequency.valueOf(order.getPeriod()).getCode());
					}
					catch (IllegalArgumentException e) {
						throw new PaymentAuthorizationException("Invalid recurring payment interval. Valid values are " + SubscriptionFrequency.validValues());
					}
				}
				
				item.setRecurringFlag("yes");
				item.setStartDate(RECUR_START_DATE_FORMAT.format(order.getStartDate()));
				item.setNumberOfPayments(order.getOccurrences());
				
				_processPeriodic(auth, txn.getMethodOfPayment(), txn.getCurrency(), periodic, item, periodicType);
			}

			@Override
			public void cancelSubscription(GatewayAuthentication auth, Subscription order, PreviousSubscriptionIdentifier id) throws PaymentAuthorizationException, PaymentIOException {
				// Subscriptions and stored payments are both periodic items keyed by client id, so
				// cancelling deletes the item through the profile path.
				PreviousCustomerProfileIdentifier profileId = new PreviousCustomerProfileIdentifier();
				profileId.setPreviousCustomerProfileId(id.getPreviousSubscriptionId());
				getProfileSupport().deletePayment(auth, profileId);
			}
		};
	}

	@Override
	public RecurringPaymentResponse getRecurringPaymentResponse() {
		return new RecurringPaymentResponse() {

			@Override
			public Object getSubscriptionId() {
				// Read at call time, so the value reflects the latest periodic call made through
				// this gateway.
				return lastClientId;
			}
		};
	}

	@Override
	public ProfileSupport getProfileSupport() {
		// Only adding, editing, deleting and charging a stored payment are implemented; every
		// other method throws.
		return new ProfileSupport() {
			@Override
			public void createProfile(GatewayAuthentication auth, CustomerProfile profile) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public CustomerProfile retrieveProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier id) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void addPaymentToProfile(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier id) throws PaymentAuthorizationException {
				Periodic periodic = new Periodic();
				// The profile's own id becomes the client id that later edits, deletes and
				// triggers address.
				lastClientId = profile.getProfileId();
				PeriodicItem item = initializePeriodic(auth, periodic, lastClientId);
				item.setActionType("add");
				
				// Periodic type 4 is sent with no schedule fields. The profile must be a
				// SecurePayPaymentProfile to supply a currency, or the cast fails.
				_processPeriodic(auth, profile.getMethodOfPayment(), ((SecurePayPaymentProfile) profile).getCurrency(), periodic, item, 4);
			}

			@Override
			public void addShippingToProfile(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier id) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public PaymentProfile retrievePaymentFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier id) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public ShippingProfile retrieveShippingFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier id) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void updateProfile(GatewayAuthentication auth, CustomerProfile profile, PreviousCustomerProfileIdentifier id) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void updatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier id) throws PaymentAuthorizationException {
				Periodic periodic = new Periodic();
				// Edits are keyed by the previous profile id, which then becomes the reported
				// profile id.
				lastClientId = ((PreviousCustomerProfileIdentifier)id).getPreviousCustomerProfileId();
				PeriodicItem item = initializePeriodic(auth, periodic, lastClientId);
				item.setActionType("edit");
				
				_processPeriodic(auth, profile.getMethodOfPayment(), ((SecurePayPaymentProfile) profile).getCurrency(), periodic, item, 4);
			}

			@Override
			public void validatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier id) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void updateShipping(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier id) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void deleteProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier id) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void deletePayment(GatewayAuthentication auth, PreviousCustomerProfileIdentifier id) throws PaymentAuthorizationException {
				Periodic periodic = new Periodic();
				// Deleting does not change lastClientId, so getProfileId still reports the last
				// added or edited id.
				PeriodicItem item = initializePeriodic(auth, periodic, id.getPreviousCustomerProfileId());
				item.setActionType("delete");
				// No payment details are needed, so this bypasses _processPeriodic and sends the
				// item directly.
				processPeriodic(auth, periodic);
			}

			@Override
			public void deleteShipping(GatewayAuthentication auth, PreviousCustomerProfileIdentifier id) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void authCaptureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier profileId, PreviousTransactionIdentifier txnId) throws PaymentAuthorizationException {
				Periodic periodic = new Periodic();
				// A trigger charges the stored payment held under this client id, once, for the
				// order's amount.
				PeriodicItem item = initializePeriodic(auth, periodic, profileId.getPreviousCustomerProfileId());
				item.setActionType("trigger");
				
				String currency = order.getCurrency();
				// The amount follows the same minor-unit formatting as single payments.
				if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
					item.setAmount(order.getAmount().setScale(0, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				else {
					item.setAmount(order.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString().replaceAll("\\.", ""));
				}
				
				item.setAmount(order.getAmount().setScale(2, RoundingMode.HALF_UP).toPlainString().replace(".", ""));
				
				processPeriodic(auth, periodic);
			}

			@Override
			public void authorizeProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier profileId, PreviousTransactionIdentifier txnId) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void captureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier profileId, PreviousTransactionIdentifier txnId) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void voidProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier profileId, PreviousTransactionIdentifier txnId) {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public void refundProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier profileId, PreviousTransactionIdentifier txnId) {
				throw new UnsupportedOperationException("This operation is not supported");
			}
		};
	}

	/**
	 * Adds the payment details, the amount and the periodic type to an item its caller has already
	 * keyed and flagged, then sends it. Both subscriptions and stored payment profiles use it.
	 */
	private void _processPeriodic(GatewayAuthentication auth, MethodOfPayment method, String currency, Periodic periodic, PeriodicItem item, int periodicType) throws PaymentAuthorizationException {
		if (method instanceof CreditCard) {
			CreditCard card = (CreditCard)method;
			
			item.setCardNumber(card.getCardNumber());
			item.setExpiryDate(card.getExpirationDate() == null ? null : EXP_DATE_FORMAT.format(card.getExpirationDate()));
			item.setCVV(card.getCardVerificationValue());
		}
		else if (method instanceof BankAccount){
			// The bank account must be a SecurePayBankAccount at run time, because only that type
			// supplies the credit flag.
			SecurePayBankAccount account = (SecurePayBankAccount)method;
			
			item.setAccountNumber(account.getAccountNumber());
			item.setBSBNumber(account.getAbaRoutingNumber());
			item.setAccountName(account.getAccountHolderName());
			// The flag is sent as the literal yes or no.
			item.setCreditFlag(account.isCredit() ? "yes" : "no");
		}
		else {
			throw new PaymentAuthorizationException("No method of payment specified");
		}
		
		
		
		if ("GRD".equals(currency) || "ITL".equals(currency) || "JPY".equals(currency)) {
			item.setAmount("1");
		}
		else {
			item.setAmount("001");
		}
		item.setAmount("001");
		
		// The type is set last, just before sending, so each caller's choice of 2, 3 or 4 is what
		// reaches the service.
		item.setPeriodicType(periodicType);
		
		processPeriodic(auth, periodic);
	}
	
	@Override
	public PartialAuthorizationSupport getPartialAuthorizationSupport() {
		// Unlike the other getters, this throws as soon as the support object is requested, not
		// when one of its methods is called.
		throw new UnsupportedOperationException("This operation is not supported");
	}

	@Override
	public PaymentResponse getPaymentResponse() {
		// Every getter reads lastTxnResponse when called, not when the view is created, and
		// returns null before any payment or after reset.
		return new CreditCardResponse() {
			@Override
			public String getAvsResponse() {
				// The antifraud response code is what is reported as the AVS response.
				return (lastTxnResponse == null ? null : lastTxnResponse.getAntiFraudResponseCode());
			}

			@Override
			public String getCvvResponse() {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public String getTransactionId() {
				return (lastTxnResponse == null ? null : lastTxnResponse.getTxnId());
			}

			@Override
			public String getTransactionResult() {
				return (lastTxnResponse == null ? null : lastTxnResponse.getResponseCode());
			}

			@Override
			public String getRawResponse() {
				throw new UnsupportedOperationException("This operation is not supported");
			}

			@Override
			public String getAuthorizationCode() {
				throw new UnsupportedOperationException("This operation is not supported");
			}
		};
	}
	
	@Override
	public ProfileResponse getProfileResponse() {
		// getProfileId reads lastClientId when called, so it reports the id from the latest
		// subscription or profile add or edit.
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

	@Override
	protected void parseResponse(String response) throws PaymentAuthorizationException, IOException {
		throw new UnsupportedOperationException("This operation is not supported");
	}

}
