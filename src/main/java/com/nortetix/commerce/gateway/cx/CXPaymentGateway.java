/*
 * Adapts the common gateway contract to a CXTerminal client that returns each reply as a key/value
 * map rather than as a string. Each supported single-payment or vault operation first clears the
 * previous reply, then pulls card, expiry, amount and address fields from the inputs and makes one
 * terminal call. The returned map is stored in the shared response field. The objects built by
 * getPaymentResponse and getProfileResponse read that same field by key, so callers run an
 * operation first and then read its results. Operations the terminal is not used for do nothing or
 * return null, and recurring and partial-authorization support are both null.
 */
package com.nortetix.commerce.gateway.cx;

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
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class CXPaymentGateway extends Gateway {
    /**
     * One terminal instance serves every call made through this gateway object, including calls
     * from the anonymous support classes below.
     */
    private final CXTerminal cxTerminal = new CXTerminal();
    /**
     * Renders a card expiry as four digits: two-digit month followed by the last two digits of the
     * year. The format object is static, so all gateway instances share it.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("MMyy");
    /**
     * Holds the most recent terminal reply. It starts empty, so every response getter returns null
     * before the first operation. Each operation replaces the map with the one the terminal
     * returns, and reset() empties it in place.
     */
    private Map<String, String> response = new HashMap<>();
    /**
     * Cache for the decoded text form of response; getRawResponse() recomputes it on every call,
     * so it never lags behind the map.
     */
    private String rawResponse = "";

    /**
     * Left empty because replies arrive from cxTerminal already split into a map, so no string
     * parsing happens here.
     */
    @Override
    protected void parseResponse(String response) throws PaymentAuthorizationException, IOException {
        //Empty Implementation as Response is not String
    }

    @Override
    public SinglePaymentSupport getSinglePaymentSupport() {
        // The anonymous class is an inner class and writes the outer gateway's response field.
        // That is how a later getPaymentResponse() call sees the result no matter which support
        // object made the call.
        return new SinglePaymentSupport() {
            @Override
            public void authCaptureTxn(GatewayAuthentication authInfo, Order order, PreviousOrderIdentifier previousOrderIdentifier) throws PaymentIOException {
                // Resetting before the terminal call means that if the call throws, the response
                // getters return null instead of the previous transaction's values.
                reset();
                // The payment method must be a CreditCard; any other type throws
                // ClassCastException here, before anything is sent.
                CreditCard creditCard = (CreditCard) order.getMethodOfPayment();
                try {
                    // The customer must have both a billing and a shipping address; a null address
                    // fails with NullPointerException while reading its fields, and the
                    // IOException handler does not catch that.
                    Address billing = order.getCustomer().getBillingAddress();
                    Address shipping = order.getCustomer().getShippingAddress();
                    // Arguments are positional and must line up exactly with the terminal's sale
                    // signature. The amount goes through toPlainString, so it is sent without
                    // exponent notation (a value held as 1E+2 becomes "100").
                    // previousOrderIdentifier is not read.
                    response = cxTerminal.sale(authInfo.getApiPassword(),
                            creditCard.getCardNumber(),
                            FORMAT.format(creditCard.getExpirationDate()),
                            order.getAmount().toPlainString(),
                            order.getCurrency(),
                            order.getOrderId(),
                            order.getDescription(),
                            order.getPoNumber(),
                            billing.getFirstName(),
                            billing.getLastName(),
                            billing.getCompanyName(),
                            billing.getAddress(),
                            billing.getAddress2(),
                            billing.getCity(),
                            billing.getState(),
                            billing.getZip(),
                            billing.getCountry(),
                            billing.getPhone(),
                            billing.getFax(),
                            billing.getEmail(),
                            shipping.getFirstName(),
                            shipping.getLastName(),
                            shipping.getZip(),
                            shipping.getAddress(),
                            shipping.getAddress2(),
                            shipping.getCity(),
                            shipping.getState(),
                            shipping.getZip(),
                            shipping.getCountry(),
                            shipping.getEmail());
                } catch (IOException e) {
                    // Only IOException is wrapped into PaymentIOException; runtime failures such
                    // as a bad cast or a missing address propagate unchanged.
                    throw new PaymentIOException(10, e);
                }
            }

            @Override
            public void authorizeTxn(GatewayAuthentication authInfo, Order order, PreviousOrderIdentifier previousOrderIdentifier) throws PaymentIOException {
                reset();
                // Same argument gathering and preconditions as authCaptureTxn; only the terminal
                // method differs.
                CreditCard creditCard = (CreditCard) order.getMethodOfPayment();
                try {
                    Address billing = order.getCustomer().getBillingAddress();
                    Address shipping = order.getCustomer().getShippingAddress();
                    // Sends the identical argument list to the terminal's auth call. The
                    // transaction id it returns, read through getPaymentResponse(), is what a
                    // later captureTxn or voidTxn refers to.
                    response = cxTerminal.auth(authInfo.getApiPassword(),
                            creditCard.getCardNumber(),
                            FORMAT.format(creditCard.getExpirationDate()),
                            order.getAmount().toPlainString(),
                            order.getCurrency(),
                            order.getOrderId(),
                            order.getDescription(),
                            order.getPoNumber(),
                            billing.getFirstName(),
                            billing.getLastName(),
                            billing.getCompanyName(),
                            billing.getAddress(),
                            billing.getAddress2(),
                            billing.getCity(),
                            billing.getState(),
                            billing.getZip(),
                            billing.getCountry(),
                            billing.getPhone(),
                            billing.getFax(),
                            billing.getEmail(),
                            shipping.getFirstName(),
                            shipping.getLastName(),
                            shipping.getZip(),
                            shipping.getAddress(),
                            shipping.getAddress2(),
                            shipping.getCity(),
                            shipping.getState(),
                            shipping.getZip(),
                            shipping.getCountry(),
                            shipping.getEmail()
                    );
                } catch (IOException e) {
                    throw new PaymentIOException(10, e);
                }
            }

            @Override
            public void captureTxn(GatewayAuthentication authInfo, Order order, PreviousTransactionIdentifier previousTransactionIdentifier) throws PaymentIOException {
                reset();
                try {
                    // The identifier passed in must actually be a PreviousOrderIdentifier, because
                    // the cast throws ClassCastException for any other subtype. Besides the prior
                    // transaction id, the call sends the order's amount and order id.
                    response = cxTerminal.capture(authInfo.getApiPassword(),
                            ((PreviousOrderIdentifier)previousTransactionIdentifier).getPreviousTransactionId(),
                            order.getAmount().toPlainString(),
                            order.getOrderId()
                    );
                } catch (IOException e) {
                    throw new PaymentIOException(10, e);
                }
            }

            @Override
            public void voidTxn(GatewayAuthentication authInfo, Order order, PreviousOrderIdentifier previousOrderIdentifier) throws PaymentIOException {
                reset();
                try {
                    // Voiding needs only the credential and the prior transaction id; the order
                    // argument is not used.
                    response = cxTerminal.voidTX(authInfo.getApiPassword(),
                            previousOrderIdentifier.getPreviousTransactionId()
                    );
                } catch (IOException e) {
                    throw new PaymentIOException(10, e);
                }
            }

            @Override
            public void refundTxn(GatewayAuthentication authInfo, Order order, PreviousOrderIdentifier previousOrderIdentifier) throws PaymentIOException {
                reset();
                try {
                    // Sends the current order's amount along with the prior transaction id, so the
                    // caller sets the refund amount through the Order passed in.
                    response = cxTerminal.refund(authInfo.getApiPassword(),
                            previousOrderIdentifier.getPreviousTransactionId(),
                            order.getAmount().toPlainString()
                    );
                } catch (IOException e) {
                    throw new PaymentIOException(10, e);
                }
            }
        };
    }


    @Override
    public void reset() {
        // Parent state is reset first, then this gateway's own reply state.
        super.reset();
        // Clearing in place empties whatever map the last terminal call returned.
        response.clear();
        // Blanked so getRawResponse() starts fresh; it is rebuilt from the map on each read
        // anyway.
        rawResponse = "";
    }

    @Override
    public ProfileSupport getProfileSupport() {
        return new ProfileSupport() {
            @Override
            public void createProfile(GatewayAuthentication authInfo, CustomerProfile customerProfile) throws PaymentAuthorizationException, PaymentIOException {
                // empty implementation as not supported
            }

            @Override
            public void addShippingToProfile(GatewayAuthentication authInfo, ShippingProfile shippingProfile, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                //empty implementation as not supported
            }

            @Override
            public CustomerProfile retrieveProfile(GatewayAuthentication authInfo, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                // Returns null rather than a profile, so callers of this retrieve method must
                // check for null.
                return null;
            }

            @Override
            public void updateProfile(GatewayAuthentication authInfo, CustomerProfile customerProfile, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                // empty implementation as not supported
            }

            @Override
            public void deleteProfile(GatewayAuthentication authInfo, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                // empty implementation as not supported
            }

            @Override
            public void addPaymentToProfile(GatewayAuthentication authInfo, PaymentProfile paymentProfile, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentIOException {
                // The reset runs before the type check, so a rejected profile still wipes the
                // previous reply.
                reset();

                // A null paymentProfile also fails this instanceof test and gets the same
                // IllegalArgumentException. The check is needed because the names and addresses
                // come from the Order that only CXPaymentProfile carries.
                if (!(paymentProfile instanceof CXPaymentProfile)) {
                    throw new IllegalArgumentException("Profile must be of type CXPaymentProfile");
                }

                CreditCard creditCard = (CreditCard) paymentProfile.getMethodOfPayment();
                try {
                    // Billing and shipping data come from the order inside the CX profile, not
                    // from the PaymentProfile itself, with the same non-null address precondition
                    // as the transaction methods.
                    Order order = ((CXPaymentProfile) paymentProfile).getOrder();
                    Address billing = order.getCustomer().getBillingAddress();
                    Address shipping = order.getCustomer().getShippingAddress();
                    // Sends the card, expiry and both address blocks but no amount. The resulting
                    // vault id is read back through getProfileResponse().getPaymentProfileId()
                    // under the customer_vault_id key. previousCustomerProfileIdentifier is not
                    // read.
                    response = cxTerminal.createCustomerVault(
                            authInfo.getApiPassword(),
                            creditCard.getCardNumber(),
                            FORMAT.format(creditCard.getExpirationDate()),
                            billing.getFirstName(),
                            billing.getLastName(),
                            billing.getCompanyName(),
                            billing.getAddress(),
                            billing.getAddress2(),
                            billing.getCity(),
                            billing.getState(),
                            billing.getZip(),
                            billing.getCountry(),
                            billing.getPhone(),
                            billing.getFax(),
                            billing.getEmail(),
                            shipping.getFirstName(),
                            shipping.getLastName(),
                            shipping.getZip(),
                            shipping.getAddress(),
                            shipping.getAddress2(),
                            shipping.getCity(),
                            shipping.getState(),
                            shipping.getZip(),
                            shipping.getCountry(),
                            shipping.getEmail()
                    );
                } catch (IOException e) {
                    throw new PaymentIOException(10, e);
                }
            }

            @Override
            public PaymentProfile retrievePaymentFromProfile(GatewayAuthentication authInfo, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                //empty implementation as not supported
                return null;
            }

            @Override
            public void updatePayment(GatewayAuthentication authInfo, PaymentProfile paymentProfile, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentIOException {
                // The reset, type check and address sourcing mirror addPaymentToProfile.
                reset();

                if (!(paymentProfile instanceof CXPaymentProfile)) {
                    throw new IllegalArgumentException("Profile must be of type CXPaymentProfile");
                }

                CreditCard creditCard = (CreditCard) paymentProfile.getMethodOfPayment();
                try {
                    Order order = ((CXPaymentProfile) paymentProfile).getOrder();
                    Address billing = order.getCustomer().getBillingAddress();
                    Address shipping = order.getCustomer().getShippingAddress();
                    // Same field list as vault creation, plus the previous customer profile id,
                    // which is passed as the vault to update (fourth argument).
                    response = cxTerminal.updateCustomerVault(
                            authInfo.getApiPassword(),
                            creditCard.getCardNumber(),
                            FORMAT.format(creditCard.getExpirationDate()),
                            previousCustomerProfileIdentifier.getPreviousCustomerProfileId(),
                            billing.getFirstName(),
                            billing.getLastName(),
                            billing.getCompanyName(),
                            billing.getAddress(),
                            billing.getAddress2(),
                            billing.getCity(),
                            billing.getState(),
                            billing.getZip(),
                            billing.getCountry(),
                            billing.getPhone(),
                            billing.getFax(),
                            billing.getEmail(),
                            shipping.getFirstName(),
                            shipping.getLastName(),
                            shipping.getZip(),
                            shipping.getAddress(),
                            shipping.getAddress2(),
                            shipping.getCity(),
                            shipping.getState(),
                            shipping.getZip(),
                            shipping.getCountry(),
                            shipping.getEmail()
                    );
                } catch (IOException e) {
                    throw new PaymentIOException(10, e);
                }
            }

            @Override
            public void updateShipping(GatewayAuthentication authInfo, ShippingProfile shippingProfile, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                // empty implementation as not supported
            }

            @Override
            public ShippingProfile retrieveShippingFromProfile(GatewayAuthentication authInfo, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                //empty implementation as not supported
                return null;
            }

            @Override
            public void validatePayment(GatewayAuthentication authInfo, PaymentProfile paymentProfile, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                // empty implementation as not supported
            }

            @Override
            public void deletePayment(GatewayAuthentication authInfo, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentIOException {
                reset();
                try {
                    // The identifier must be a PreviousPaymentProfileIdentifier, otherwise the
                    // cast throws ClassCastException. Its payment profile id names the vault entry
                    // to delete.
                    response = cxTerminal.deleteCustomerVault(
                            authInfo.getApiPassword(),
                            ((PreviousPaymentProfileIdentifier)previousCustomerProfileIdentifier).getPreviousPaymentProfileId()
                    );
                } catch (IOException e) {
                    throw new PaymentIOException(10, e);
                }
            }

            @Override
            public void deleteShipping(GatewayAuthentication authInfo, PreviousCustomerProfileIdentifier previousCustomerProfileIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                //empty implementation as not supported
            }

            @Override
            public void authCaptureProfileTxn(GatewayAuthentication authInfo, Order order, PreviousCustomerProfileIdentifier previousProfileIdentifier, PreviousTransactionIdentifier previousTransactionIdentifier) throws PaymentIOException {
                reset();
                try {
                    // Charges a stored vault entry. Only the credential, amount, payment profile
                    // id, currency, order id and description are sent, with no card or address
                    // fields. previousTransactionIdentifier is not read.
                    response = cxTerminal.customerVaultSale(
                            authInfo.getApiPassword(),
                            order.getAmount().toPlainString(),
                            ((PreviousPaymentProfileIdentifier)previousProfileIdentifier).getPreviousPaymentProfileId(),
                            order.getCurrency(),
                            order.getOrderId(),
                            order.getDescription()
                    );
                } catch (IOException e) {
                    throw new PaymentIOException(10, e);
                }
            }

            @Override
            public void authorizeProfileTxn(GatewayAuthentication authInfo, Order order, PreviousCustomerProfileIdentifier previousProfileIdentifier, PreviousTransactionIdentifier previousTransactionIdentifier) throws PaymentIOException {
                reset();
                try {
                    // Same inputs and identifier cast as authCaptureProfileTxn, routed to the
                    // terminal's vault auth call.
                    response = cxTerminal.customerVaultAuth(
                            authInfo.getApiPassword(),
                            order.getAmount().toPlainString(),
                            ((PreviousPaymentProfileIdentifier)previousProfileIdentifier).getPreviousPaymentProfileId(),
                            order.getCurrency(),
                            order.getOrderId(),
                            order.getDescription()
                    );
                } catch (IOException e) {
                    throw new PaymentIOException(10, e);
                }
            }

            @Override
            public void captureProfileTxn(GatewayAuthentication authInfo, Order order, PreviousCustomerProfileIdentifier previousProfileIdentifier, PreviousTransactionIdentifier previousTransactionIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                // The reset is the only effect, so afterwards every response getter returns null.
                reset();
                // empty implementation as not supported
            }

            // No reset runs here, unlike captureProfileTxn, so the response getters keep showing
            // the previous operation's values.
            @Override
            public void voidProfileTxn(GatewayAuthentication authInfo, Order order, PreviousCustomerProfileIdentifier previousProfileIdentifier, PreviousTransactionIdentifier previousTransactionIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                // empty implementation as not supported
            }

            @Override
            public void refundProfileTxn(GatewayAuthentication authInfo, Order order, PreviousCustomerProfileIdentifier previousProfileIdentifier, PreviousTransactionIdentifier previousTransactionIdentifier) throws PaymentAuthorizationException, PaymentIOException {
                // empty implementation as not supported
            }
        };
    }

    @Override
    public PaymentResponse getPaymentResponse() {
        // A new object is built on every call, but each getter reads the live response field. A
        // reference kept across operations therefore reports the latest operation, and after a
        // reset or a failed call every getter returns null.
        return new CreditCardResponse() {
            @Override
            public String getAvsResponse() {
                // Each getter is a plain lookup by the terminal's key name; a key missing from the
                // reply yields null.
                return response.get("avsresponse");
            }

            @Override
            public String getCvvResponse() {
                return response.get("cvvresponse");
            }

            @Override
            public String getTransactionId() {
                return response.get("transactionid");
            }

            @Override
            public String getTransactionResult() {
                // The overall result is read from the reply's "response" key; no interpretation of
                // its value happens here.
                return response.get("response");
            }

            @Override
            public String getRawResponse() {
                try {
                    // Encodes the map into a query string with IOUtils and then decodes it, giving
                    // readable key=value pairs. The result is also stored in rawResponse.
                    rawResponse = URLDecoder.decode(IOUtils.urlEncodeMap(response), StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this fallback, which
                    // returns the still-encoded form, exists to satisfy the checked exception.
                    rawResponse = IOUtils.urlEncodeMap(response);
                }
                return rawResponse;
            }

            @Override
            public String getAuthorizationCode() {
                return response.get("authcode");
            }
        };
    }

    @Override
    public ProfileResponse getProfileResponse() {
        // Built fresh on each call and, like the payment response, reads the live response field.
        return new ProfileResponse() {
            @Override
            public String getProfileId() {
                // Null because customer and shipping profiles are not handled; only the vault id
                // is exposed.
                return null;
            }

            @Override
            public String getPaymentProfileId() {
                // Holds the vault id after addPaymentToProfile, if the terminal reply contains
                // customer_vault_id; after any other operation it is null unless that key is
                // present.
                return response.get("customer_vault_id");
            }

            @Override
            public String getShippingProfileId() {
                return null;
            }
        };
    }

    @Override
    public RecurringPaymentSupport getRecurringPaymentSupport() {
        // Null signals that recurring payments are not offered here, so callers must check for
        // null before use.
        return null;
    }

    @Override
    public RecurringPaymentResponse getRecurringPaymentResponse() {
        return null;
    }

    @Override
    public PartialAuthorizationSupport getPartialAuthorizationSupport() {
        // Null, like the recurring accessors, so partial authorization must be null-checked by
        // callers.
        return null;
    }
}
