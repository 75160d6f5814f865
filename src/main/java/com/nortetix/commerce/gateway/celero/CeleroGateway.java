/*
 * Connects the commerce Gateway contract to a JSON-over-HTTPS payment API. Single transactions,
 * customer vault profiles and terminal listing each become a JSON body and a path, appended to the
 * base URL that getBaseUrl picks. Every request goes through one of two callCeleroAPI overloads;
 * each sends the Authorization header, stores the reply text with setLastResponse, and turns HTTP
 * failures into PaymentIOException carrying the server's error body. Most request methods return
 * nothing, so callers read results afterwards through getPaymentResponse, getProfileResponse,
 * getAvsResponse and the other accessors, each of which reparses the stored last response; a read
 * must therefore follow the request it refers to and come before the next request. Recurring
 * payments, partial authorization, parseResponse and several profile operations throw
 * UnsupportedOperationException.
 */
package com.nortetix.commerce.gateway.celero;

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
import com.nortetix.commerce.input.MethodOfPayment;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;
import com.nortetix.commerce.input.PaymentToken;
import com.nortetix.commerce.input.PreviousCustomerProfileIdentifier;
import com.nortetix.commerce.input.PreviousOrderIdentifier;
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.commerce.input.PreviousShippingProfileIdentifier;
import com.nortetix.commerce.input.PreviousTransactionIdentifier;
import com.nortetix.commerce.input.ShippingProfile;
import com.nortetix.commerce.input.Terminal;
import com.nortetix.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request methods, and the anonymous support and response objects this class hands out, all
 * write and read the one stored last response. Two interleaved requests on one instance therefore
 * overwrite each other's reply before it can be read.
 */
public class CeleroGateway extends Gateway {

    /**
     * Both callCeleroAPI overloads log each successful response body here at INFO level.
     */
    public static final Logger log = Logger.getLogger(CeleroGateway.class.getName());

    /**
     * getBaseUrl uses this sandbox host when test mode is on and no endpoint URL is set. Paths
     * such as /api/transaction are appended to it directly.
     */
    public final static String TEST_URL = "https://sandbox.gotnpgateway.com";
    /**
     * getBaseUrl falls back to this host when no endpoint URL is set and test mode is off.
     */
    public final static String PRODUCTION_URL = "https://app.gotnpgateway.com";

    /**
     * Formats a card expiration as a two-digit month, a slash and a two-digit year. Only cards
     * sent through buildPaymentMethodDetails use it.
     */
    public final static DateFormat EXP_DATE_FORMAT = new SimpleDateFormat("MM/yy");

    public void listGatewayTerminals(GatewayAuthentication auth)
            throws PaymentIOException, PaymentAuthorizationException {
        // The terminal list is not returned here. It is stored as the last response, and
        // parseTerminalList reads it from there afterwards.
        try {
            callCeleroAPI(auth, "/api/terminals", "GET");

        } catch (IOException e) {
            // Wraps any IOException that still reaches this point with the same code 20 that
            // callCeleroAPI uses.
            throw new PaymentIOException(20, e);
        }
    }

    /**
     * Shrinks the stored terminal listing to id, serial_number, status and description for each
     * entry and returns it as a JSON array string. It must run right after listGatewayTerminals,
     * because it reads whatever response was stored last.
     */
    public String parseTerminalList() throws PaymentIOException {
        try {
            //Parsing to remove excessive information from terminal objects

            JSONObject response = new JSONObject(getLastResponse());
            // A stored reply with no data array, or text that is not JSON, throws JSONException
            // here, and the method returns null below.
            JSONArray terminals = response.getJSONArray("data");
            JSONArray pairedDownTerminals = new JSONArray();

            // Example: a data array of two full terminal objects becomes a two-element array of
            // four-field objects, in the same order.
            for (int i = 0; i < terminals.length(); i++) {
                JSONObject pairedDownTerminal = new JSONObject();

                // get throws JSONException when a key is absent. So if any one terminal lacks one
                // of these four fields, the whole method returns null rather than a partial list.
                pairedDownTerminal.put("id", terminals.getJSONObject(i).get("id"));
                pairedDownTerminal.put("serial_number", terminals.getJSONObject(i).get("serial_number"));
                pairedDownTerminal.put("status", terminals.getJSONObject(i).get("status"));
                pairedDownTerminal.put("description", terminals.getJSONObject(i).get("description"));

                pairedDownTerminals.put(pairedDownTerminal);
            }

            return pairedDownTerminals.toString();

        } catch (JSONException e) {
            // Null only signals a response of the wrong shape; the caller cannot tell which
            // terminal or field was at fault.
            return null;
        }

    }

    //Constructing various common request details

    private JSONObject buildPaymentMethodDetails(Order order) {
        // Builds the payment_method object with exactly one of card, token or terminal, chosen by
        // the runtime type of the order's method of payment. A null method or any other type
        // leaves the object empty, and it is still posted that way.
        MethodOfPayment methodOfPayment = order.getMethodOfPayment();
        JSONObject paymentMethodDetails = new JSONObject();

        //Adding card details
        if(methodOfPayment instanceof CreditCard) {
            CreditCard creditCard = (CreditCard) order.getMethodOfPayment();
            JSONObject cardAttributes = new JSONObject();
            // Card details are always sent with entry_type keyed.
            cardAttributes.put("entry_type", "keyed");
            cardAttributes.put("number", creditCard.getCardNumber());
            // DateFormat.format throws IllegalArgumentException for a value that is neither a Date
            // nor a Number. That failure happens here, before any request is sent.
            String formattedExpDate = EXP_DATE_FORMAT.format(creditCard.getExpirationDate());
            cardAttributes.put("expiration_date", formattedExpDate);
            cardAttributes.put("cvc", creditCard.getCardVerificationValue());

            paymentMethodDetails.put("card", cardAttributes);

        } else if (methodOfPayment instanceof PaymentToken) {
            paymentMethodDetails.put("token", ((PaymentToken) methodOfPayment).getPaymentToken());

        } else if (methodOfPayment instanceof Terminal) {
            JSONObject terminalAttributes = new JSONObject();
            // For terminal payments, the terminal id and its CVC value are sent in place of card
            // data.
            terminalAttributes.put("id", ((Terminal) methodOfPayment).getTerminalId());
            terminalAttributes.put("cvc", ((Terminal) methodOfPayment).getCardVerificationValue());

            paymentMethodDetails.put("terminal", terminalAttributes);
        }


        return paymentMethodDetails;
    }

    private JSONObject buildBillingAddressDetails(Order order) {
        // The order must have a customer with a billing address. If either is null, a
        // NullPointerException is thrown here, before any request is made.
        Address billingAddress = order.getCustomer().getBillingAddress();
        JSONObject billingAddressDetails = new JSONObject();

        // org.json removes a key when it is put with a null value, so null address fields are left
        // out of billing_address rather than sent as null.
        billingAddressDetails.put("first_name", billingAddress.getFirstName());
        billingAddressDetails.put("last_name", billingAddress.getLastName());
        billingAddressDetails.put("company", billingAddress.getCompanyName());
        billingAddressDetails.put("address_line_1", billingAddress.getAddress());
        billingAddressDetails.put("address_line_2", billingAddress.getAddress2());
        billingAddressDetails.put("city", billingAddress.getCity());
        billingAddressDetails.put("state", billingAddress.getState());
        billingAddressDetails.put("postal_code", billingAddress.getZip());
        billingAddressDetails.put("country", billingAddress.getCountry());
        billingAddressDetails.put("phone", billingAddress.getPhone());
        billingAddressDetails.put("fax", billingAddress.getFax());
        billingAddressDetails.put("email", billingAddress.getEmail());

        return billingAddressDetails;
    }



    /**
     * Each call returns a new adapter with no state of its own. Its methods build a transaction
     * body or path and hand it to callCeleroAPI, so every result ends up in the gateway's last
     * response.
     */
    @Override
    public SinglePaymentSupport getSinglePaymentSupport() {
        return new SinglePaymentSupport() {
            @Override
            public void authCaptureTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    JSONObject postBody = new JSONObject();

                    // The sign of the amount picks the type: zero or positive is a sale, negative
                    // is a credit. For example, -25.00 becomes type credit, and abs below turns
                    // the amount into 25.00.
                    if (order.getAmount().compareTo(new BigDecimal(0)) >= 0) {
                        postBody.put("type", "sale");
                    } else {  // Must be a refund
                        postBody.put("type", "credit");
                    }

                    // The amount is sent as its absolute value for both types, because the type
                    // field already carries the direction.
                    postBody.put("amount", order.getAmount().abs());
                    postBody.put("description", order.getDescription());
                    postBody.put("order_id", order.getOrderId());
                    postBody.put("po_number", order.getPoNumber());

                    // Both nested objects come from the shared builders, so card, token and
                    // terminal orders all post the same shape to the same transaction path.
                    postBody.put("payment_method", buildPaymentMethodDetails(order));
                    postBody.put("billing_address", buildBillingAddressDetails(order));

                    // The body overload throws PaymentIOException when the stored
                    // data.response_code is 200 or more, even if the HTTP status succeeded.
                    callCeleroAPI(auth, "/api/transaction", "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }
            }

            @Override
            public void authorizeTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    JSONObject postBody = new JSONObject();
                    // The type is always authorize, and the amount is sent exactly as given, with
                    // no sign test and no abs.
                    postBody.put("type", "authorize");
                    postBody.put("amount", order.getAmount());
                    postBody.put("description", order.getDescription());
                    postBody.put("order_id", order.getOrderId());
                    postBody.put("po_number", order.getPoNumber());

                    postBody.put("payment_method", buildPaymentMethodDetails(order));
                    postBody.put("billing_address", buildBillingAddressDetails(order));

                    callCeleroAPI(auth, "/api/transaction", "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }
            }

            @Override
            public void captureTxn(GatewayAuthentication auth, Order order, PreviousTransactionIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    // previous is declared as a PreviousTransactionIdentifier, but it must also be
                    // a PreviousOrderIdentifier. Otherwise this cast throws ClassCastException
                    // before any request is made.
                    String urlPath = "/api/transaction/" +
                            ((PreviousOrderIdentifier) previous).getPreviousTransactionId() + "/capture";

                    JSONObject postBody = new JSONObject();
                    // Only the amount goes in the body; the transaction id in the path names what
                    // is captured.
                    postBody.put("amount", order.getAmount());

                    callCeleroAPI(auth, urlPath, "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void voidTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    // Void sends no body, so it uses the three-argument overload. That overload
                    // stores the reply but does not check data.response_code.
                    String urlPath = "/api/transaction/" + previous.getPreviousTransactionId() + "/void";
                    callCeleroAPI(auth, urlPath, "POST");
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void refundTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    // The refund names the earlier transaction by id in the path. The order amount
                    // is posted unchanged, without the abs step that authCaptureTxn applies.
                    String urlPath = "/api/transaction/" + previous.getPreviousTransactionId() + "/refund";

                    JSONObject postBody = new JSONObject();
                    postBody.put("amount", order.getAmount());

                    callCeleroAPI(auth, urlPath, "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }
        };
    }

    private String getBaseUrl() {
        // A set endpoint URL wins; else test mode selects the sandbox host. Paths are appended
        // directly, so every path must start with "/".
        String url = getEndpointUrl() != null ? getEndpointUrl() : isTestMode() ? TEST_URL : PRODUCTION_URL;
        return url;
    }

    /**
     * Sends a request with no body and stores the reply text as the last response. On an HTTP
     * failure it rethrows with the server's error body as the message, and any IOException leaves
     * the method as PaymentIOException code 20.
     */
    private void callCeleroAPI(GatewayAuthentication auth, String urlPath, String requestMethod)
            throws PaymentIOException, PaymentAuthorizationException {
        try {
            URL tokenReqUrl = new URL(getBaseUrl() + urlPath);

            // openConnection does not contact the server yet, so the headers and method can still
            // be set below. HttpURLConnection rejects these settings once it is connected.
            HttpURLConnection urlConnection = (HttpURLConnection) tokenReqUrl.openConnection();
            try {
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // The API username from the authentication is sent as the entire Authorization
                // header value, with no scheme in front of it.
                urlConnection.setRequestProperty("Authorization", auth.getApiUsername());
                urlConnection.setRequestMethod(requestMethod);

                urlConnection.connect();
                // getInputStream throws IOException for HTTP error statuses, which sends control
                // to the catch block below.
                InputStream inputStream = urlConnection.getInputStream();
                try {
                    System.out.println(inputStream);
                    String response = IOUtils.inputStreamAsString(inputStream);
                    // The reply is stored before it is logged, so accessors such as
                    // getPaymentResponse and parseTerminalList see it as soon as this method
                    // returns.
                    setLastResponse(response);
                    log.info(response);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            } catch (IOException e) {
                // The error stream holds the server's reply body for a failed status. It is null
                // when the server sent no body or the connection never succeeded.
                InputStream errorStream = urlConnection.getErrorStream();
                try {
                    if (errorStream != null) {
                        // The server's error text becomes the message of a new IOException that
                        // keeps the original as its cause. With no error body, the original
                        // exception is rethrown unchanged.
                        throw new IOException(IOUtils.inputStreamAsString(errorStream), e);
                    }
                    throw e;
                } finally {
                    IOUtils.closeQuietly(errorStream);
                }
            }

        } catch (IOException e) {
            throw new PaymentIOException(20, e);
        }
    }

    /**
     * Works like the bodiless overload, but writes the JSON body first and then treats a stored
     * data.response_code of 200 or more as a failure. Every transaction and vault write that sends
     * a body goes through this overload.
     */
    private void callCeleroAPI(GatewayAuthentication auth, String urlPath, String requestMethod, JSONObject body)
            throws IOException, PaymentAuthorizationException {
        try {
            URL tokenReqUrl = new URL(getBaseUrl() + urlPath);

            HttpURLConnection urlConnection = (HttpURLConnection) tokenReqUrl.openConnection();
            try {
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Authorization", auth.getApiUsername());
                urlConnection.setRequestMethod(requestMethod);

                // The body is handed to IOUtils.postDataToUrlConnection before connect and before
                // the response is read. HttpURLConnection does not allow request output after the
                // input stream has been obtained.
                IOUtils.postDataToUrlConnection(body.toString(), urlConnection);
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();

                try {
                    String response = IOUtils.inputStreamAsString(inputStream);
                    setLastResponse(response);
                    log.info(response);
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }

                // getPaymentResponse reads from the reply that was just stored, so this check
                // applies to this request. A reply with no data.response_code, or one that is not
                // JSON, makes getAuthorizationCode return null, and the check is skipped.
                if (this.getPaymentResponse().getAuthorizationCode() != null) {
                    // Codes below 200 pass. For example, 100 returns normally, while 200 or 300
                    // leads to an exception. parseInt cannot fail here, because the code was
                    // produced from getInt and is always an integer string.
                    if (Integer.parseInt(this.getPaymentResponse().getAuthorizationCode()) >= 200) {
                        JSONObject errorResponse = new JSONObject();
                        // The error message is a small JSON object: msg holds data.status and
                        // status is failed. If data.status is absent, getStatusMessage returns
                        // null and org.json leaves msg out.
                        errorResponse.put("msg", this.getStatusMessage());
                        errorResponse.put("status", "failed");

                        throw new PaymentIOException(20,
                                new IOException(errorResponse.toString()));
                    }
                }
            } catch (IOException e) {
                // Failures from connecting, writing the body or reading a failed status all end
                // here. As in the bodiless overload, the server's error body is attached when one
                // exists.
                InputStream errorStream = urlConnection.getErrorStream();
                try {
                    if (errorStream != null) {
                        throw new IOException(IOUtils.inputStreamAsString(errorStream), e);
                    }
                    throw e;
                } finally {
                    IOUtils.closeQuietly(errorStream);
                }
            }

        } catch (IOException e) {
            throw new PaymentIOException(20, e);
        }
    }


    /**
     * The getter throws UnsupportedOperationException rather than returning null, so a caller
     * probing for recurring support has to catch it.
     */
    @Override
    public RecurringPaymentSupport getRecurringPaymentSupport() {
        throw new UnsupportedOperationException("This operation is not supported");
    }

    @Override
    public RecurringPaymentResponse getRecurringPaymentResponse() {
        throw new UnsupportedOperationException("This operation is not supported");
    }

    /**
     * Each call returns a new adapter that maps vault operations to customer, card, token and
     * address paths. retrieveProfile is the only method here that returns data directly; the
     * others leave their reply in the last response for getProfileResponse to read.
     */
    @Override
    public ProfileSupport getProfileSupport() {
        return new ProfileSupport() {
            @Override
            public void createProfile(GatewayAuthentication auth, CustomerProfile profile)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    // Creation posts to the customer collection path, which has no id in it.
                    String urlPath = "/api/vault/customer";

                    JSONObject postBody = new JSONObject();

                    // The customer's own id is sent as the vault id, together with the profile
                    // description.
                    postBody.put("id", profile.getCustomer().getCustomerId());
                    postBody.put("description", profile.getProfileDescription());

                    callCeleroAPI(auth, urlPath, "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public CustomerProfile retrieveProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    String previousCustomerProfileId = previous.getPreviousCustomerProfileId();
                    // Retrieval uses the /api/vault/ prefix followed by the id, not the
                    // /api/vault/customer/ prefix that create and update use.
                    String urlPath = "/api/vault/" + previousCustomerProfileId;

                    callCeleroAPI(auth, urlPath, "GET");

                    // The reply must be JSON with a data object. Otherwise JSONException, which is
                    // unchecked, passes straight out of this method instead of being wrapped.
                    JSONObject jsonObject = new JSONObject(getLastResponse());
                    JSONObject data = jsonObject.getJSONObject("data");

                    CustomerProfile customerProfile = new CustomerProfile();

                    // The whole data object is kept as one JSON string. No other fields are set on
                    // the new CustomerProfile.
                    customerProfile.setPaymentProfilesString(data.toString());

                    return customerProfile;
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void updateProfile(GatewayAuthentication auth, CustomerProfile profile,
                                      PreviousCustomerProfileIdentifier previous) throws PaymentIOException, PaymentAuthorizationException {
                try {
                    // Sends the same id and description fields as createProfile, posted to the
                    // customer path with the previous profile id added.
                    String urlPath = "/api/vault/customer/" + previous.getPreviousCustomerProfileId();

                    JSONObject postBody = new JSONObject();

                    postBody.put("id", profile.getCustomer().getCustomerId());
                    postBody.put("description", profile.getProfileDescription());

                    callCeleroAPI(auth, urlPath, "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }


            }

            @Override
            public void deleteProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    String previousCustomerProfileId = previous.getPreviousCustomerProfileId();
                    // Deletion uses the same /api/vault/ path shape that retrieveProfile reads
                    // from.
                    String urlPath = "/api/vault/" + previousCustomerProfileId;

                    callCeleroAPI(auth, urlPath, "DELETE");
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void addPaymentToProfile(
                    GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    // The path stays empty unless the method of payment is a card or a token. For
                    // any other type, an empty JSON object is posted to the base URL itself.
                    String urlPath = "";

                    JSONObject postBody = new JSONObject();

                    if (profile.getMethodOfPayment() instanceof CreditCard) {
                        urlPath = "/api/vault/customer/"
                                + previous.getPreviousCustomerProfileId() + "/card";

                        // For a card, only the number and the expiration value from
                        // getExpirationDate are sent; no CVC goes into the body.
                        CreditCard creditCard = (CreditCard) profile.getMethodOfPayment();
                        postBody.put("number", creditCard.getCardNumber());
                        postBody.put("expiration_date", creditCard.getExpirationDate());

                    } else if (profile.getMethodOfPayment() instanceof PaymentToken) {
                        urlPath = "/api/vault/customer/"
                                + previous.getPreviousCustomerProfileId() + "/token";

                        PaymentToken paymentToken = (PaymentToken) profile.getMethodOfPayment();
                        postBody.put("token", paymentToken.getPaymentToken());
                    }

                    callCeleroAPI(auth, urlPath, "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void addShippingToProfile(
                    GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    // Shipping addresses are added under the customer's address subpath. The field
                    // names here are line_1 and line_2, not the address_line_1 and address_line_2
                    // used in billing_address.
                    String urlPath = "/api/vault/customer/" +
                            previous.getPreviousCustomerProfileId() + "/address";

                    Address address = profile.getShippingAddress();

                    JSONObject postBody = new JSONObject();

                    // As in the billing builder, null fields are left out of the body, because
                    // org.json removes keys that are put with a null value.
                    postBody.put("first_name", address.getFirstName());
                    postBody.put("last_name", address.getLastName());
                    postBody.put("company", address.getCompanyName());
                    postBody.put("line_1", address.getAddress());
                    postBody.put("line_2", address.getAddress2());
                    postBody.put("city", address.getCity());
                    postBody.put("state", address.getState());
                    postBody.put("postal_code", address.getZip());
                    postBody.put("country", address.getCountry());
                    postBody.put("email", address.getEmail());
                    postBody.put("phone", address.getPhone());
                    postBody.put("fax", address.getFax());

                    callCeleroAPI(auth, urlPath, "POST", postBody);

                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public PaymentProfile retrievePaymentFromProfile(
                    GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                // Any call throws, so shipping and payment details are not read back through this
                // adapter.
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public ShippingProfile retrieveShippingFromProfile(
                    GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void updatePayment(
                    GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous)
                    throws PaymentAuthorizationException, PaymentIOException {
                try {
                    // Uses the same branching, subpaths and body fields as addPaymentToProfile. No
                    // payment profile id appears in the path.
                    String urlPath = "";

                    JSONObject postBody = new JSONObject();

                    if (profile.getMethodOfPayment() instanceof CreditCard) {
                        urlPath = "/api/vault/customer/" + previous.getPreviousCustomerProfileId() + "/card";

                        CreditCard creditCard = (CreditCard) profile.getMethodOfPayment();
                        postBody.put("number", creditCard.getCardNumber());
                        postBody.put("expiration_date", creditCard.getExpirationDate());

                    } else if (profile.getMethodOfPayment() instanceof PaymentToken) {
                        urlPath = "/api/vault/customer/"
                                + previous.getPreviousCustomerProfileId() + "/token";

                        PaymentToken paymentToken = (PaymentToken) profile.getMethodOfPayment();
                        postBody.put("token", paymentToken.getPaymentToken());
                    }

                    callCeleroAPI(auth, urlPath, "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void validatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) {
                // Any call throws UnsupportedOperationException; no request is sent.
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void updateShipping(
                    GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    // The shipping profile's own id becomes the last path segment. If that id is
                    // null, Java string concatenation appends the text null.
                    String urlPath = "/api/vault/customer/" + previous.getPreviousCustomerProfileId()
                            + "/address/" + profile.getProfileId();

                    Address address = profile.getShippingAddress();

                    JSONObject postBody = new JSONObject();

                    postBody.put("first_name", address.getFirstName());
                    postBody.put("last_name", address.getLastName());
                    postBody.put("company", address.getCompanyName());
                    postBody.put("line_1", address.getAddress());
                    postBody.put("line_2", address.getAddress2());
                    postBody.put("city", address.getCity());
                    postBody.put("state", address.getState());
                    postBody.put("postal_code", address.getZip());
                    postBody.put("country", address.getCountry());
                    postBody.put("email", address.getEmail());
                    postBody.put("phone", address.getPhone());
                    postBody.put("fax", address.getFax());

                    callCeleroAPI(auth, urlPath, "POST", postBody);

                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }


            }

            @Override
            public void deletePayment(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    String previousCustomerProfileId = previous.getPreviousCustomerProfileId();
                    // previous must also be a PreviousPaymentProfileIdentifier, or this cast
                    // throws ClassCastException. The payment id is appended after the card
                    // subpath.
                    String previousPaymentProfileId =
                            ((PreviousPaymentProfileIdentifier) previous).getPreviousPaymentProfileId();
                    String urlPath = "/api/vault/customer/" + previousCustomerProfileId +
                            "/card/" + previousPaymentProfileId;

                    callCeleroAPI(auth, urlPath, "DELETE");
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void deleteShipping(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    String previousCustomerProfileId = previous.getPreviousCustomerProfileId();
                    // previous must also be a PreviousShippingProfileIdentifier, or this cast
                    // throws ClassCastException. The shipping id is appended after the address
                    // subpath.
                    String previousShippingProfileIdId =
                            ((PreviousShippingProfileIdentifier) previous).getPreviousShippingProfileId();
                    String urlPath = "/api/vault/customer/" + previousCustomerProfileId +
                            "/address/" + previousShippingProfileIdId;

                    callCeleroAPI(auth, urlPath, "DELETE");
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void authCaptureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction)
                    throws PaymentAuthorizationException, PaymentIOException {
                try {
                    // Refers to a stored customer and payment method by id instead of sending card
                    // data. payment_method_type is always card, and the billing and shipping
                    // address ids come from the order.
                    JSONObject customerAttributes = new JSONObject();
                    customerAttributes.put("id", previousProfile.getPreviousCustomerProfileId());
                    // previousProfile must also be a PreviousPaymentProfileIdentifier, or this
                    // cast throws ClassCastException before any request is made.
                    customerAttributes.put("payment_method_id",
                            ((PreviousPaymentProfileIdentifier) previousProfile).getPreviousPaymentProfileId());
                    customerAttributes.put("payment_method_type", "card");
                    customerAttributes.put("billing_address_id", order.getBillingAddressId());
                    customerAttributes.put("shipping_address_id", order.getShippingAddressId());

                    JSONObject customer = new JSONObject();
                    customer.put("customer", customerAttributes);

                    JSONObject postBody = new JSONObject();

                    // The same sign rule as authCaptureTxn applies: -10 becomes a credit of 10,
                    // while 0 or more is a sale.
                    if (order.getAmount().compareTo(new BigDecimal(0)) >= 0) {
                        postBody.put("type", "sale");
                    } else {  // Must be a refund
                        postBody.put("type", "credit");
                    }

                    postBody.put("amount", order.getAmount().abs());
                    postBody.put("payment_method", customer);
                    // billing_address is still built from the order's customer, so even vault
                    // payments need an order with a customer and a billing address.
                    postBody.put("billing_address", buildBillingAddressDetails(order));

                    postBody.put("description", order.getDescription());
                    postBody.put("order_id", order.getOrderId());
                    postBody.put("po_number", order.getPoNumber());

                    callCeleroAPI(auth, "/api/transaction", "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void authorizeProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction)
                    throws PaymentIOException, PaymentAuthorizationException {
                try {
                    // The vault reference matches authCaptureProfileTxn but carries no address
                    // ids.
                    JSONObject customerAttributes = new JSONObject();
                    customerAttributes.put("id", previousProfile.getPreviousCustomerProfileId());
                    customerAttributes.put("payment_method_id",
                            ((PreviousPaymentProfileIdentifier) previousProfile).getPreviousPaymentProfileId());
                    customerAttributes.put("payment_method_type", "card");

                    JSONObject customer = new JSONObject();
                    customer.put("customer", customerAttributes);

                    JSONObject postBody = new JSONObject();

                    // As in authorizeTxn, the type is always authorize and the amount is sent as
                    // given, with no abs.
                    postBody.put("type", "authorize");
                    postBody.put("amount", order.getAmount());
                    postBody.put("payment_method", customer);
                    postBody.put("billing_address", buildBillingAddressDetails(order));

                    postBody.put("description", order.getDescription());
                    postBody.put("order_id", order.getOrderId());
                    postBody.put("po_number", order.getPoNumber());

                    callCeleroAPI(auth, "/api/transaction", "POST", postBody);
                } catch (IOException e) {
                    throw new PaymentIOException(20, e);
                }

            }

            @Override
            public void captureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) {
                // Capture, void and refund against a vault profile all throw
                // UnsupportedOperationException and send no request.
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void voidProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void refundProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

        };
    }


    @Override
    public PartialAuthorizationSupport getPartialAuthorizationSupport() {
        // Partial authorization is reported by throwing UnsupportedOperationException rather than
        // by returning an adapter.
        throw new UnsupportedOperationException("This operation is not supported");
    }

    //Custom methods for response parsing

    public String getAvsResponse() {
        // Reads data.response_body.card.avs_response_code from the last response. It returns null
        // when there is no stored response yet, when the text is not JSON, or when any level of
        // the path is missing.
        String lastResponse = this.getLastResponse();
        if (lastResponse == null) return null;

        try {
            JSONObject lastResponseJSON = new JSONObject(lastResponse);
            String avsResponseCode = lastResponseJSON
                    .getJSONObject("data")
                    .getJSONObject("response_body")
                    .getJSONObject("card")
                    .getString("avs_response_code");

            return avsResponseCode;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Follows the same path and null rules as getAvsResponse, but reads cvv_response_code.
     */
    public String getCvvResponse() {
        String lastResponse = this.getLastResponse();
        if (lastResponse == null) return null;

        try {
            JSONObject lastResponseJSON = new JSONObject(lastResponse);
            String cvvResponseCode = lastResponseJSON
                    .getJSONObject("data")
                    .getJSONObject("response_body")
                    .getJSONObject("card")
                    .getString("cvv_response_code");

            return cvvResponseCode;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Follows the same path and null rules as getAvsResponse, but reads processor_response_code.
     */
    public String getLastChargeResultCode() {
        String cvvResponseCode;
        try {
            String lastResponse = this.getLastResponse();
            if (lastResponse == null) return null;

            JSONObject lastResponseJSON = new JSONObject(lastResponse);

            cvvResponseCode = lastResponseJSON
                    .getJSONObject("data")
                    .getJSONObject("response_body")
                    .getJSONObject("card")
                    .getString("processor_response_code");
        } catch (JSONException e) {
            return null;
        }

        return cvvResponseCode;

    }

    @Override
    public PaymentResponse getPaymentResponse() {
        // Returns a fresh view whose getters reparse the last response on every call. A view
        // obtained earlier therefore reflects the latest request, not the one that was current
        // when it was created.
        return new PaymentResponse() {

            @Override
            public String getTransactionId() {

                try {
                    String lastResponse = getLastResponse();
                    if (lastResponse == null) return null;
                    JSONObject lastResponseJSON = new JSONObject(lastResponse);
                    // getJSONObject and getString throw JSONException when data or data.id is
                    // absent, and that ends in the null return below.
                    JSONObject responseData = lastResponseJSON.getJSONObject("data");
                    String transactionId = responseData.getString("id");
                    return (transactionId == null) ? null : transactionId;
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            public String getTransactionResult() {
                // Reads the same data.id as getTransactionId. The difference is that when the
                // stored text cannot be parsed, it returns this fixed message instead of null.
                String errorResponse = "Last transaction result can't be parsed from the last gateway response";
                try {
                    String lastResponse = getLastResponse();
                    if (lastResponse == null) return null;
                    JSONObject lastResponseJSON = new JSONObject(lastResponse);
                    JSONObject responseData = lastResponseJSON.getJSONObject("data");
                    String transactionId = responseData.getString("id");
                    return (transactionId == null) ? null : transactionId;
                } catch (JSONException e) {
                    return errorResponse;
                }
            }

            @Override
            public String getRawResponse() {
                String lastResponse = getLastResponse();
                // Returns a fixed notice instead of null when no request has stored a response
                // yet.
                if (lastResponse == null)
                    return "There is currently no raw response stored";
                return getLastResponse();

            }

            @Override
            public String getAuthorizationCode() {
                try {
                    String lastResponse = getLastResponse();
                    if (lastResponse == null) return null;
                    JSONObject lastResponseJSON = new JSONObject(lastResponse);
                    // getInt turns data.response_code into an int, so the returned text is always
                    // an integer. The body overload of callCeleroAPI parses it back to reject
                    // codes of 200 or more.
                    Integer responseCode = lastResponseJSON.getJSONObject("data")
                            .getInt("response_code");
                    return responseCode.toString();
                } catch (JSONException e) {
                    return null;
                }
            }
        };
    }

    /**
     * Reads data.status from the last response. The body overload of callCeleroAPI puts this value
     * into the msg field of the error it throws.
     */
    public String getStatusMessage() {
        try {
            String lastResponse = getLastResponse();
            if (lastResponse == null) return null;
            JSONObject lastResponseJSON = new JSONObject(lastResponse);
            String status = lastResponseJSON.getJSONObject("data")
                    .getString("status");
            return status;
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public ProfileResponse getProfileResponse() {
        // Returns a fresh view whose getters reparse the last response on each call, following the
        // same rule as getPaymentResponse.
        return new ProfileResponse() {
            @Override
            public String getProfileId() {
                if (getLastResponse() == null) {
                    return null;
                }
                try {
                    // Tries data.customer_id first and falls back to data.id. For example, a reply
                    // of data with only id abc returns abc through the fallback, and null comes
                    // back only if both keys are missing.
                    JSONObject jsonObject = new JSONObject(getLastResponse());
                    String customerId = jsonObject.getJSONObject("data").getString("customer_id");
                    return customerId;
                } catch (JSONException e) {
                    try {
                        JSONObject responseObject = new JSONObject(getLastResponse());
                        JSONObject responseData = responseObject.getJSONObject("data");
                        String profileId = responseData.getString("id");
                        return (profileId == null) ? null : profileId;
                    } catch (JSONException e1) {
                        return null;
                    }
                }
            }

            @Override
            public String getPaymentProfileId() {
                String lastResponse = getLastResponse();
                if (lastResponse == null) return null;
                try {
                    JSONObject lastResponseJSON = new JSONObject(lastResponse);
                    // Card entries sit under data.data.customer.payments.cards, and the id of the
                    // last array entry is returned; with three cards, that is index 2. An empty
                    // array asks for index -1, which throws JSONException, so the method returns
                    // null.
                    JSONArray cards = lastResponseJSON.getJSONObject("data")
                            .getJSONObject("data")
                            .getJSONObject("customer")
                            .getJSONObject("payments")
                            .getJSONArray("cards");
                    int cardArrLength = cards.length();
                    String paymentMethodId = cards.getJSONObject(cardArrLength - 1).getString("id");
                    return paymentMethodId;
                } catch (JSONException e) {
                    return null;
                }
            }

            @Override
            public String getShippingProfileId() {
                String lastResponse = getLastResponse();
                if (lastResponse == null) return null;
                try {
                    JSONObject lastResponseJSON = new JSONObject(lastResponse);
                    // Uses the same last-entry rule on data.data.customer.addresses, so an empty
                    // array also gives null.
                    JSONArray cards = lastResponseJSON.getJSONObject("data")
                            .getJSONObject("data")
                            .getJSONObject("customer")
                            .getJSONArray("addresses");
                    int cardArrLength = cards.length();
                    String shippingMethodId = cards.getJSONObject(cardArrLength - 1).getString("id");
                    return shippingMethodId;
                } catch (JSONException e) {
                    return null;
                }
            }

        };
    }

    @Override
    protected void parseResponse(String response) throws PaymentAuthorizationException, IOException {
        // The accessors above parse the stored reply on demand instead, and any call to this
        // method throws.
        throw new UnsupportedOperationException("This operation is not supported");
    }


}
