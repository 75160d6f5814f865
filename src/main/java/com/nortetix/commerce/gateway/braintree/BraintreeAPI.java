/*
 * Builds a new SDK gateway object on every call from the credentials passed in, so the test-mode
 * flag is the only state kept between calls. Each public method wraps one SDK call and returns its
 * Result unchanged, leaving success checks to the caller. Customer and payment-method requests are
 * filled from a string map by fixed keys. Sales on a stored payment method share one builder that
 * differs only in whether the sale is submitted for settlement.
 */
package com.nortetix.commerce.gateway.braintree;

import java.math.BigDecimal;
import java.util.Map;

import com.braintreegateway.ClientTokenRequest;
import com.braintreegateway.Customer;
import com.braintreegateway.CustomerRequest;
import com.braintreegateway.Environment;
import com.braintreegateway.PaymentMethod;
import com.braintreegateway.PaymentMethodRequest;
import com.braintreegateway.Result;
import com.braintreegateway.Transaction;
import com.braintreegateway.TransactionRequest;
import com.nortetix.core.AppSettings;

/**
 * The calls that BraintreeGateway makes, through Braintree's SDK: to the sandbox in test mode, to
 * production otherwise, or to the base URL of the setting braintree.url when that is set.
 */
public class BraintreeAPI
{
    private boolean testMode;

    public void setTestMode(boolean testMode)
    {
        this.testMode = testMode;
    }

    /**
     * Picks the environment in a fixed order: the braintree.url setting first, then an explicitly
     * named environment, then test mode. For example, with no setting, a null environment and
     * testMode true, the sandbox is used; once an environment name is given, testMode is ignored.
     */
    private com.braintreegateway.BraintreeGateway gateway(String merchantId, String publicKey, String privateKey, String environment)
    {
        String url = AppSettings.get("braintree.url", null);
        // A custom URL fills both of the constructor's URL arguments, with an empty certificate
        // list and the environment name development.
        Environment target = url != null ? new Environment(url, url, new String[0], "development")
                : environment != null ? Environment.parseEnvironment(environment)
                : testMode ? Environment.SANDBOX : Environment.PRODUCTION;
        return new com.braintreegateway.BraintreeGateway(target, merchantId, publicKey, privateKey);
    }

    /**
     * Used by every call except generateClientToken, so those calls never see BraintreeAuth's
     * environment and fall back to the setting or to test mode.
     */
    private com.braintreegateway.BraintreeGateway gateway(String merchantId, String publicKey, String privateKey)
    {
        return gateway(merchantId, publicKey, privateKey, null);
    }

    /**
     * A token with which a client collects a payment method for the merchant account.
     */
    public String generateClientToken(String merchantId, String publicKey, String privateKey, String environment, String merchantAccountId)
    {
        // The only call that passes an environment, so when braintree.url is unset the token
        // targets the environment the caller named.
        return gateway(merchantId, publicKey, privateKey, environment).clientToken().generate(new ClientTokenRequest().merchantAccountId(merchantAccountId));
    }

    /**
     * The customer's name, company, email and phone from the parameters (firstName, lastName,
     * company, email, phone).
     */
    private static CustomerRequest customerRequest(Map<String, String> parameters)
    {
        // A key missing from the map gives null, which is passed on to the builder as it is; the
        // map itself must not be null.
        return new CustomerRequest().firstName(parameters.get("firstName")).lastName(parameters.get("lastName"))
                .company(parameters.get("company")).email(parameters.get("email")).phone(parameters.get("phone"));
    }

    public Result<Customer> createCustomer(String merchantId, String publicKey, String privateKey, Map<String, String> parameters)
    {
        return gateway(merchantId, publicKey, privateKey).customer().create(customerRequest(parameters));
    }

    public Result<Customer> updateCustomer(String merchantId, String publicKey, String privateKey, String customerId, Map<String, String> parameters)
    {
        return gateway(merchantId, publicKey, privateKey).customer().update(customerId, customerRequest(parameters));
    }

    public Result<Customer> deleteCustomer(String merchantId, String publicKey, String privateKey, String customerId)
    {
        return gateway(merchantId, publicKey, privateKey).customer().delete(customerId);
    }

    /**
     * The card's expiry, code, holder and billing address from the parameters.
     */
    private static PaymentMethodRequest paymentMethodRequest(Map<String, String> parameters)
    {
        // Map keys address, address2, city, state, zip and country feed street, extended address,
        // locality, region, postal code and country name. done() closes the address builder and
        // returns the PaymentMethodRequest, so callers can keep chaining.
        return new PaymentMethodRequest().expirationDate(parameters.get("expirationDate")).cvv(parameters.get("cvv"))
                .cardholderName(parameters.get("cardholderName"))
                .billingAddress().firstName(parameters.get("firstName")).lastName(parameters.get("lastName"))
                .company(parameters.get("company")).streetAddress(parameters.get("address")).extendedAddress(parameters.get("address2"))
                .locality(parameters.get("city")).region(parameters.get("state")).postalCode(parameters.get("zip"))
                .countryName(parameters.get("country")).done();
    }

    /**
     * Stores the payment method of the nonce with the customer; its token names it from then on.
     */
    public Result<? extends PaymentMethod> generatePaymentToken(String merchantId, String publicKey, String privateKey, String customerId,
                                                                String paymentNonce, Map<String, String> parameters)
    {
        // The customer id and the nonce are set after the shared fields, so the same builder also
        // serves updatePaymentMethod, which sets neither.
        return gateway(merchantId, publicKey, privateKey).paymentMethod()
                .create(paymentMethodRequest(parameters).customerId(customerId).paymentMethodNonce(paymentNonce));
    }

    public Result<? extends PaymentMethod> updatePaymentMethod(String merchantId, String publicKey, String privateKey, String token, Map<String, String> parameters)
    {
        return gateway(merchantId, publicKey, privateKey).paymentMethod().update(token, paymentMethodRequest(parameters));
    }

    public Result<? extends PaymentMethod> deletePaymentProfile(String merchantId, String publicKey, String privateKey, String token)
    {
        return gateway(merchantId, publicKey, privateKey).paymentMethod().delete(token);
    }

    private Result<Transaction> sale(String merchantId, String publicKey, String privateKey, BigDecimal amount, String token,
                                     Map<String, String> parameters, boolean settle)
    {
        // Only merchantAccountId is read from the map here. When settle is true the sale is
        // submitted for settlement in the same call; when false it stays authorized until
        // captureWithProfile submits it.
        return gateway(merchantId, publicKey, privateKey).transaction().sale(new TransactionRequest().amount(amount).paymentMethodToken(token)
                .merchantAccountId(parameters.get("merchantAccountId")).options().submitForSettlement(settle).done());
    }

    /**
     * A sale on the stored payment method, submitted for settlement at once.
     */
    public Result<Transaction> authCaptureWithProfile(String merchantId, String publicKey, String privateKey, BigDecimal amount, String token,
                                                      Map<String, String> parameters)
    {
        return sale(merchantId, publicKey, privateKey, amount, token, parameters, true);
    }

    /**
     * A sale on the stored payment method, authorized only.
     */
    public Result<Transaction> authWithProfile(String merchantId, String publicKey, String privateKey, BigDecimal amount, String token,
                                               Map<String, String> parameters)
    {
        return sale(merchantId, publicKey, privateKey, amount, token, parameters, false);
    }

    public Result<Transaction> captureWithProfile(String merchantId, String publicKey, String privateKey, String transactionId)
    {
        // No amount is passed, so the earlier authorization is submitted for settlement as a
        // whole.
        return gateway(merchantId, publicKey, privateKey).transaction().submitForSettlement(transactionId);
    }

    public Result<Transaction> voidWithProfile(String merchantId, String publicKey, String privateKey, String transactionId)
    {
        return gateway(merchantId, publicKey, privateKey).transaction().voidTransaction(transactionId);
    }

    public Result<Transaction> refundWithProfile(String merchantId, String publicKey, String privateKey, String transactionId)
    {
        // Refunds by transaction id alone, with no amount, so the whole settled amount is
        // refunded.
        return gateway(merchantId, publicKey, privateKey).transaction().refund(transactionId);
    }
}
