/*
 * Sends payment, stored-profile and terminal-listing requests to a JSON REST payment gateway over
 * HttpURLConnection and exposes the latest reply through response views. Each public operation
 * builds an ObjectNode body, hands it to sendRequest, and stores the parsed reply in lastResponse,
 * which replaces whatever the previous call left there. The PaymentResponse and ProfileResponse
 * views read lastResponse when their getters are called, so they must be read after the request
 * they describe and before the next one. sendRequest also merges any caller-set optional
 * parameters into every body it sends and copies the reply's fields into the inherited response
 * map.
 */
package com.nortetix.commerce.gateway.cardconnect;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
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
import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.AddressPaymentProfile;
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
import com.nortetix.commerce.input.PreviousPaymentProfileIdentifier;
import com.nortetix.commerce.input.PreviousTransactionIdentifier;
import com.nortetix.commerce.input.ShippingProfile;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Title: CardConnectGateway
 * Description: A gateway implementing the CardConnect payment gateway.
 */

public class CardConnectGateway extends Gateway {
    /**
     * Renders a card expiry as two-digit month followed by two-digit year, so a date in March 2027
     * becomes "0327".
     */
    private static final DateFormat expiryFormat = new SimpleDateFormat("MMyy");
    /**
     * Plain mapper used only to serialize lastResponse back to text for getRawResponse.
     */
    private static final ObjectMapper jacksonMapper = new ObjectMapper();
    /**
     * Reply from the most recent request, either one object or an array of objects; every request
     * method overwrites it, and reset clears it to null.
     */
    private JsonNode lastResponse;
    /**
     * Extra body fields merged into every request that has a body; they persist across requests
     * until replaced or reset.
     */
    private final Map<String, String> optionalParameters = new HashMap<>();
    private static final Logger log = Logger.getLogger(CardConnectGateway.class.getName());
    private boolean testMode;
    /**
     * When non-empty, overrides both the test-mode choice and the endpoint type in getEndpointUrl.
     */
    private String endpointUrl;

    private static final String testBaseUrl = "https://isv-uat.cardconnect.com/";
    private static final String productionBaseUrl = "https://fts.cardconnect.com/";
    private static final String terminalTestBaseUrl = "https://bolt-uat.cardpointe.com/";
    private static final String terminalProductionBaseUrl = "https://bolt.cardpointe.com/";

    public static final String defaultCurrency = "USD";
    /**
     * Parses replies and writes request bodies; unknown properties are ignored during
     * deserialization.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    @Override
    public boolean isTestMode() {
        return this.testMode;
    }


    /**
     * Replaces the whole set rather than adding to it; entries are copied, so later changes to the
     * caller's map do not reach requests.
     */
    public void setOptionalParameters(Map<String, String> optionalParameters) {
        this.optionalParameters.clear();
        this.optionalParameters.putAll(optionalParameters);
    }

    /**
     * Picks the base URL that sendRequest prefixes to each relative path: an explicit endpoint URL
     * wins outright, otherwise test mode and the endpoint type choose among the four built-in
     * hosts.
     */
    public String getEndpointUrl(EndpointType endpointType) {
        if (StringUtils.nonEmpty(this.endpointUrl)) return this.endpointUrl;
        if (this.isTestMode()) {
            switch (endpointType) {
                case terminal:
                    return CardConnectGateway.terminalTestBaseUrl;
                default:
                    return CardConnectGateway.testBaseUrl;
            }
        } else {
            switch (endpointType) {
                case terminal:
                    return CardConnectGateway.terminalProductionBaseUrl;
                default:
                    return CardConnectGateway.productionBaseUrl;
            }
        }
    }



    @Override
    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    /**
     * Performs one HTTP exchange and returns the parsed JSON reply; a declined transaction or a
     * non-200 status is only logged, never thrown, so callers must inspect respstat themselves.
     * Only I/O failures, including a missing reply stream, surface as IOException after the body
     * is logged in redacted form.
     */
    private JsonNode sendRequest(ObjectNode bodyObject, String username, String password, String requestMethod, String endpoint, EndpointType endpointType) throws IOException, PaymentAuthorizationException {
        try {
            URL url = new URL(this.getEndpointUrl(endpointType) + endpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(requestMethod);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            // Terminal calls put the raw password in the authorization header; standard calls use
            // Basic auth over "username:password" encoded in Base64.
            if (endpointType == EndpointType.terminal) conn.setRequestProperty("authorization", password);
            else {
                String auth = username + ":" + password;
                String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes());
                conn.setRequestProperty("Authorization", "Basic " + encodedAuth);
            }
            // GET and DELETE calls pass a null body, so nothing is written and the optional
            // parameters are neither renamed nor merged for them.
            if (bodyObject != null) {
                // Renames the caller's keys to the field names the gateway expects; the rename is
                // done inside the stored map, so it stays renamed for later requests.
                if (this.optionalParameters.containsKey("verificationCode")) this.optionalParameters.put("cvv2", this.optionalParameters.remove("verificationCode"));
                if (this.optionalParameters.containsKey("zip")) this.optionalParameters.put("postal", this.optionalParameters.remove("zip"));

                // Merged last, so an optional parameter with the same name as a standard field,
                // such as amount, replaces the value set by the caller method.
                this.optionalParameters.forEach(bodyObject::put);

                try (OutputStream os = conn.getOutputStream()) {
                    mapper.writeValue(os, bodyObject);
                }
            }
            // Reads the status before choosing a stream because HttpURLConnection throws on
            // getInputStream for error statuses; the error stream carries the body instead.
            int responseCode = conn.getResponseCode();
            InputStream inputStream;

            if (responseCode == HttpURLConnection.HTTP_OK) inputStream = conn.getInputStream();
            else inputStream = conn.getErrorStream();


            // ConnectException is an IOException, so this also goes through the catch below and
            // gets logged with the redacted body.
            if (inputStream == null) throw new ConnectException("HTTP error response from CardPointe when trying to send request: " + url.getPath() + " ; response code: " + responseCode);

            JsonNode responseBody = mapper.readTree(inputStream);

            // The full reply is logged at info level before any status check.
            CardConnectGateway.log.info("CardPointe Response: " + responseBody.toPrettyString());

            // Error status is checked first; only a 200 reply is then examined for respstat,
            // either on the single object or on each array element, with any value other than "A"
            // logged as not approved.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                CardConnectGateway.log.log(Level.SEVERE, "HTTP error response from CardPointe when trying to send " + endpoint + " request response code: " + responseCode);
                this.LogRedactedPayloadBody(bodyObject);
            }
            else if (responseBody.has("respstat") && !"A".equals(responseBody.get("respstat").asText())) {
                CardConnectGateway.log.log(Level.INFO, "CardPointe " + endpoint + " request did not approve: " + responseBody.get("resptext"));
                this.LogRedactedPayloadBody(bodyObject);
            } else if (responseBody.isArray()) {
                boolean unapproved = false;
                for (JsonNode elem : responseBody) {
                    if (elem.has("respstat") && !"A".equals(elem.get("respstat").asText())) {
                        CardConnectGateway.log.log(Level.INFO, "CardPointe " + endpoint + " request did not approve for accountId: " + elem.get("acctid") + " reason: " + elem.get("resptext"));
                        unapproved = true;
                    }
                }
                if (unapproved) this.LogRedactedPayloadBody(bodyObject);
            }

            // Runs for every reply that parsed, including error and declined ones; an
            // IllegalArgumentException from it is not an IOException, so it escapes without the
            // redacted body being logged.
            parseJSONResponseToResponseMap(responseBody);
            return responseBody;

        } catch (IOException e) {
            CardConnectGateway.log.log(Level.SEVERE, e.getMessage(), e);
            this.LogRedactedPayloadBody(bodyObject);
            throw e;
        }
    }

    /**
     * Builds an authorization body either from a stored profile or from the order's card or bank
     * account, adds merchant and amount, and sends it as PUT to the auth path. previousProfile,
     * when given, must also be a PreviousPaymentProfileIdentifier or the cast fails.
     */
    private void sendAuth(GatewayAuthentication auth, Order order, boolean capture, @Nullable PreviousCustomerProfileIdentifier previousProfile) throws PaymentAuthorizationException {
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);

        String username = auth.getApiUsername(), password = auth.getApiPassword();
        String merchantId = ((CardConnectAuth)auth).getMerchantId();

        // If either the profile id or the account id is empty, no profile and no account are sent,
        // leaving only merchid and amount in the body.
        if (previousProfile != null) {
            String profileid = previousProfile.getPreviousCustomerProfileId();
            String acctid = ((PreviousPaymentProfileIdentifier)previousProfile).getPreviousPaymentProfileId();
            if (!StringUtils.isEmpty(profileid) && !StringUtils.isEmpty(acctid))
                bodyObject.put("profile", profileid + "/" + acctid);
        } else {
            MethodOfPayment methodOfPayment = order.getMethodOfPayment();
            // Bank accounts send routing number, ACH entry code, account type, holder name and
            // account number, with no expiry.
            if (methodOfPayment instanceof BankAccount bankAccount) {
                String accountNumber = bankAccount.getAccountNumber();
                bodyObject.put("bankaba", bankAccount.getAbaRoutingNumber());
                bodyObject.put("achEntryCode", bankAccount.getAchType());
                bodyObject.put("accttype", bankAccount.getAccountType());
                bodyObject.put("name", bankAccount.getAccountHolderName());
                bodyObject.put("account", accountNumber);
            } else {
                // Anything that is not a BankAccount is cast to CreditCard, so another payment
                // type throws ClassCastException here.
                CreditCard card = (CreditCard) methodOfPayment;
                bodyObject.put("expiry", CardConnectGateway.expiryFormat.format(card.getExpirationDate()));
                String accountNumber = card.getCardNumber();
                bodyObject.put("account", accountNumber);
            }
        }

        BigDecimal amountAsDecimal = order.getAmount();
        bodyObject.put("merchid", merchantId);
        // BigDecimal.toString keeps the scale, so an amount of 12.50 is sent as the string
        // "12.50".
        bodyObject.put("amount", amountAsDecimal.toString());
        // Without capture the field is omitted entirely rather than sent as "N".
        if (capture) bodyObject.put("capture", "Y");

        try {
            this.lastResponse = this.sendRequest(bodyObject, username, password, "PUT", "cardconnect/rest/auth", EndpointType.standard);
        } catch (IOException e) {
            throw new PaymentAuthorizationException(e);
        }
    }

    /**
     * Adds or updates one stored payment method under an existing customer profile via POST to the
     * profile path; update sets profileupdate to "Y". previous must also implement
     * PreviousPaymentProfileIdentifier.
     */
    private void sendPaymentProfileRequest(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous, boolean update) throws PaymentAuthorizationException {
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);

        String username = auth.getApiUsername();
        String password = auth.getApiPassword();

        String merchantId = ((CardConnectAuth)auth).getMerchantId();

        String accountNumber;
        MethodOfPayment methodOfPayment = profile.getMethodOfPayment();

        if (methodOfPayment instanceof BankAccount bankAccount) {
            accountNumber = bankAccount.getAccountNumber();
            bodyObject.put("bankaba", bankAccount.getAbaRoutingNumber());
            bodyObject.put("accttype", bankAccount.getAccountType());
        } else {
            bodyObject.put("expiry", CardConnectGateway.expiryFormat.format(((CreditCard)methodOfPayment).getExpirationDate()));
            accountNumber = ((CreditCard)methodOfPayment).getCardNumber();
        }
        bodyObject.put("merchid", merchantId);
        bodyObject.put("account", accountNumber);

        bodyObject.put("profileupdate", update ? "Y" : "N");

        String profileid = previous.getPreviousCustomerProfileId();
        String acctid = ((PreviousPaymentProfileIdentifier)previous).getPreviousPaymentProfileId();
        // With profile id "123" and account id "2" the field is "123/2"; an empty account id sends
        // just "123".
        if (StringUtils.isEmpty(acctid)) bodyObject.put("profile", profileid);
        else bodyObject.put("profile", profileid + "/" + acctid);

        try {
            this.lastResponse = this.sendRequest(bodyObject, username, password, "POST", "cardconnect/rest/profile", EndpointType.standard);
        } catch (IOException e) {
            throw new PaymentAuthorizationException(e);
        }
    }

    /**
     * Creates or updates a customer profile from the values already on the
     * CardConnectCustomerProfile; account, expiry and profile are each sent only when non-empty,
     * so a create with no profile id leaves id assignment to the gateway.
     */
    private void sendCustomerProfileRequest(GatewayAuthentication auth, CardConnectCustomerProfile profile, boolean update) throws PaymentAuthorizationException {
        ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);

        String username = auth.getApiUsername();
        String password = auth.getApiPassword();

        String merchantId = ((CardConnectAuth)auth).getMerchantId();

        bodyObject.put("merchid", merchantId);
        bodyObject.put("profileupdate", update ? "Y" : "N");

        if (!StringUtils.isEmpty(profile.getAccountId()))
            bodyObject.put("account", profile.getAccountId());

        if (!StringUtils.isEmpty(profile.getExpiry()))
            bodyObject.put("expiry", profile.getExpiry());

        String profileid = profile.getProfileId();
        if (!StringUtils.isEmpty(profileid)) {
            // Updates address a specific stored account: the first payment profile's id is used,
            // or "1" when the list is empty, giving for example "123/1".
            if (update) {
                String acctid;
                if (profile.getPaymentProfiles().isEmpty()) acctid = "1";
                else acctid = ((PaymentProfile)profile.getPaymentProfiles().get(0)).getProfileId();
                bodyObject.put("profile", profileid + "/" + acctid);
            } else bodyObject.put("profile", profileid);
        }
        try {
            this.lastResponse = this.sendRequest(bodyObject, username, password, "POST", "cardconnect/rest/profile", EndpointType.standard);
        } catch (IOException e) {
            throw new PaymentAuthorizationException(e);
        }
    }

    /**
     * Clears both the stored reply and the optional parameters, so later requests start without
     * extra fields and the response views return null until a new request runs.
     */
    @Override
    public void reset() {
        this.lastResponse = null;
        this.optionalParameters.clear();
    }

    /**
     * Each call returns a new view, but every method on it writes the shared lastResponse of this
     * gateway.
     */
    @Override
    public SinglePaymentSupport getSinglePaymentSupport() {
        return new SinglePaymentSupport() {
            @Override
            public void authCaptureTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException {
                CardConnectGateway.this.sendAuth(auth, order, true, null);
            }

            @Override
            public void authorizeTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException {
                CardConnectGateway.this.sendAuth(auth, order, false, null);
            }

            // Captures a prior authorization by its retrieval reference; previous must actually be
            // a PreviousOrderIdentifier or the cast fails.
            @Override
            public void captureTxn(GatewayAuthentication auth, Order order, PreviousTransactionIdentifier previous) throws PaymentAuthorizationException {
                ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);

                String username = auth.getApiUsername();
                String password = auth.getApiPassword();

                String merchantId = ((CardConnectAuth)auth).getMerchantId();

                BigDecimal amountAsDecimal = order.getAmount();
                bodyObject.put("merchid", merchantId);
                bodyObject.put("amount", amountAsDecimal.toString());
                bodyObject.put("retref", ((PreviousOrderIdentifier)previous).getPreviousTransactionId());

                try {
                    CardConnectGateway.this.lastResponse = CardConnectGateway.this.sendRequest(bodyObject, username, password, "PUT", "cardconnect/rest/capture", EndpointType.standard);
                } catch (IOException e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            // Voids by retrieval reference alone; the order argument is not read.
            @Override
            public void voidTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException {
                ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);

                String username = auth.getApiUsername();
                String password = auth.getApiPassword();

                String merchantId = ((CardConnectAuth)auth).getMerchantId();

                bodyObject.put("merchid", merchantId);
                bodyObject.put("retref", previous.getPreviousTransactionId());
                try {
                    CardConnectGateway.this.lastResponse = CardConnectGateway.this.sendRequest(bodyObject, username, password, "POST", "cardconnect/rest/void", EndpointType.standard);
                } catch (IOException e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            // The payment method is always cast to CreditCard; the account and amount are included
            // only when non-null, and the HTTP method is POST on either path.
            @Override
            public void refundTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previous) throws PaymentAuthorizationException {
                ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);

                String username = auth.getApiUsername();
                String password = auth.getApiPassword();

                String merchantId = ((CardConnectAuth)auth).getMerchantId();

                String accountNumber = ((CreditCard)order.getMethodOfPayment()).getCardNumber();

                String endpoint = "cardconnect/rest/refund";

                bodyObject.put("merchid", merchantId);

                if (accountNumber != null) bodyObject.put("account", accountNumber);

                BigDecimal amountAsDecimal = order.getAmount();
                if (amountAsDecimal != null) bodyObject.put("amount", amountAsDecimal.toString());

                // Without a previous transaction the refund is sent through the auth endpoint
                if (!StringUtils.isEmpty(previous.getPreviousTransactionId())) bodyObject.put("retref", previous.getPreviousTransactionId());
                else endpoint = "cardconnect/rest/auth";

                try {
                    CardConnectGateway.this.lastResponse = CardConnectGateway.this.sendRequest(bodyObject, username, password, "POST", endpoint, EndpointType.standard);
                } catch (IOException e) {
                    throw new PaymentAuthorizationException(e);
                }
            }
        };
    }

    /**
     * Reads one field from lastResponse as text, returning null when there is no reply, the field
     * is absent, or it is JSON null; a one-element array is read through its single element, and
     * numbers come back as their text form.
     */
    public String getRespAttribute(String attributeName) {
        if (this.lastResponse == null || this.lastResponse.isNull()) return null;
        if (this.lastResponse.isArray()) {
            // Multi-element replies are rejected because a single attribute name cannot say which
            // element it means.
            if (this.lastResponse.size() > 1) throw new IllegalArgumentException("Last response contains multiple response objects. Use CCGetLast and append _[index] to the attribute you want to retrieve");
            if (!this.lastResponse.get(0).has(attributeName) || this.lastResponse.get(0).get(attributeName).isNull()) return null;
            return this.lastResponse.get(0).get(attributeName).asText();
        } else {
            if (!this.lastResponse.has(attributeName) || this.lastResponse.get(attributeName).isNull()) return null;
            return this.lastResponse.get(attributeName).asText();
        }
    }

    /**
     * Every getter reads lastResponse when called, so the returned view keeps tracking whatever
     * request ran last.
     */
    @Override
    public PaymentResponse getPaymentResponse() {
        return new CreditCardResponse() {
            @Override
            public String getAvsResponse() {
                return CardConnectGateway.this.getRespAttribute("avsresp");
            }

            @Override
            public String getCvvResponse() {
                return CardConnectGateway.this.getRespAttribute("cvvresp");
            }

            @Override
            public String getTransactionId() {
                return CardConnectGateway.this.getRespAttribute("retref");
            }

            @Override
            public String getTransactionResult() {
                return CardConnectGateway.this.getRespAttribute("respstat");
            }

            // Returns an empty string before any request or after reset; otherwise re-serializes
            // the stored JSON, not the exact bytes received.
            @Override
            public String getRawResponse() {
                try {
                    return (CardConnectGateway.this.lastResponse == null) ? "" : CardConnectGateway.jacksonMapper.writeValueAsString(CardConnectGateway.this.lastResponse);
                } catch (JsonProcessingException e) {
                    throw new RuntimeException("An error occurred while reading the raw response", e);
                }
            }

            @Override
            public String getAuthorizationCode() {
                return CardConnectGateway.this.getRespAttribute("authcode");
            }
        };
    }

    /**
     * Unsupported shipping, void and refund operations throw UnsupportedOperationException; all
     * others go through sendRequest and replace lastResponse.
     */
    @Override
    public ProfileSupport getProfileSupport() {
        return new ProfileSupport() {
            @Override
            public void addPaymentToProfile(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                CardConnectGateway.this.sendPaymentProfileRequest(auth, profile, previous, false);
            }

            @Override
            public void updatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                CardConnectGateway.this.sendPaymentProfileRequest(auth, profile, previous, true);
            }

            // The path is profile id, account id and merchant id joined by slashes; previous must
            // also be a PreviousPaymentProfileIdentifier.
            @Override
            public void deletePayment(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                try {
                    CardConnectGateway.this.lastResponse = CardConnectGateway.this.sendRequest(null, auth.getApiUsername(), auth.getApiPassword(), "DELETE", "cardconnect/rest/profile/" + previous.getPreviousCustomerProfileId() + "/" + ((PreviousPaymentProfileIdentifier)previous).getPreviousPaymentProfileId() + "/" + ((CardConnectAuth)auth).getMerchantId(), EndpointType.standard);
                } catch (IOException e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            // Fetches one stored payment and maps it into an AddressPaymentProfile whose
            // CreditCard holds the stored token in place of a card number; absent fields become
            // empty strings.
            @Override
            public PaymentProfile retrievePaymentFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                try {
                    CardConnectGateway.this.lastResponse = CardConnectGateway.this.sendRequest(null, auth.getApiUsername(), auth.getApiPassword(), "GET", "cardconnect/rest/profile/" + previous.getPreviousCustomerProfileId() + "/" + ((PreviousPaymentProfileIdentifier)previous).getPreviousPaymentProfileId() + "/" + ((CardConnectAuth)auth).getMerchantId(), EndpointType.standard);
                    // An array reply is narrowed to its first element and stored back, so the
                    // response views afterwards read that element as a single object.
                    if (CardConnectGateway.this.lastResponse.isArray()) CardConnectGateway.this.lastResponse = CardConnectGateway.this.lastResponse.get(0);
                    AddressPaymentProfile profile = new AddressPaymentProfile();

                    // Goes through the ProfileResponse view, which reads the profileid field of
                    // the narrowed lastResponse.
                    profile.setProfileId(CardConnectGateway.this.getProfileResponse().getProfileId());
                    profile.setMethodOfPayment(new CreditCard(CardConnectGateway.this.lastResponse.has("token") ? CardConnectGateway.this.lastResponse.get("token").asText() : "", GatewayUtils.expirationDateForString(CardConnectGateway.this.lastResponse.has("expiry") ? CardConnectGateway.this.lastResponse.get("expiry").asText() : "")));
                    Address address = new Address();
                    if (CardConnectGateway.this.lastResponse.has("name")) {
                        // Splits on single spaces and keeps only the first two words: "Ann Marie
                        // Lee" gives first name "Ann" and last name "Marie", while the full string
                        // still becomes the profile name.
                        String[] splitName = CardConnectGateway.this.lastResponse.get("name").asText().split(" ");
                        address.setFirstName(splitName[0]);
                        address.setLastName((splitName.length > 1) ? splitName[1] : "");
                        profile.setProfileName(CardConnectGateway.this.lastResponse.get("name").asText());
                    }

                    address.setAddress(CardConnectGateway.this.lastResponse.has("address") ? CardConnectGateway.this.lastResponse.get("address").asText() : "");
                    address.setCity(CardConnectGateway.this.lastResponse.has("city") ? CardConnectGateway.this.lastResponse.get("city").asText() : "");
                    address.setCountry(CardConnectGateway.this.lastResponse.has("country") ? CardConnectGateway.this.lastResponse.get("country").asText() : "");
                    address.setZip(CardConnectGateway.this.lastResponse.has("postal") ? CardConnectGateway.this.lastResponse.get("postal").asText() : "");
                    address.setState(CardConnectGateway.this.lastResponse.has("region") ? CardConnectGateway.this.lastResponse.get("region").asText() : "");
                    profile.setBillingAddress(address);

                    return profile;
                } catch (IOException e) {
                    throw new PaymentAuthorizationException(e);
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void authCaptureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException {
                CardConnectGateway.this.sendAuth(auth, order, true, previousProfile);
            }

            @Override
            public void authorizeProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException {
                CardConnectGateway.this.sendAuth(auth, order, false, previousProfile);
            }

            @Override
            public void updateProfile(GatewayAuthentication auth, CustomerProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                CardConnectGateway.this.sendCustomerProfileRequest(auth, (CardConnectCustomerProfile)profile, true);
            }

            @Override
            public void deleteProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                try {
                    CardConnectGateway.this.lastResponse = CardConnectGateway.this.sendRequest(null, auth.getApiUsername(), auth.getApiPassword(), "DELETE", "cardconnect/rest/profile/" + previous.getPreviousCustomerProfileId() + "/" + ((CardConnectAuth)auth).getMerchantId(), EndpointType.standard);
                } catch (IOException e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public void createProfile(GatewayAuthentication auth, CustomerProfile profile) throws PaymentAuthorizationException {
                CardConnectGateway.this.sendCustomerProfileRequest(auth, (CardConnectCustomerProfile)profile, false);
            }

            // Fetches a customer profile and expects the reply to be an array with one element per
            // stored account; the customer and profile ids are both taken from the first element.
            @Override
            public CustomerProfile retrieveProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                try {
                    CardConnectGateway.this.lastResponse = CardConnectGateway.this.sendRequest(null, auth.getApiUsername(), auth.getApiPassword(), "GET", "cardconnect/rest/profile/" + previous.getPreviousCustomerProfileId() + "/" + ((CardConnectAuth)auth).getMerchantId(), EndpointType.standard);
                    CustomerProfile profile = new CustomerProfile();
                    profile.setProfileId(CardConnectGateway.this.lastResponse.get(0).get("profileid").asText());
                    Customer customer = new Customer();
                    customer.setCustomerId(CardConnectGateway.this.lastResponse.get(0).get("profileid").asText());

                    ArrayList<PaymentProfile> paymentProfiles = new ArrayList<>();
                    profile.setCustomer(customer);
                    // Each element becomes a CardConnectPaymentProfile whose profile id is the
                    // element's acctid.
                    for (JsonNode paymentProfileNode : CardConnectGateway.this.lastResponse) {

                        Address address = new Address();
                        if (paymentProfileNode.has("name")) {
                            String[] splitName = paymentProfileNode.get("name").asText().split(" ");
                            address.setFirstName(splitName[0]);
                            address.setLastName((splitName.length > 1) ? splitName[1] : "");
                            // Overwritten on every element that has a name, so the last named
                            // element decides the profile name.
                            profile.setProfileName(paymentProfileNode.get("name").asText());
                        }
                        address.setAddress(paymentProfileNode.has("address") ? paymentProfileNode.get("address").asText() : "");
                        address.setCity(paymentProfileNode.has("city") ? paymentProfileNode.get("city").asText() : "");
                        address.setCountry(paymentProfileNode.has("country") ? paymentProfileNode.get("country").asText() : "");
                        address.setZip(paymentProfileNode.has("postal") ? paymentProfileNode.get("postal").asText() : "");
                        address.setState(paymentProfileNode.has("region") ? paymentProfileNode.get("region").asText() : "");

                        CardConnectPaymentProfile paymentProfile = new CardConnectPaymentProfile(null);
                        paymentProfile.setProfileId(paymentProfileNode.has("acctid") ? paymentProfileNode.get("acctid").asText() : "");
                        paymentProfile.setAccttype(paymentProfileNode.has("accttype") ? paymentProfileNode.get("accttype").asText() : "");
                        paymentProfile.setToken(paymentProfileNode.has("token") ? paymentProfileNode.get("token").asText() : "");
                        paymentProfile.setExpiry(paymentProfileNode.has("expiry") ? paymentProfileNode.get("expiry").asText() : "");
                        paymentProfile.setAddress(address);
                        paymentProfiles.add(paymentProfile);

                        // Setting the list and its string form inside the loop leaves both
                        // reflecting all elements once the loop ends.
                        profile.setPaymentProfiles(paymentProfiles);
                        profile.setPaymentProfilesString(profile.getPaymentProfiles().toString());
                    }

                    return profile;
                } catch (IOException e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public void addShippingToProfile(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for this gateway");
            }

            @Override
            public ShippingProfile retrieveShippingFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for this gateway");
            }

            // Validation is only a successful fetch of the stored payment: the profile argument is
            // ignored, the mapped result is discarded, and an I/O failure is the only error
            // raised.
            @Override
            public void validatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                retrievePaymentFromProfile(auth, previous);
            }

            @Override
            public void updateShipping(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for this gateway");
            }

            @Override
            public void deleteShipping(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported for this gateway");
            }

            // Same capture path as the single-payment capture, plus the stored profile as
            // "profileid/acctid"; both identifier arguments must support the casts used here.
            @Override
            public void captureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException {
                ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);

                String username = auth.getApiUsername();
                String password = auth.getApiPassword();

                String merchantId = ((CardConnectAuth)auth).getMerchantId();

                BigDecimal amountAsDecimal = order.getAmount();
                bodyObject.put("merchid", merchantId);
                bodyObject.put("amount", amountAsDecimal.toString());
                bodyObject.put("retref", ((PreviousOrderIdentifier)previousTransaction).getPreviousTransactionId());
                bodyObject.put("profile", previousProfile.getPreviousCustomerProfileId() + "/" + ((PreviousPaymentProfileIdentifier)previousProfile).getPreviousPaymentProfileId());

                try {
                    CardConnectGateway.this.lastResponse = CardConnectGateway.this.sendRequest(bodyObject, username, password, "PUT", "cardconnect/rest/capture", EndpointType.standard);
                } catch (IOException e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public void voidProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported for this gateway");
            }

            @Override
            public void refundProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) {
                throw new UnsupportedOperationException("This operation is not supported for this gateway");
            }
        };
    }

    /**
     * Reads profileid and acctid from the latest reply at call time; a shipping profile id is
     * always null.
     */
    @Override
    public ProfileResponse getProfileResponse() {
        return new ProfileResponse() {
            @Override
            public String getProfileId() {
                return CardConnectGateway.this.getRespAttribute("profileid");
            }

            @Override
            public String getPaymentProfileId() {
                return CardConnectGateway.this.getRespAttribute("acctid");
            }

            @Override
            public String getShippingProfileId() {
                return null;
            }
        };
    }

    /**
     * Uses the terminal endpoint, so the password is sent as the raw authorization header; the
     * merchant key here is merchantId rather than merchid, and optional parameters are merged into
     * this body too.
     */
    public void listGatewayTerminals(GatewayAuthentication auth) throws PaymentIOException, PaymentAuthorizationException {
        try {
            ObjectNode bodyObject = new ObjectNode(JsonNodeFactory.instance);
            bodyObject.put("merchantId", ((CardConnectAuth)auth).getMerchantId());
            this.lastResponse = this.sendRequest(bodyObject, auth.getApiUsername(), auth.getApiPassword(), "POST", "api/v2/listTerminals", EndpointType.terminal);
        } catch (IOException e) {
            throw new PaymentIOException(20, e);
        }
    }
    /**
     * Must follow listGatewayTerminals, since it reads the terminals array from lastResponse; each
     * entry becomes an object with an id, so ["A1","B2"] yields [{"id":"A1"},{"id":"B2"}]. A
     * JSONException produces null.
     */
    public String parseTerminalList() throws PaymentIOException {
        try {
            JsonNode terminals = this.lastResponse.get("terminals");
            JSONArray pairedDownTerminals = new JSONArray();

            for (JsonNode terminal : terminals) {
                JSONObject pairedDownTerminal = new JSONObject();
                pairedDownTerminal.put("id", terminal.asText());
                pairedDownTerminals.put(pairedDownTerminal);
            }
            return pairedDownTerminals.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Stores the inquiry reply in lastResponse for the response views; any failure is rethrown
     * unchecked.
     */
    public void getTransactionDetails(GatewayAuthentication auth, String transactionId) {
        String username = auth.getApiUsername();
        String password = auth.getApiPassword();

        String merchantId = ((CardConnectAuth)auth).getMerchantId();
        try {
            this.lastResponse = this.sendRequest(null, username, password, "GET", ("cardconnect/rest/inquire/" + transactionId + "/" + merchantId), EndpointType.standard);
        } catch (PaymentAuthorizationException | IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Replies are JSON and are handled by parseJSONResponseToResponseMap inside sendRequest, so
     * this string-based hook is not supported.
     */
    @Override
    protected void parseResponse(String response) throws PaymentAuthorizationException, IOException {
        throw new UnsupportedOperationException("This operation is not supported for this gateway");
    }

    /**
     * Recurring payments, recurring responses and partial authorization are not offered: each of
     * the three getters returns null.
     */
    @Override
    public RecurringPaymentSupport getRecurringPaymentSupport() {
        return null;
    }

    @Override
    public RecurringPaymentResponse getRecurringPaymentResponse() {
        return null;
    }

    @Override
    public PartialAuthorizationSupport getPartialAuthorizationSupport() {
        return null;
    }


    public enum ECheckType {
        CCD,
        PPD,
        TEL,
        WEB;
    }

    /**
     * Copies reply fields into the inherited response map as text; nested objects or arrays become
     * empty strings because asText yields that for container nodes. Nothing is removed here, so
     * entries from earlier replies stay unless overwritten, and a null map makes this a no-op.
     */
    private void parseJSONResponseToResponseMap(JsonNode jsonResponse) {

        if (jsonResponse == null || this.getResponseMap() == null) return;

        // Array elements are keyed by field name followed directly by the element's acctid, so
        // {"acctid":"2","token":"9"} adds "acctid2"="2" and "token2"="9"; an element without
        // acctid aborts the whole copy partway through.
        if (jsonResponse.isArray()) {
            for (JsonNode element : jsonResponse) {
                JsonNode acctIdNode = element.get("acctid");
                if (acctIdNode == null || acctIdNode.isNull()) {
                    throw new IllegalArgumentException("Array element is missing required 'acctid' field");
                }

                String acctId = acctIdNode.asText();

                Iterator<Map.Entry<String, JsonNode>> fields = element.fields();
                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> entry = fields.next();
                    String originalKey = entry.getKey();
                    JsonNode valueNode = entry.getValue();

                    String suffixedKey = originalKey + acctId;
                    getResponseMap().put(suffixedKey, valueNode.asText());
                }
            }
        }
        else if (jsonResponse.isObject()) {

            // Single objects keep their field names unchanged, overwriting any earlier value under
            // the same key.
            Iterator<Map.Entry<String, JsonNode>> fields = jsonResponse.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                getResponseMap().put(entry.getKey(), entry.getValue().asText());
            }
        }
        else {
            // A scalar or empty reply body reaches here and the exception escapes sendRequest
            // unchecked.
            throw new IllegalArgumentException("Expected a JSON object or array of objects");
        }
    }

    /**
     * Logs the request body with account, merchant id and cvv2 masked, leaving the original body
     * unchanged; fields that are empty or the literal text "null" are logged as they are.
     */
    public void LogRedactedPayloadBody(ObjectNode bodyObject) {
        if (bodyObject == null) {
            CardConnectGateway.log.info("no payload body sent with request");
            return;
        }

        // The copy is edited so the body passed in keeps its real values.
        ObjectNode bodyClone = bodyObject.deepCopy();

        // The masked range runs from 0 to length minus four, so for a 16-digit number positions 0
        // to 12 are passed and the last four stay readable.
        if (bodyClone.has("account") && !StringUtils.isEmpty(bodyClone.get("account").asText()) && !"null".equals(bodyClone.get("account").asText())) {
            String acc = bodyObject.get("account").asText();
            bodyClone.put("account", StringUtils.redactString(acc, 0, acc.length() - 4));
        }

        if (bodyClone.has("merchid") && !StringUtils.isEmpty(bodyClone.get("merchid").asText()) && !"null".equals(bodyClone.get("merchid").asText())) {
            String merchid = bodyObject.get("merchid").asText();
            bodyClone.put("merchid", StringUtils.redactString(merchid, 0, merchid.length() - 4));
        }

        // The range covers the whole string, so no digit of the verification code is kept.
        if (bodyClone.has("cvv2") && !StringUtils.isEmpty(bodyClone.get("cvv2").asText()) && !"null".equals(bodyClone.get("cvv2").asText())) {
            String cvv2 = bodyObject.get("cvv2").asText();
            bodyClone.put("cvv2", StringUtils.redactString(cvv2, 0, cvv2.length()));
        }

        CardConnectGateway.log.info("payload body: " + bodyClone.toPrettyString());

    }

    /**
     * Selects both the base host in getEndpointUrl and the authorization header style in
     * sendRequest.
     */
    enum EndpointType {
        standard,
        terminal;
    }
}
