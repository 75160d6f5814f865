/*
 * Adapts the Gateway contract to a BraintreeAPI client for customer profiles, stored payment
 * methods and transactions charged against them. Each working ProfileSupport operation reads
 * credentials from the GatewayAuthentication, which it casts to BraintreeAuth, and builds a fresh
 * BraintreeAPI in this gateway's test mode. It stores the returned Result in one of three fields
 * and then throws PaymentAuthorizationException if that result is unsuccessful. The views from
 * getProfileResponse and getPaymentResponse read those same fields whenever they are called, so
 * they reflect the latest calls. The optionalParameters map is shared by all operations and
 * emptied only by reset, so keys written by one call are still sent by later calls until reset
 * runs.
 */
package com.nortetix.commerce.gateway.braintree;

import com.braintreegateway.Customer;
import com.braintreegateway.PaymentMethod;
import com.braintreegateway.Result;
import com.braintreegateway.Transaction;
import com.google.gson.Gson;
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
import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.AddressPaymentProfile;
import com.nortetix.commerce.input.CreditCard;
import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;
import com.nortetix.commerce.input.PreviousCustomerProfileIdentifier;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.commerce.input.PreviousTransactionIdentifier;
import com.nortetix.commerce.input.ShippingProfile;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/*
 * Gateway for Braintree Payment Services
 */
public class BraintreeGateway extends Gateway {

  /**
   * Formats a card expiry as two-digit month, slash, two-digit year: month 3 becomes "03", and a
   * four-digit year keeps only its last two digits.
   */
  private static final DateFormat expiryFormat = new SimpleDateFormat("MM/yy");
  private static final Logger log = Logger.getLogger(BraintreeGateway.class.getName());

  /**
   * Result of the most recent authorize, auth-capture, capture, void or refund call; every getter
   * of getPaymentResponse reads it, and getRawResponse checks it first.
   */
  Result<Transaction> lastResponse;
  /**
   * Result of the most recent add, update or delete of a stored payment method;
   * getPaymentProfileId reads its token.
   */
  Result<? extends PaymentMethod> lastPaymentMethodResponse;
  /**
   * Result of the most recent customer create, update or delete; getProfileId reads its id.
   */
  Result<Customer> customerResponse;
  /**
   * Request parameters that are filled by setOptionalParameters, setOptionalProfileParameters and
   * the two charge methods, then handed to BraintreeAPI. The map is never replaced, only cleared
   * in reset, so its contents build up across calls.
   */
  private final Map<String, String> optionalParameters = new HashMap<>();

  /**
   * Nulls all three cached results and empties the parameter map, so every response getter returns
   * "" until another gateway call stores a result.
   */
  @Override
  public void reset() {
    lastResponse = null;
    lastPaymentMethodResponse = null;
    customerResponse = null;
    optionalParameters.clear();
  }

  /**
   * Builds a client token from the BraintreeAuth fields: the API username serves as the public key
   * and the API password as the private key, alongside merchant id, environment and merchant
   * account id. Throws ClassCastException if auth is not a BraintreeAuth. Unlike the profile
   * operations, it leaves the cached results and the parameter map untouched.
   */
  public String generateClientToken(GatewayAuthentication auth) {
    String publicKey = auth.getApiUsername();
    String privateKey = auth.getApiPassword();
    String merchantId = ((BraintreeAuth) auth).getMerchantId();
    String environment = ((BraintreeAuth) auth).getEnvironment();
    String merchantAccountId = ((BraintreeAuth) auth).getMerchantAccountId();
    BraintreeAPI api = new BraintreeAPI();
    api.setTestMode(isTestMode());
    return api.generateClientToken(merchantId, publicKey, privateKey, environment, merchantAccountId);
  }

  @Override
  public ProfileSupport getProfileSupport() {
    // A new anonymous instance is returned on each call, but every instance writes to this
    // gateway's fields, so any response view sees their results.
    return new ProfileSupport() {

      // Copies the customer's billing address into the shared map and creates a customer with it.
      // customerResponse is assigned before the success check, so a rejected create still leaves
      // its Result in place for getRawResponse.
      @Override
      public void createProfile(GatewayAuthentication auth, CustomerProfile profile)
          throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        setOptionalParameters(profile);
        customerResponse = api.createCustomer(merchantId, publicKey, privateKey, optionalParameters);
        if (!customerResponse.isSuccess()) {
          throw new PaymentAuthorizationException(customerResponse.getMessage());
        }
      }

      // Stores a payment method under an existing customer. The payment nonce comes from the
      // BraintreeAuth, while expiry, CVV and billing details come from the profile through
      // setOptionalProfileParameters. That helper needs the profile to be both a BraintreeProfile
      // and an AddressPaymentProfile whose order pays by CreditCard; otherwise it throws
      // ClassCastException. On success, getPaymentProfileId returns the new token.
      @Override
      public void addPaymentToProfile(GatewayAuthentication auth, PaymentProfile profile,
          PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        String paymentNonce = ((BraintreeAuth) auth).getPaymentNonce();
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        setOptionalProfileParameters(profile);
        lastPaymentMethodResponse =
            api.generatePaymentToken(merchantId, publicKey, privateKey, previous.getPreviousCustomerProfileId(),
                paymentNonce, optionalParameters);
        if (!lastPaymentMethodResponse.isSuccess()) {
          throw new PaymentAuthorizationException(lastPaymentMethodResponse.getMessage());
        }
      }

      @Override
      public void validatePayment(GatewayAuthentication auth, PaymentProfile profile,
          PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {

      }

      // Authorizes and captures order.getAmount() against a stored payment method. previousProfile
      // must be a PreviousPaymentProfileIdentifier whose payment profile id is the token, and
      // previousTransaction is not read. merchantAccountId goes into the shared map, so later
      // calls that pass the map also carry it until reset.
      @Override
      public void authCaptureProfileTxn(GatewayAuthentication auth, Order order,
          PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction)
          throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        String merchantAccountId = ((BraintreeAuth) auth).getMerchantAccountId();
        optionalParameters.put("merchantAccountId", merchantAccountId);
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        lastResponse =
            api.authCaptureWithProfile(merchantId, publicKey, privateKey, order.getAmount(),
                ((PreviousPaymentProfileIdentifier) previousProfile).getPreviousPaymentProfileId(), optionalParameters);
        if (!lastResponse.isSuccess()) {
          throw new PaymentAuthorizationException(lastResponse.getMessage());
        }
      }

      // Same flow as authCaptureProfileTxn but without capture. Capture, void and refund each name
      // their transaction by an id read from a PreviousOrderIdentifier, such as the id
      // getTransactionId returns after this call.
      @Override
      public void authorizeProfileTxn(GatewayAuthentication auth, Order order,
          PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction)
          throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        String merchantAccountId = ((BraintreeAuth) auth).getMerchantAccountId();
        optionalParameters.put("merchantAccountId", merchantAccountId);
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        lastResponse =
            api.authWithProfile(merchantId, publicKey, privateKey, order.getAmount(),
                ((PreviousPaymentProfileIdentifier) previousProfile).getPreviousPaymentProfileId(), optionalParameters);
        if (!lastResponse.isSuccess()) {
          throw new PaymentAuthorizationException(lastResponse.getMessage());
        }
      }

      // Captures an earlier authorization by transaction id alone. No amount or parameter map is
      // sent, order and previousProfile are not read, and previousTransaction must be a
      // PreviousOrderIdentifier or the cast throws.
      @Override
      public void captureProfileTxn(GatewayAuthentication auth, Order order,
          PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction)
          throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        lastResponse =
            api.captureWithProfile(merchantId, publicKey, privateKey,
                ((PreviousOrderIdentifier) previousTransaction).getPreviousTransactionId());
        if (!lastResponse.isSuccess()) {
          throw new PaymentAuthorizationException(lastResponse.getMessage());
        }
      }

      // Voids by transaction id, with the same identifier requirement as captureProfileTxn; order
      // and previousProfile are not read.
      @Override
      public void voidProfileTxn(GatewayAuthentication auth, Order order,
          PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction)
          throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        lastResponse =
            api.voidWithProfile(merchantId, publicKey, privateKey,
                ((PreviousOrderIdentifier) previousTransaction).getPreviousTransactionId());
        if (!lastResponse.isSuccess()) {
          throw new PaymentAuthorizationException(lastResponse.getMessage());
        }
      }

      // Refunds by transaction id only; no amount from order is passed, so the refund request
      // carries just the id.
      @Override
      public void refundProfileTxn(GatewayAuthentication auth, Order order,
          PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction)
          throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        lastResponse =
            api.refundWithProfile(merchantId, publicKey, privateKey,
                ((PreviousOrderIdentifier) previousTransaction).getPreviousTransactionId());
        if (!lastResponse.isSuccess()) {
          throw new PaymentAuthorizationException(lastResponse.getMessage());
        }
      }

      // Deletes the customer named by the previous profile id; the result replaces
      // customerResponse before the success check.
      @Override
      public void deleteProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous)
          throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        customerResponse = api.deleteCustomer(merchantId, publicKey, privateKey,
            previous.getPreviousCustomerProfileId());
        if (!customerResponse.isSuccess()) {
          throw new PaymentAuthorizationException(customerResponse.getMessage());
        }
      }

      // Deletes a stored payment method by token. previous is typed as a customer identifier but
      // must be a PreviousPaymentProfileIdentifier, or the cast throws.
      @Override
      public void deletePayment(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous)
          throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        lastPaymentMethodResponse = api.deletePaymentProfile(merchantId, publicKey, privateKey,
            ((PreviousPaymentProfileIdentifier) previous).getPreviousPaymentProfileId());
        if (!lastPaymentMethodResponse.isSuccess()) {
          throw new PaymentAuthorizationException(lastPaymentMethodResponse.getMessage());
        }
      }

      @Override
      public void deleteShipping(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous)
          throws PaymentAuthorizationException, PaymentIOException {
        throw new UnsupportedOperationException("This operation is not supported");
      }

      @Override
      public CustomerProfile retrieveProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous)
          throws PaymentAuthorizationException, PaymentIOException {
        return null;
      }

      @Override
      public void addShippingToProfile(GatewayAuthentication auth, ShippingProfile profile,
          PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
        throw new UnsupportedOperationException("This operation is not supported");
      }

      @Override
      public ShippingProfile retrieveShippingFromProfile(GatewayAuthentication auth,
          PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
        throw new UnsupportedOperationException("This operation is not supported");
      }

      @Override
      public PaymentProfile retrievePaymentFromProfile(GatewayAuthentication auth,
          PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
        return null;
      }

      // Writes the customer's billing fields into the shared map and updates the customer with the
      // given id. Keys such as cvv or expirationDate from an earlier payment-method call are not
      // removed, so they are sent as well unless reset ran first.
      @Override
      public void updateProfile(GatewayAuthentication auth, CustomerProfile profile,
          PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        setOptionalParameters(profile);
        customerResponse =
            api.updateCustomer(merchantId, publicKey, privateKey, previous.getPreviousCustomerProfileId(),
                optionalParameters);
        if (!customerResponse.isSuccess()) {
          throw new PaymentAuthorizationException(customerResponse.getMessage());
        }
      }

      @Override
      public void updateShipping(GatewayAuthentication auth, ShippingProfile profile,
          PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
        throw new UnsupportedOperationException("This operation is not supported");
      }

      // Updates the stored payment method named by the token in previous, which must be a
      // PreviousPaymentProfileIdentifier. Parameters come from setOptionalProfileParameters with
      // the same profile type requirements as addPaymentToProfile, and no payment nonce is sent.
      @Override
      public void updatePayment(GatewayAuthentication auth, PaymentProfile profile,
          PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException {
        String publicKey = auth.getApiUsername();
        String privateKey = auth.getApiPassword();
        String merchantId = ((BraintreeAuth) auth).getMerchantId();
        BraintreeAPI api = new BraintreeAPI();
        api.setTestMode(isTestMode());
        setOptionalProfileParameters(profile);
        lastPaymentMethodResponse =
            api.updatePaymentMethod(merchantId, publicKey, privateKey,
                ((PreviousPaymentProfileIdentifier) previous).getPreviousPaymentProfileId(),
                optionalParameters);
        if (!lastPaymentMethodResponse.isSuccess()) {
          throw new PaymentAuthorizationException(lastPaymentMethodResponse.getMessage());
        }
      }
    };
  }

  /**
   * Returns a live view rather than a snapshot: each getter reads the current field when called
   * and returns "" when that field is null.
   */
  @Override
  public ProfileResponse getProfileResponse() {
    return new ProfileResponse() {
      @Override
      public String getProfileId() {
        return customerResponse == null ? "" : customerResponse.getTarget().getId();
      }

      @Override
      public String getPaymentProfileId() {
        // Token of the payment method from the latest add, update or delete call.
        return lastPaymentMethodResponse == null ? "" : lastPaymentMethodResponse.getTarget().getToken();
      }

      @Override
      public String getShippingProfileId() {
        throw new UnsupportedOperationException("This operation is not supported");
      }
    };
  }

  /**
   * Live view over lastResponse; each field getter returns "" before any transaction call or after
   * reset.
   */
  @Override
  public PaymentResponse getPaymentResponse() {
    return new CreditCardResponse() {

      @Override
      public String getAvsResponse() {
        // Only the street-address AVS code is reported; the postal-code AVS code on the
        // transaction is not read.
        return lastResponse == null ? "" : lastResponse.getTarget().getAvsStreetAddressResponseCode();
      }

      @Override
      public String getCvvResponse() {
        return lastResponse == null ? "" : lastResponse.getTarget().getCvvResponseCode();
      }

      @Override
      public String getTransactionId() {
        return lastResponse == null ? "" : lastResponse.getTarget().getId();
      }

      @Override
      public String getTransactionResult() {
        // Name of the transaction's status enum constant, taken directly from the SDK's
        // Transaction.Status.
        return lastResponse == null ? "" : lastResponse.getTarget().getStatus().name();
      }

      // Serializes the first non-null result with Gson, checking the transaction, then the
      // customer, then the payment method. Because the fields persist until reset, a transaction
      // result from an earlier call takes precedence over a newer customer or payment-method
      // result.
      @Override
      public String getRawResponse() {
        final String response;
        if (lastResponse != null) {
          response = new Gson().toJsonTree(lastResponse).toString();
        } else if (customerResponse != null) {
          response = new Gson().toJsonTree(customerResponse).toString();
        } else if (lastPaymentMethodResponse != null) {
          response = new Gson().toJsonTree(lastPaymentMethodResponse).toString();
        } else {
          response = "";
        }
        return response;
      }

      @Override
      public String getAuthorizationCode() {
        return lastResponse == null ? "" : lastResponse.getTarget().getProcessorAuthorizationCode();
      }
    };
  }

  @Override
  protected void parseResponse(String response) throws PaymentAuthorizationException, IOException {
  }

  /**
   * Copies the customer's billing address into the shared map, storing the company name under
   * "company" and the street line under "address". Null fields go in as null values, which HashMap
   * allows. profile.getCustomer() and its billing address must be non-null, or this throws
   * NullPointerException before any key is written.
   */
  void setOptionalParameters(CustomerProfile profile) {
    Address billingAddress = profile.getCustomer().getBillingAddress();
    String firstName = billingAddress.getFirstName();
    optionalParameters.put("firstName", firstName);
    String lastName = billingAddress.getLastName();
    optionalParameters.put("lastName", lastName);
    String companyName = billingAddress.getCompanyName();
    optionalParameters.put("company", companyName);
    String email = billingAddress.getEmail();
    optionalParameters.put("email", email);
    String phone = billingAddress.getPhone();
    optionalParameters.put("phone", phone);
    optionalParameters.put("country", billingAddress.getCountry());
    optionalParameters.put("address", billingAddress.getAddress());
    optionalParameters.put("city", billingAddress.getCity());
    optionalParameters.put("state", billingAddress.getState());
    optionalParameters.put("zip", billingAddress.getZip());
    log.info("GATEWAY" + firstName + " " + lastName + " "  + email + " "  + phone + " "  + companyName);
  }

  /**
   * Builds payment-method parameters from two sources: the card comes from the order's method of
   * payment and the address from the profile's billing address. The casts require a
   * BraintreeProfile that is also an AddressPaymentProfile, with a CreditCard as the method of
   * payment.
   */
  void setOptionalProfileParameters(PaymentProfile profile) {
    CreditCard card = (CreditCard) ((BraintreeProfile) profile).getOrder().getMethodOfPayment();
    Address billingAddress = ((AddressPaymentProfile) profile).getBillingAddress();

    // The expiry is written only when present. Without this check, format would throw
    // NullPointerException; when skipped, any expirationDate left from an earlier call stays in
    // the map.
    if(card.getExpirationDate() != null) {
      optionalParameters.put("expirationDate", expiryFormat.format(card.getExpirationDate()));
    }
    optionalParameters.put("cvv", card.getCardVerificationValue());
    // Joins first and last name with one space, so "Ana" and "Ruiz" give "Ana Ruiz"; by Java
    // string concatenation, a null part appears as the text "null".
    String cardholderName = billingAddress.getFirstName() + " " + billingAddress.getLastName();
    optionalParameters.put("cardholderName", cardholderName);
    optionalParameters.put("firstName", billingAddress.getFirstName());
    optionalParameters.put("lastName", billingAddress.getLastName());
    optionalParameters.put("email", billingAddress.getEmail());
    optionalParameters.put("address", billingAddress.getAddress());
    optionalParameters.put("address2", billingAddress.getAddress2());
    optionalParameters.put("city", billingAddress.getCity());
    optionalParameters.put("state", billingAddress.getState());
    optionalParameters.put("zip", billingAddress.getZip());
    optionalParameters.put("company", billingAddress.getCompanyName());
    optionalParameters.put("country", billingAddress.getCountry());

  }

  /**
   * Only the profile-based flows above are offered; this and the remaining support getters throw
   * UnsupportedOperationException.
   */
  @Override
  public SinglePaymentSupport getSinglePaymentSupport() {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  @Override
  public RecurringPaymentSupport getRecurringPaymentSupport() {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  @Override
  public RecurringPaymentResponse getRecurringPaymentResponse() {
    throw new UnsupportedOperationException("This operation is not supported");
  }

  @Override
  public PartialAuthorizationSupport getPartialAuthorizationSupport() {
    throw new UnsupportedOperationException("This operation is not supported");
  }
}
