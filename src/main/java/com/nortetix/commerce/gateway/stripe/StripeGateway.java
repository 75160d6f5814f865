/*
 * Connects the commerce gateway interfaces to the Stripe Java library. It covers charges, captures
 * and refunds, customer and payment-method profiles, connected accounts with their links, checkout
 * sessions and transfers. Each operation sets the static Stripe.apiKey from the supplied
 * GatewayAuthentication and builds its request, either as a null-skipping ParamMap or with the
 * library's typed builders. It then stores the returned object in a last* field and its text
 * through setLastResponse. The support and response objects from the getters read those same
 * fields, so a result must be read after the call that produced it and before reset() or another
 * call replaces it.
 */
package com.nortetix.commerce.gateway.stripe;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import com.nortetix.commerce.gateway.stripe.input.StripeBankAccount;
import com.nortetix.commerce.gateway.stripe.input.StripeOrder;
import com.nortetix.commerce.input.Address;
import com.nortetix.commerce.input.AddressPaymentProfile;
import com.nortetix.commerce.input.BankAccount;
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
import com.nortetix.commerce.input.PreviousTransactionIdentifier;
import com.nortetix.commerce.input.ShippingProfile;
import com.nortetix.core.FeedbackException;
import com.nortetix.shared.StringUtils;
import com.stripe.Stripe;
import com.stripe.exception.InvalidRequestException;
import com.stripe.exception.StripeException;
import com.stripe.model.Account;
import com.stripe.model.AccountCollection;
import com.stripe.model.AccountLink;
import com.stripe.model.Card;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.LoginLink;
import com.stripe.model.PaymentIntent;
import com.stripe.model.PaymentMethod;
import com.stripe.model.PaymentMethodCollection;
import com.stripe.model.Price;
import com.stripe.model.Product;
import com.stripe.model.Refund;
import com.stripe.model.SetupIntent;
import com.stripe.model.Transfer;
import com.stripe.model.TransferCollection;
import com.stripe.model.checkout.Session;
import com.stripe.param.AccountCreateParams;
import com.stripe.param.AccountLinkCreateParams;
import com.stripe.param.AccountListParams;
import com.stripe.param.AccountRejectParams;
import com.stripe.param.AccountUpdateParams;
import com.stripe.param.PaymentIntentCaptureParams;
import com.stripe.param.PaymentIntentCreateParams;
import com.stripe.param.PaymentMethodAttachParams;
import com.stripe.param.PaymentMethodCreateParams;
import com.stripe.param.PaymentMethodListParams;
import com.stripe.param.PaymentMethodUpdateParams;
import com.stripe.param.PriceCreateParams;
import com.stripe.param.ProductCreateParams;
import com.stripe.param.SetupIntentCreateParams;
import com.stripe.param.TransferCreateParams;
import com.stripe.param.TransferListParams;
import com.stripe.param.TransferUpdateParams;
import com.stripe.param.checkout.SessionCreateParams;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Payment Gateway integration for Stripe
 *
 */
public class StripeGateway extends Gateway {

    /**
     * Worked example: an order of 12.34 times 100 is 1234.00, and the intValue or longValue calls
     * that follow keep 1234. Any fraction beyond two places is truncated, so 12.345 also ends up
     * as 1234.
     */
    public static final BigDecimal MULTIPLIER = new BigDecimal(100); //Multiplier for minor currencies units
    /**
     * Shared logger; in the shown code it is written only when card details cannot be read in
     * authorizeOrPurchase.
     */
    public static final Logger log = Logger.getLogger(StripeGateway.class.getName());
    /**
     * Configured so Java field names serialize as snake_case JSON keys, for example accountId
     * becomes account_id. The list methods below create their own plain Gson to turn ID lists into
     * JSON arrays.
     */
    public static final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * Hold the most recent Stripe object of each kind. Each call that produces one overwrites its
     * field, and reset() clears them all. The payment, partial-authorization and profile response
     * objects read these fields when their getters run, not when the response object is created.
     */
    private Charge lastCharge;
    private Refund lastRefund;
    private Customer lastCustomer;
    private PaymentMethod lastPaymentMethod;
    private Account lastAccount;
    private Transfer lastTransfer;
    private Session lastSession;

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
        // Clears the base gateway state first, then every cached Stripe object. Afterwards
        // getTransactionId and getTransactionResult return null, because both lastCharge and
        // lastRefund are null.
        super.reset();
        lastPaymentMethod = null;
        lastCustomer = null;
        lastCharge = null;
        lastRefund = null;
        lastAccount = null;
        lastTransfer = null;
        lastSession = null;

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public SinglePaymentSupport getSinglePaymentSupport() {
        // Each call returns a new anonymous instance, but all of them write to this gateway's
        // last* fields. Results from any instance are therefore visible through
        // getPaymentResponse() on the same gateway.
        return new SinglePaymentSupport() {
            @Override
            public void authCaptureTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previousTransaction) throws PaymentAuthorizationException {
                // A CreditCard goes through the card-source Charges request in
                // authorizeOrPurchase. Any other method of payment is cast to PaymentToken and
                // confirmed through a PaymentIntent. The previous order identifier is not read on
                // either path.
                if (order.getMethodOfPayment() instanceof CreditCard)
                {
                    // The capture flag travels as the text "true" in the charge parameters, so
                    // authorization and capture happen in one request.
                    String capture = "true";
                    authorizeOrPurchase(auth, order, capture);
                }
                else
                {
                    authorizeOrPurchaseUsingPaymentIntent(auth, order, true, null);
                }
            }

            @Override
            public void authorizeTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previousTransaction) throws PaymentAuthorizationException {
                // Uses the same routing as authCaptureTxn but with capture turned off. The funds
                // are only held, and must later be taken with captureTxn.
                if (order.getMethodOfPayment() instanceof CreditCard)
                {
                    // The text "false" makes the Charges request an authorization only.
                    String capture = "false";
                    authorizeOrPurchase(auth, order, capture);
                }
                else
                {
                    authorizeOrPurchaseUsingPaymentIntent(auth, order, false, null);
                }
            }

            @Override
            public void captureTxn(GatewayAuthentication auth, Order order, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException {
                // Stripe.apiKey is a static field of the library shared by the whole process. For
                // that reason every method here sets it from the supplied credentials right before
                // its own requests.
                Stripe.apiKey = auth.getApiPassword();
                try
                {
                    // The previous transaction must be a PreviousOrderIdentifier holding a charge
                    // ID, otherwise the cast throws ClassCastException. The charge is fetched
                    // first to learn whether it was created through a PaymentIntent.
                    Charge charge = Charge.retrieve(((PreviousOrderIdentifier) previousTransaction).getPreviousTransactionId());
                    Optional<String> paymentIntentOptional = Optional.ofNullable(charge.getPaymentIntent());

                    // A charge that belongs to a PaymentIntent is captured through that intent.
                    // Only a charge without a payment_intent falls through to the direct charge
                    // capture below.
                    if (paymentIntentOptional.isPresent() ) {
                        try {
                            PaymentIntent paymentIntent = PaymentIntent.retrieve(paymentIntentOptional.get());
                            // The amount to capture is the order amount in minor units, or the
                            // charge's full amount when the order carries none. For example, an
                            // order of 40.00 on a 50.00 authorization captures 4000 of 5000.
                            PaymentIntentCaptureParams.Builder captureParamsBuilder =  PaymentIntentCaptureParams.builder()
                                .setAmountToCapture(Optional.ofNullable(order.getAmount())
                                    .map(
                                        s -> s.multiply(MULTIPLIER).longValue())
                                    .orElse(charge.getAmount()
                                )
                            );

                            PaymentIntent capturedPaymentIntent = paymentIntent.capture(captureParamsBuilder.build());
                            // The capture call returns the intent, not the charge. The latest
                            // charge is therefore fetched again, so lastCharge carries the
                            // captured amounts that getApprovedAmount and getRemainingBalance
                            // read.
                            lastCharge = Charge.retrieve(capturedPaymentIntent.getLatestCharge());
                            setLastResponse(lastCharge.toJson());
                        }
                        catch( StripeException e) {
                            // On the intent path a Stripe failure surfaces as an unchecked
                            // RuntimeException, not as PaymentAuthorizationException.
                            throw new RuntimeException(e);
                        }
                    }
                    else {
                        try {
                            // On the direct path the amount is set on the retrieved charge object
                            // before capture, and a null order amount sets it to null. For
                            // example, 25.50 becomes 2550.
                            charge.setAmount(
                                order.getAmount() == null
                                    ? null
                                    : Long.valueOf(order.getAmount().multiply(MULTIPLIER).toBigInteger().intValue())
                            );
                            charge.setId(((PreviousOrderIdentifier) previousTransaction).getPreviousTransactionId());
                            // The order must be a StripeOrder here, because its statement
                            // descriptor is copied onto the charge before capture.
                            charge.setStatementDescriptor(((StripeOrder) order).getStatementDescriptor());
                            lastCharge = charge.capture();
                            setLastResponse(lastCharge.toString());
                        } catch (Exception e) {
                            throw new PaymentAuthorizationException(e);
                        }
                    }
                }
                catch (StripeException e )
                {
                    // Catches a failure of the first Charge.retrieve and rethrows it unchecked, so
                    // callers never see it as PaymentAuthorizationException.
                    throw new RuntimeException( e );
                }

            }

            @Override
            public void voidTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previousTransaction) {
                // Voids always throw UnsupportedOperationException.
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void refundTxn(GatewayAuthentication auth, Order order, PreviousOrderIdentifier previousTransaction) throws PaymentAuthorizationException {
                Stripe.apiKey = auth.getApiPassword();
                // ParamMap drops null values. A null order amount therefore leaves amount out of
                // the refund request entirely instead of sending an empty value.
                Map<String, Object> refundParams = new ParamMap();
                refundParams.put("charge", previousTransaction.getPreviousTransactionId());
                // The refund targets the previous transaction's charge ID. An amount of 10.00 is
                // sent as 1000.
                refundParams.put("amount", order.getAmount() == null ? null : order.getAmount().multiply(MULTIPLIER).intValue());
                try {

                    // lastCharge is cleared before the request, so getTransactionId and
                    // getTransactionResult fall through to lastRefund. If Refund.create fails,
                    // lastCharge stays null and lastRefund keeps its earlier value.
                    lastCharge = null;
                    lastRefund = Refund.create(refundParams);
                    setLastResponse(lastRefund.toJson());
                } catch (Exception e) {
                    throw new PaymentAuthorizationException(e);
                }
            }
        };
    }

    /**
     * Builds a Charges API request from raw card data: amount in minor units, lowercased currency,
     * a card source carrying the billing address, shipping taken from the customer's shipping
     * address, the capture text and the statement descriptor. The order must be a StripeOrder
     * whose method of payment is a CreditCard, and getAmount must be non-null because it is
     * multiplied directly. The created charge becomes lastCharge.
     */
    private void authorizeOrPurchase(GatewayAuthentication auth, Order order, String capture) throws PaymentAuthorizationException {
        Stripe.apiKey = auth.getApiPassword();
        Map<String, Object> chargeParams = new ParamMap();
        // 12.34 becomes 1234; intValue drops any remaining fraction.
        chargeParams.put("amount", order.getAmount().multiply(MULTIPLIER).intValue());
        // A present currency is lowercased, so USD becomes usd. A null currency is omitted by
        // ParamMap.
        chargeParams.put("currency", order.getCurrency() == null ? null : order.getCurrency().toLowerCase());
        chargeParams.put("description", order.getDescription());
        CreditCard sourceCard = (CreditCard) order.getMethodOfPayment();
        Map<String, Object> ccDetails = new ParamMap();

        // isCardPresent comes from the base Gateway. When it is true, only the swipe data is
        // placed in the card map, and number, expiry and CVC are skipped.
        if (isCardPresent()) {
            ccDetails.put("swipe_data", sourceCard.getSwipe());
        } else {
            // Any failure while reading number, expiry or CVC is logged and rethrown as
            // PaymentAuthorizationException before a request is sent. For example, a null
            // expiration date makes Calendar.setTime throw.
            try {
                ccDetails.put("number", sourceCard.getCardNumber());
                Date expDate = sourceCard.getExpirationDate();
                Calendar expiration = Calendar.getInstance();
                expiration.setTime(expDate);
                ccDetails.put("exp_year", expiration.get(Calendar.YEAR));
                // Calendar counts months from zero, so one is added. A March expiry reads 2 and is
                // sent as 3.
                ccDetails.put("exp_month", expiration.get(Calendar.MONTH) + 1);
                ccDetails.put("cvc", sourceCard.getCardVerificationValue());
            } catch (Exception e) {
                log.severe("Invalid payment information, make sure expiration date and cvc are included.");
                throw new PaymentAuthorizationException(e);
            }
        }

        // The object type and the billing fields below are all nested inside the card source map,
        // together with the receipt email.
        ccDetails.put("object", "card");
        Address billingAddress = order.getCustomer().getBillingAddress();
        ccDetails.put("address_city", billingAddress.getCity());
        ccDetails.put("address_country", billingAddress.getCountry());
        ccDetails.put("address_line1", billingAddress.getAddress());
        ccDetails.put("address_line2", billingAddress.getAddress2());
        ccDetails.put("name", GatewayUtils.getFullName(billingAddress.getFirstName(), billingAddress.getLastName()));
        ccDetails.put("address_state", billingAddress.getState());
        ccDetails.put("address_zip", billingAddress.getZip());
        ccDetails.put("receipt_email", billingAddress.getEmail());


        //Shipping Info
        ParamMap shipping = new ParamMap();
        ParamMap destShippingAddress = new ParamMap();
        // The shipping map is attached to the request before it is filled. This works because the
        // same ParamMap object is referenced and is filled in the lines that follow. Carrier and
        // tracking number come from the StripeOrder.
        chargeParams.put("shipping", shipping);
        shipping.put("carrier", ((StripeOrder) order).getCarrier());
        shipping.put("tracking_number", ((StripeOrder) order).getTrackingNumber());

        // Name, phone and address come from the customer's shipping address, which must be
        // non-null. Absent parts are simply not stored.
        Address srcShippingAddress = order.getCustomer().getShippingAddress();
        shipping.put("name", GatewayUtils.getFullName(srcShippingAddress.getFirstName(), srcShippingAddress.getLastName()));
        shipping.put("phone", srcShippingAddress.getPhone());
        destShippingAddress.put("city", srcShippingAddress.getCity());
        destShippingAddress.put("country", srcShippingAddress.getCountry());
        destShippingAddress.put("line1", srcShippingAddress.getAddress());
        destShippingAddress.put("line2", srcShippingAddress.getAddress2());
        destShippingAddress.put("postal_code", srcShippingAddress.getZip());
        destShippingAddress.put("state", srcShippingAddress.getState());
        shipping.put("address", destShippingAddress);

        // The card map becomes the charge source. Because ParamMap never stored null entries,
        // blank address parts never reach the request.
        chargeParams.put("source", ccDetails);
        chargeParams.put("capture", capture);
        chargeParams.put("statement_descriptor", ((StripeOrder) order).getStatementDescriptor());

        try {
            // On success the charge's text is recorded with toString rather than toJson, so the
            // raw response format differs from the PaymentIntent path.
            lastCharge = Charge.create(chargeParams);
            if (lastCharge != null) setLastResponse(lastCharge.toString());
        } catch (InvalidRequestException e) {
            // Invalid-request errors keep the offending parameter name. A message X about
            // parameter cvc becomes "X (cvc)".
            throw new PaymentAuthorizationException(String.format("%s (%s)", e.getMessage(), e.getParam()));
        } catch (Exception e) {
            throw new PaymentAuthorizationException(e);
        }
    }

    /**
     * Creates and confirms a PaymentIntent with typed params. A present method of payment must be
     * a PaymentToken, whose value is sent as a confirmation token. When profiles is given, its
     * customer and payment method IDs are attached as well. capture=false switches the intent to
     * manual capture, so the funds are only authorized. Afterwards the intent's latest charge is
     * loaded into lastCharge, so the response getters work as they do for the Charges path.
     */
    private void authorizeOrPurchaseUsingPaymentIntent(GatewayAuthentication auth, Order order, Boolean capture, @Nullable PreviousPaymentProfileIdentifier profiles ) throws PaymentAuthorizationException {
        Stripe.apiKey = auth.getApiPassword();
        // A null method of payment gives an empty Optional and no token. A method of another type
        // fails the cast with ClassCastException, which the StripeException catch below does not
        // convert.
        Optional<String> paymentTokenOptional = Optional.ofNullable(order.getMethodOfPayment()).map(mop -> ((PaymentToken)mop).getPaymentToken());

        try {

            // Each shipping field is copied only when it is non-null, so absent parts are left
            // unset on the builder. The shipping address object itself must be non-null.
            Address shippingAddress = order.getCustomer().getShippingAddress();
            PaymentIntentCreateParams.Shipping.Builder shippingBuilder = PaymentIntentCreateParams.Shipping.builder();
            Optional.ofNullable(GatewayUtils.getFullName(shippingAddress.getFirstName(), shippingAddress.getLastName())).ifPresent(shippingBuilder::setName);
            Optional.ofNullable(shippingAddress.getPhone()).ifPresent(shippingBuilder::setPhone);
            PaymentIntentCreateParams.Shipping.Address.Builder shippingAddressBuilder = PaymentIntentCreateParams.Shipping.Address.builder();
            Optional.ofNullable(shippingAddress.getAddress()).ifPresent(shippingAddressBuilder::setLine1);
            Optional.ofNullable(shippingAddress.getAddress2()).ifPresent(shippingAddressBuilder::setLine2);
            Optional.ofNullable(shippingAddress.getCity()).ifPresent(shippingAddressBuilder::setCity);
            Optional.ofNullable(shippingAddress.getState()).ifPresent(shippingAddressBuilder::setState);
            Optional.ofNullable(shippingAddress.getZip()).ifPresent(shippingAddressBuilder::setPostalCode);

            PaymentIntentCreateParams.Shipping shipping = shippingBuilder.setAddress(shippingAddressBuilder.build()).build();

            // The amount is in minor units, so 19.99 becomes 1999. A null currency defaults to
            // usd; otherwise the currency is passed as given. confirm=true makes creation also
            // attempt the payment. Automatic payment methods with redirects set to NEVER limit it
            // to methods that complete without a redirect. The off-session flag comes straight
            // from the order.
            PaymentIntentCreateParams.Builder paymentIntentBuiler = PaymentIntentCreateParams.builder()
                .setShipping(shipping)
                .setAmount(order.getAmount().multiply(MULTIPLIER).longValue())
                .setCurrency(order.getCurrency() == null ? "usd" : order.getCurrency())
                .setConfirm(true)
                .setOffSession(order.getOffSession())
                
                .setAutomaticPaymentMethods(
                    PaymentIntentCreateParams.AutomaticPaymentMethods.builder()
                        .setAllowRedirects(PaymentIntentCreateParams.AutomaticPaymentMethods.AllowRedirects.NEVER)
                        .setEnabled(true)
                    .build());


            // The confirmation token is attached only when the order carried one.
            paymentTokenOptional.ifPresent(paymentIntentBuiler::setConfirmationToken);

            // For saved profiles the customer and payment method IDs are placed on the intent.
            // Either one may be null and is then left off.
            if (profiles != null) {
                Optional.ofNullable(profiles.getPreviousCustomerProfileId()).ifPresent(paymentIntentBuiler::setCustomer);
                Optional.ofNullable(profiles.getPreviousPaymentProfileId()).ifPresent(paymentIntentBuiler::setPaymentMethod);
            }

            // The description is optional. The order customer's own ID is applied after the
            // profile IDs, so when both exist the order's value is the customer that gets sent.
            Optional.ofNullable(order.getDescription()).ifPresent(paymentIntentBuiler::setDescription);

            // The order must be a StripeOrder for the receipt email lookup. A null receipt email
            // leaves the intent without one.
            String recieptEmail = ((StripeOrder) order).getRecieptEmail();
            Optional.ofNullable(recieptEmail).ifPresent(paymentIntentBuiler::setReceiptEmail);

            //When a customer ID is given, the payment method is saved for off-session use.
            Optional.ofNullable(order.getCustomer().getCustomerId())
                .map(paymentIntentBuiler::setCustomer)
                .ifPresent(s -> paymentIntentBuiler.setSetupFutureUsage(PaymentIntentCreateParams.SetupFutureUsage.OFF_SESSION) );


            // Manual capture leaves the intent authorized only. captureTxn later reaches it
            // through the charge's payment_intent and captures it there.
            if (!capture) {
                paymentIntentBuiler.setCaptureMethod(PaymentIntentCreateParams.CaptureMethod.MANUAL);
            }
            
            // Only a non-null, non-empty invoice number is recorded, under the metadata key
            // invoiceNumber.
            String invoiceNumber = order.getInvoiceNumber();
            if(invoiceNumber != null && !invoiceNumber.isEmpty() ) {
                paymentIntentBuiler.putMetadata("invoiceNumber",invoiceNumber);
            }

            PaymentIntentCreateParams params = paymentIntentBuiler.build();
            PaymentIntent paymentIntent = PaymentIntent.create(params);
            
            // The latest charge of the intent is fetched, so lastCharge, getTransactionId and the
            // partial-authorization amounts describe that charge rather than the intent.
            lastCharge = Charge.retrieve(paymentIntent.getLatestCharge());
            setLastResponse(lastCharge.toJson());

        }
        catch (StripeException e) {
            // Only Stripe failures are converted here. Runtime errors, such as a null amount or an
            // order that is not a StripeOrder, propagate unchanged.
            throw new PaymentAuthorizationException(e);
        }
    }


    /**
     * Charges a stored customer source through the Charges API. customer is the previous customer
     * profile ID, and source is the previous payment profile ID. Shipping is filled from the
     * billing address rather than the shipping address, and the currency is passed without
     * lowercasing. The profile transaction methods call this for payment profile IDs that do not
     * start with pm.
     */
    private void authorizeOrPurchaseWithProfile(GatewayAuthentication auth, Order order, String capture, PreviousPaymentProfileIdentifier previous) throws PaymentAuthorizationException {
        Stripe.apiKey = auth.getApiPassword();
        Map<String, Object> chargeParams = new ParamMap();
        // The amount is truncated to minor units as in authorizeOrPurchase, so 7.5 becomes 750.
        chargeParams.put("amount", order.getAmount().multiply(MULTIPLIER).intValue());
        chargeParams.put("currency", order.getCurrency());
        chargeParams.put("customer", previous.getPreviousCustomerProfileId());
        chargeParams.put("description", order.getDescription());

        //Shipping Info
        ParamMap shipping = new ParamMap();
        ParamMap destShippingAddress = new ParamMap();
        chargeParams.put("shipping", shipping);
        shipping.put("carrier", ((StripeOrder) order).getCarrier());
        shipping.put("tracking_number", ((StripeOrder) order).getTrackingNumber());

        // The billing address feeds the shipping block here. Name, phone and address parts that
        // are null are skipped by ParamMap.
        Address srcAddress = order.getCustomer().getBillingAddress();
        shipping.put("name", GatewayUtils.getFullName(srcAddress.getFirstName(), srcAddress.getLastName()));
        shipping.put("phone", srcAddress.getPhone());
        destShippingAddress.put("city", srcAddress.getCity());
        destShippingAddress.put("country", srcAddress.getCountry());
        destShippingAddress.put("line1", srcAddress.getAddress());
        destShippingAddress.put("line2", srcAddress.getAddress2());
        destShippingAddress.put("postal_code", srcAddress.getZip());
        destShippingAddress.put("state", srcAddress.getState());
        shipping.put("address", destShippingAddress);

        // The stored payment profile ID is sent as the source, in place of card data.
        chargeParams.put("source", previous.getPreviousPaymentProfileId());
        chargeParams.put("capture", capture);
        chargeParams.put("statement_descriptor", ((StripeOrder) order).getStatementDescriptor());

        try {
            lastCharge = Charge.create(chargeParams);
            setLastResponse(lastCharge.toString());
        } catch (InvalidRequestException e) {
            throw new PaymentAuthorizationException(String.format("%s (%s)", e.getMessage(), e.getParam()));
        } catch (Exception e) {
            // Unlike the other paths, only the message is kept. The original exception's type and
            // stack are not carried into the PaymentAuthorizationException.
            throw new PaymentAuthorizationException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PartialAuthorizationSupport getPartialAuthorizationSupport() {
        // A local class that extends StripeGateway so it can implement
        // PartialAuthorizationSupport. Its getters read the enclosing gateway's lastCharge through
        // StripeGateway.this, never the fields this new instance inherits. Results therefore track
        // whichever gateway created it.
        class StripePartialAuthorizationSupport extends StripeGateway implements PartialAuthorizationSupport {
            @Override
            public String getRemainingBalance() {
                // The remaining balance is the authorized amount minus the captured amount, in
                // major units. An amount of 5000 with 3000 captured gives 2000/100 = 20, returned
                // as "20". It returns null when no charge is recorded.
                return StripeGateway.this.lastCharge == null ? null : String.valueOf(BigDecimal.valueOf(StripeGateway.this.lastCharge.getAmount() - StripeGateway.this.lastCharge.getAmountCaptured()).divide(MULTIPLIER));
            }

            @Override
            public String getRequestedAmount() {
                // The requested amount is the charge amount divided by 100; 1999 gives "19.99".
                return StripeGateway.this.lastCharge == null ? null : String.valueOf(BigDecimal.valueOf(StripeGateway.this.lastCharge.getAmount()).divide(MULTIPLIER));
            }

            @Override
            public String getApprovedAmount() {
                // The approved amount is amount_captured divided by 100. An authorization not yet
                // captured reports 0, which gives "0".
                return StripeGateway.this.lastCharge == null ? null : String.valueOf(BigDecimal.valueOf(StripeGateway.this.lastCharge.getAmountCaptured()).divide(MULTIPLIER));
            }

            /**
             * Split tender and the partial-authorization flag are not offered; these three methods
             * always throw UnsupportedOperationException.
             */
            @Override
            public String getSplitTenderId() {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public boolean isPartialAuthorization() {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void setPartialAuthorization(boolean partialAuthorization) {
                throw new UnsupportedOperationException("This operation is not supported");
            }
        }
        return new StripePartialAuthorizationSupport();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PaymentResponse getPaymentResponse() {
        // An anonymous response that reads lastCharge and lastRefund each time a getter runs. It
        // therefore reflects the latest call, not the state at the moment it was created.
        return new CreditCardResponse() {
            @Override
            public String getAvsResponse() {
                // The AVS result is the card's address_zip_check. It is read only when the charge
                // has a source, and that source must then be a Card. The value passes through
                // StringUtils.emptyStringForNull.
                return (lastCharge == null || lastCharge.getSource() == null) ? null : StringUtils.emptyStringForNull(((Card) lastCharge.getSource()).getAddressZipCheck());
            }

            @Override
            public String getCvvResponse() {
                // The CVV result is the card's cvc_check, read with the same source and null rules
                // as the AVS result.
                return (lastCharge == null || lastCharge.getSource() == null) ? null : StringUtils.emptyStringForNull(((Card) lastCharge.getSource()).getCvcCheck());
            }

            @Override
            public String getTransactionId() {
                // A recorded charge wins over a refund. refundTxn clears lastCharge so that, after
                // a refund, the refund's ID is reported.
                if (lastCharge != null) return StringUtils.emptyStringForNull(lastCharge.getId());
                if (lastRefund != null) return StringUtils.emptyStringForNull(lastRefund.getId());
                return null;
            }

            @Override
            public String getTransactionResult() {
                // Reports the status of the charge, or else of the refund, or null when neither
                // exists.
                if (lastCharge != null) return StringUtils.emptyStringForNull(lastCharge.getStatus());
                if (lastRefund != null) return StringUtils.emptyStringForNull(lastRefund.getStatus());
                return null;
            }

            @Override
            public String getRawResponse() {
                // Returns whatever the last call passed to setLastResponse. That is JSON from
                // toJson in some paths, the library's toString text in others, and only a bare ID
                // after retrievePaymentFromProfile and deletePayment.
                return StripeGateway.this.getLastResponse();
            }

            @Override
            public String getAuthorizationCode() {
                // No authorization code is mapped from Stripe objects, so this always returns
                // null.
                return null;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProfileSupport getProfileSupport() {
        // Maps CustomerProfile onto Stripe customers, and PaymentProfile onto payment methods
        // attached to those customers. Successful create, update and add calls store their result
        // in lastCustomer or lastPaymentMethod, which getProfileResponse reads.
        return new ProfileSupport() {
            @Override
            public void createProfile(GatewayAuthentication auth, CustomerProfile profile) throws PaymentAuthorizationException {
                Stripe.apiKey = auth.getApiPassword();
                ParamMap customerParams = new ParamMap();

                try {
                    // setProfile fills the params from the profile's billing address before the
                    // create request.
                    setProfile(profile, customerParams);
                    lastCustomer = Customer.create(customerParams);
                    setLastResponse(lastCustomer.toString());
                } catch (InvalidRequestException e) {
                    throw new PaymentAuthorizationException(String.format("%s (%s)", e.getMessage(), e.getParam()));
                } catch (Exception e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public void updateProfile(GatewayAuthentication auth, CustomerProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                Stripe.apiKey = auth.getApiPassword();
                ParamMap customerParams = new ParamMap();

                try {
                    setProfile(profile, customerParams);
                    // The customer is fetched first and then updated with the full set of profile
                    // fields. Null fields are left out by ParamMap, so their stored values stay as
                    // they were.
                    Customer customer = Customer.retrieve(previous.getPreviousCustomerProfileId());
                    lastCustomer = customer.update(customerParams);
                    setLastResponse(lastCustomer.toString());
                } catch (Exception e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public CustomerProfile retrieveProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                Stripe.apiKey = auth.getApiPassword();
                try {
                    // A retrieve only records the response text. lastCustomer is not changed.
                    Customer srcCustomer = Customer.retrieve(previous.getPreviousCustomerProfileId());
                    setLastResponse(srcCustomer.toString());
                    com.nortetix.commerce.input.Customer destCustomer = new com.nortetix.commerce.input.Customer();
                    // Stripe shipping details are read back into the billing address, mirroring
                    // setProfile, which writes the billing address out as shipping. The full name
                    // goes into the first name only. A customer without shipping details makes
                    // getShipping() return null, and the failure is wrapped in
                    // PaymentAuthorizationException.
                    CustomerProfile customerProfile = new CustomerProfile(destCustomer);
                    customerProfile.setProfileDescription(srcCustomer.getDescription());
                    Address destAddress = customerProfile.getCustomer().getBillingAddress();

                    destAddress.setEmail(srcCustomer.getEmail());
                    destAddress.setFirstName(srcCustomer.getShipping().getName());
                    destAddress.setAddress(srcCustomer.getShipping().getAddress().getLine1());
                    destAddress.setAddress2(srcCustomer.getShipping().getAddress().getLine2());
                    destAddress.setCity(srcCustomer.getShipping().getAddress().getCity());
                    destAddress.setState(srcCustomer.getShipping().getAddress().getState());
                    destAddress.setZip(srcCustomer.getShipping().getAddress().getPostalCode());
                    destAddress.setCountry(srcCustomer.getShipping().getAddress().getCountry());
                    destAddress.setPhone(srcCustomer.getShipping().getPhone());

                    return customerProfile;

                } catch (Exception e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public void deleteProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                try {
                    Stripe.apiKey = auth.getApiPassword();
                    // The customer object is fetched before it can be deleted. The deleted
                    // object's text is recorded, while lastCustomer keeps whatever it held before.
                    Customer customer = Customer.retrieve(previous.getPreviousCustomerProfileId());
                    Customer delete = customer.delete();
                    setLastResponse(delete.toString());
                } catch (Exception e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public void addPaymentToProfile(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                try {

                    Stripe.apiKey = auth.getApiPassword();
                    // The profile must be an AddressPaymentProfile. Its billing address becomes
                    // the billing details of the new payment method in the card and bank branches.
                    com.nortetix.commerce.input.MethodOfPayment methodOfPayment = profile.getMethodOfPayment();
                    com.nortetix.commerce.input.Address billingAddress = ((AddressPaymentProfile) profile).getBillingAddress();

                    // The name is the first and last name joined by one space. Java string
                    // concatenation writes a null part as the text "null".
                    PaymentMethodCreateParams.BillingDetails billingDetails = PaymentMethodCreateParams.BillingDetails.builder()
                        .setName(billingAddress.getFirstName() + ' ' + billingAddress.getLastName())
                        .setEmail(billingAddress.getEmail())
                        .setAddress(
                            PaymentMethodCreateParams.BillingDetails.Address.builder()
                                .setLine1(billingAddress.getAddress())
                                .setLine2(billingAddress.getAddress2())
                                .setCity(billingAddress.getCity())
                                .setState(billingAddress.getState())
                                .setPostalCode(billingAddress.getZip())
                                .setCountry(billingAddress.getCountry())
                                .build()
                        ).build();

                    // Card details create a card PaymentMethod, which is then attached to the
                    // previous customer, and the attached result becomes lastPaymentMethod. A
                    // MethodOfPayment that matches none of the three branches sends no request and
                    // leaves lastPaymentMethod unchanged.
                    if (methodOfPayment instanceof CreditCard ) {
                        CreditCard creditCard = (CreditCard)methodOfPayment;

                        // The expiry month is Calendar's zero-based month plus one, so December
                        // reads 11 and is sent as 12.
                        Date expDate = creditCard.getExpirationDate();
                        Calendar expiration = Calendar.getInstance();
                        expiration.setTime(expDate);

                        PaymentMethodCreateParams params = PaymentMethodCreateParams.builder()
                            .setType(PaymentMethodCreateParams.Type.CARD)
                            .setCard(
                                PaymentMethodCreateParams.CardDetails.builder()
                                    .setNumber(creditCard.getCardNumber())
                                    .setExpMonth((long) expiration.get(Calendar.MONTH) + 1)
                                    .setExpYear((long) expiration.get(Calendar.YEAR))
                                    .setCvc(creditCard.getCardVerificationValue())
                                    .build()
                            ).setBillingDetails(billingDetails)
                        .build();

                        PaymentMethod paymentMethod = PaymentMethod.create(params);

                        PaymentMethod attachedPaymentMethod = paymentMethod.attach(PaymentMethodAttachParams.builder().setCustomer(previous.getPreviousCustomerProfileId()).build());
                        lastPaymentMethod = attachedPaymentMethod;
                        setLastResponse(attachedPaymentMethod.toString());
                    }
                    else if (methodOfPayment instanceof BankAccount ) {
                        BankAccount bankAccount = (BankAccount) methodOfPayment;

                        // The account type text must equal an enum constant name exactly, such as
                        // CHECKING or SAVINGS. It is not uppercased, so "checking" throws
                        // IllegalArgumentException, which ends up wrapped in
                        // PaymentAuthorizationException.
                        PaymentMethodCreateParams.UsBankAccount usBankAccount = PaymentMethodCreateParams.UsBankAccount.builder()
                                .setRoutingNumber(bankAccount.getAbaRoutingNumber())
                                .setAccountNumber(bankAccount.getAccountNumber())
                                .setAccountType(PaymentMethodCreateParams.UsBankAccount.AccountType.valueOf(bankAccount.getAccountType()))
                                .build();

                        PaymentMethodCreateParams params = PaymentMethodCreateParams.builder()
                                .setType(PaymentMethodCreateParams.Type.US_BANK_ACCOUNT)
                                .setUsBankAccount(usBankAccount)
                                .setBillingDetails(billingDetails)
                                .build();

                        PaymentMethod paymentMethod = PaymentMethod.create(params);

                        PaymentMethod attachedPaymentMethod = paymentMethod.attach(PaymentMethodAttachParams.builder().setCustomer(previous.getPreviousCustomerProfileId()).build());

                        lastPaymentMethod = attachedPaymentMethod;
                        setLastResponse(attachedPaymentMethod.toString());
                    }
                    else if (methodOfPayment instanceof PaymentToken ) {
                        PaymentToken paymentToken = (PaymentToken) methodOfPayment;

                        // A token is confirmed through a SetupIntent for the previous customer,
                        // with redirects disabled, instead of creating a PaymentMethod directly.
                        // The payment method the SetupIntent produced is then fetched into
                        // lastPaymentMethod.
                        SetupIntentCreateParams setupIntentCreateParams = SetupIntentCreateParams.builder()
                                .setConfirmationToken(paymentToken.getPaymentToken())
                                .setAutomaticPaymentMethods(SetupIntentCreateParams.AutomaticPaymentMethods.builder()
                                        .setEnabled(true)
                                        .setAllowRedirects(SetupIntentCreateParams.AutomaticPaymentMethods.AllowRedirects.NEVER)
                                        .build())
                                .setCustomer(previous.getPreviousCustomerProfileId())
                                .setConfirm(true)
                                .build();
                        SetupIntent setupIntent = SetupIntent.create(setupIntentCreateParams);
                        lastPaymentMethod = PaymentMethod.retrieve(setupIntent.getPaymentMethod());
                        setLastResponse(lastPaymentMethod.toJson());
                    }

                } catch (InvalidRequestException e) {
                    // Invalid-request errors keep the parameter name in the form "message
                    // (param)". Any other failure is wrapped whole.
                    throw new PaymentAuthorizationException(String.format("%s (%s)", e.getMessage(), e.getParam()));
                } catch (Exception e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public void updatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                try{
                    Stripe.apiKey = auth.getApiPassword();
                    // The previous identifier must be a PreviousPaymentProfileIdentifier, because
                    // the payment method ID to update is read from it.
                    MethodOfPayment methodOfPayment = profile.getMethodOfPayment();
                    com.nortetix.commerce.input.Address billingAddress = ((AddressPaymentProfile) profile).getBillingAddress();

                    if (methodOfPayment instanceof CreditCard) {
                        CreditCard creditCard = (CreditCard) methodOfPayment;
                        PaymentMethod paymentMethod = PaymentMethod.retrieve(((PreviousPaymentProfileIdentifier) previous).getPreviousPaymentProfileId());
                        PaymentMethodUpdateParams.BillingDetails billingDetails = PaymentMethodUpdateParams.BillingDetails.builder()
                                .setName(billingAddress.getFirstName() + ' ' + billingAddress.getLastName())
                                .setEmail(billingAddress.getEmail())
                                .setAddress(
                                        PaymentMethodUpdateParams.BillingDetails.Address.builder()
                                                .setLine1(billingAddress.getAddress())
                                                .setLine2(billingAddress.getAddress2())
                                                .setCity(billingAddress.getCity())
                                                .setState(billingAddress.getState())
                                                .setPostalCode(billingAddress.getZip())
                                                .setCountry(billingAddress.getCountry())
                                                .build()
                                ).build();

                        Date expDate = creditCard.getExpirationDate();
                        Calendar expiration = Calendar.getInstance();
                        expiration.setTime(expDate);

                        // Only expiry and billing details are sent for an existing card; number
                        // and CVC are not part of the update.
                        PaymentMethodUpdateParams params = PaymentMethodUpdateParams.builder()
                                .setCard(PaymentMethodUpdateParams.Card.builder()
                                        .setExpMonth((long)expiration.get(Calendar.MONTH) + 1)
                                        .setExpYear((long)expiration.get(Calendar.YEAR))
                                        .build())
                                .setBillingDetails(billingDetails)
                                .build();

                        PaymentMethod updatedPaymentMethod = paymentMethod.update(params);
                        lastPaymentMethod = updatedPaymentMethod;
                        setLastResponse(updatedPaymentMethod.toString());

                    }
                    else if (methodOfPayment instanceof BankAccount) {
                        BankAccount bankAccount = (BankAccount) methodOfPayment;
                        PaymentMethod paymentMethod = PaymentMethod.retrieve(((PreviousPaymentProfileIdentifier) previous).getPreviousPaymentProfileId());
                        PaymentMethodUpdateParams.BillingDetails billingDetails = PaymentMethodUpdateParams.BillingDetails.builder()
                                .setName(billingAddress.getFirstName() + ' ' + billingAddress.getLastName())
                                .setEmail(billingAddress.getEmail())
                                .setAddress(
                                        PaymentMethodUpdateParams.BillingDetails.Address.builder()
                                                .setLine1(billingAddress.getAddress())
                                                .setLine2(billingAddress.getAddress2())
                                                .setCity(billingAddress.getCity())
                                                .setState(billingAddress.getState())
                                                .setPostalCode(billingAddress.getZip())
                                                .setCountry(billingAddress.getCountry())
                                                .build()
                                ).build();
                        // Only the account type and billing details change for a bank method. The
                        // type follows the same exact-constant-name rule as in
                        // addPaymentToProfile.
                        PaymentMethodUpdateParams.UsBankAccount usBankAccount = PaymentMethodUpdateParams.UsBankAccount.builder()
                                .setAccountType(PaymentMethodUpdateParams.UsBankAccount.AccountType.valueOf(bankAccount.getAccountType()))
                                .build();
                        PaymentMethodUpdateParams params = PaymentMethodUpdateParams.builder()
                                .setUsBankAccount(usBankAccount)
                                .setBillingDetails(billingDetails)
                                .build();

                        PaymentMethod updatedPaymentMethod = paymentMethod.update(params);

                        lastPaymentMethod = updatedPaymentMethod;
                        setLastResponse(updatedPaymentMethod.toString());

                    }
                    else if ( methodOfPayment instanceof PaymentToken) {
                        // A token cannot update an existing payment method. The FeedbackException
                        // is caught below and rethrown wrapped in PaymentAuthorizationException.
                        throw new FeedbackException("A payment profile can't be updated with a confirmation token.  A new payment method should be created and the old one deleted." );
                    }

                } catch (Exception e){

                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public PaymentProfile retrievePaymentFromProfile (GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                try {
                    Stripe.apiKey = auth.getApiPassword();

                    // Builds an AddressPaymentProfile from a stored payment method. The card
                    // branch fills a CreditCard and the billing address; the bank branch fills a
                    // StripeBankAccount.
                    AddressPaymentProfile paymentProfile = new AddressPaymentProfile();
                    Address billingAddress = paymentProfile.getBillingAddress();
                    String previousPaymentProfileId =((PreviousPaymentProfileIdentifier) previous).getPreviousPaymentProfileId();
                    PaymentMethod paymentMethod = PaymentMethod.retrieve(((PreviousPaymentProfileIdentifier) previous).getPreviousPaymentProfileId());

                    // Only the payment method ID is recorded as the raw response, not the full
                    // object.
                    setLastResponse(paymentMethod.getId());
                    lastPaymentMethod = paymentMethod;

                    // An ID prefix of ca, or the type card, selects the card branch. An ID prefix
                    // of ba, or a type containing bank such as us_bank_account, selects the bank
                    // branch.
                    if (previousPaymentProfileId.startsWith("ca") || paymentMethod.getType().equalsIgnoreCase("card")) {
                        PaymentMethod.Card paymentMethodCard = paymentMethod.getCard();
                        // The card is built from the last four digits and an expiry parsed from
                        // month/year text. Month 7 and year Y give "7/Y", which the MM/yyyy
                        // pattern parses to the first day of that month.
                        CreditCard destCard = new CreditCard(paymentMethodCard.getLast4(), new SimpleDateFormat("MM/yyyy").parse(paymentMethodCard.getExpMonth() + "/" + paymentMethodCard.getExpYear()));

                        destCard.setCardType(paymentMethodCard.getBrand());

                        PaymentMethod.BillingDetails billingDetails = paymentMethod.getBillingDetails();
                        // The billing name goes into the first name only; billing email and phone
                        // are not read back.
                        billingAddress.setFirstName(billingDetails.getName());
                        billingAddress.setAddress(billingDetails.getAddress().getLine1());
                        billingAddress.setAddress2(billingDetails.getAddress().getLine2());
                        billingAddress.setCity(billingDetails.getAddress().getCity());
                        billingAddress.setState(billingDetails.getAddress().getState());
                        billingAddress.setZip(billingDetails.getAddress().getPostalCode());
                        billingAddress.setCountry(billingDetails.getAddress().getCountry());
                        paymentProfile.setMethodOfPayment(destCard);


                    }
                    else if (previousPaymentProfileId.startsWith("ba")  || paymentMethod.getType().equalsIgnoreCase("bank") || paymentMethod.getType().contains("bank")) {
                        PaymentMethod.UsBankAccount paymentMethodBank = paymentMethod.getUsBankAccount();
                        StripeBankAccount destBankAccount = new StripeBankAccount();
                        // Only the last 4 digits of the account number are available
                        destBankAccount.setAccountNumber(paymentMethodBank.getLast4());
                        destBankAccount.setAbaRoutingNumber(paymentMethodBank.getRoutingNumber());
                        // The account holder type from Stripe is placed in the account type field.
                        destBankAccount.setAccountType(paymentMethodBank.getAccountHolderType());
                        destBankAccount.setBankName(paymentMethodBank.getBankName());
                        paymentProfile.setMethodOfPayment(destBankAccount);
                    }
                    else {
                        // The outer catch wraps this exception once more, so callers see it as the
                        // cause of a second PaymentAuthorizationException.
                        throw new PaymentAuthorizationException("Unrecognized payment profile ID format");
                    }

                    return paymentProfile;
                }
                catch (Exception e)
                {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public void deletePayment(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException {
                try {
                    Stripe.apiKey = auth.getApiPassword();

                    // detach removes the method from its customer. The raw response is only the
                    // detached method's ID, and lastPaymentMethod is not changed.
                    PaymentMethod paymentMethod = PaymentMethod.retrieve(((PreviousPaymentProfileIdentifier)previous).getPreviousPaymentProfileId());
                    setLastResponse(paymentMethod.detach().getId());

                } catch (Exception e) {
                    throw new PaymentAuthorizationException(e);
                }
            }

            @Override
            public void addShippingToProfile(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous) {
                // Shipping profiles and payment validation are not offered; these five methods
                // always throw UnsupportedOperationException.
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void validatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previousProfile) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public ShippingProfile retrieveShippingFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void updateShipping(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void deleteShipping(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) {
                throw new UnsupportedOperationException("This operation is not supported");
            }

            @Override
            public void authCaptureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException {
                // The previous customer identifier must also be a
                // PreviousPaymentProfileIdentifier. An ID starting with pm goes through a
                // confirmed PaymentIntent. Any other ID is charged through the Charges API, with
                // the customer and source IDs.
                String paymentMethodID = ((PreviousPaymentProfileIdentifier) previousProfile).getPreviousPaymentProfileId();

                if (paymentMethodID.startsWith("pm") ) {
                    Stripe.apiKey = auth.getApiPassword();
                    authorizeOrPurchaseUsingPaymentIntent(auth, order, true, (PreviousPaymentProfileIdentifier)previousProfile);
                }
                else {
                    String capture = "true";
                    authorizeOrPurchaseWithProfile(auth, order, capture, (PreviousPaymentProfileIdentifier)previousProfile);
                }
            }

            @Override
            public void authorizeProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException {
                // Uses the same routing as authCaptureProfileTxn with capture off: manual capture
                // on the PaymentIntent path, and the text "false" on the Charges path.
                String paymentMethodID = ((PreviousPaymentProfileIdentifier) previousProfile).getPreviousPaymentProfileId();

                if (paymentMethodID.startsWith("pm") ) {
                    Stripe.apiKey = auth.getApiPassword();
                    authorizeOrPurchaseUsingPaymentIntent(auth, order, false, (PreviousPaymentProfileIdentifier)previousProfile);
                }
                else {
                    String capture = "false";
                    authorizeOrPurchaseWithProfile(auth, order, capture , (PreviousPaymentProfileIdentifier)previousProfile);
                }
            }

            @Override
            public void captureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) {
                // Profile capture, void and refund are not offered; these three methods always
                // throw UnsupportedOperationException.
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


    /**
     * Create a stripe account.  The account type can be given in additional parameters
     *
     * @param auth auth for gateway call
     * @param additionalParameters Additional data to include in the account setup or payout settings.
     * 
     * <pre>For example:
     * Map<String, String> updatedParameters = new HashMap<>();
     * updatedParameters.put("businessType", "INDIVIDUAL");
     * updatedParameters.put("accountType", "standard");
     * updatedParameters.put("individualEmail", "email@example.com");
     * </pre> 
     * 
     * @return accountID ID of the stripe account
     * @throws PaymentIOException If the Stripe request fails
     * @throws RuntimeException If one of the additional parameter's values is not a valid enum value and the parameter in question does not have a freeform text value
     */
    public String createAccount(GatewayAuthentication auth, Map<String,String> additionalParameters) throws PaymentIOException{
        // Each recognized key is removed from additionalParameters as it is read, so the map must
        // be mutable, and keys left over at the end are ignored. A key that is absent leaves the
        // matching builder field unset.
        Stripe.apiKey = auth.getApiPassword();

        AccountCreateParams.Builder accountCreateParamsBuilder = AccountCreateParams.builder();

        Optional.ofNullable(additionalParameters.remove("accountEmail"))
            .ifPresent(accountCreateParamsBuilder::setEmail);

            
        // Enum values are uppercased and then resolved by constant name, so "individual" becomes
        // INDIVIDUAL. An unknown value throws the RuntimeException built by
        // getEnumValueOrThrowCustomRuntimeException.
        Optional.ofNullable(additionalParameters.remove("businessType"))
            .map(String::toUpperCase)
            .map( s -> getEnumValueOrThrowCustomRuntimeException("businessType", s, AccountCreateParams.BusinessType.class))
            .ifPresent(accountCreateParamsBuilder::setBusinessType) ;


        // The build() inside the lambda discards its result. Only setType's effect on the builder
        // matters, and the real build happens near the end of the method.
        Optional.ofNullable(additionalParameters.remove("accountType"))
            .map(String::toUpperCase)
            .ifPresent(s -> accountCreateParamsBuilder
                .setType(getEnumValueOrThrowCustomRuntimeException("accountType", s, AccountCreateParams.Type.class))
                .build()
            );

        AccountCreateParams.Capabilities.Builder accountCapabilitiesbuilder = AccountCreateParams.Capabilities.builder();

        // A capability is requested only for a case-insensitive "true". Any other value is removed
        // from the map and ignored.
        Optional.ofNullable(additionalParameters.remove("transfers"))
        .filter( (value) -> "true".equalsIgnoreCase(value) )
            .ifPresent(s -> accountCapabilitiesbuilder.setTransfers(
                AccountCreateParams.Capabilities.Transfers.builder()
                    .setRequested(true)
                    .build()
            ));

        Optional.ofNullable(additionalParameters.remove("taxReportingUs1099K"))
            .filter( (value) -> "true".equalsIgnoreCase(value) )
            .ifPresent(s -> accountCapabilitiesbuilder.setTaxReportingUs1099K(
                AccountCreateParams.Capabilities.TaxReportingUs1099K.builder()
                    .setRequested(true)
                    .build()
            ));

        Optional.ofNullable(additionalParameters.remove("taxReportingUs1099Misc"))
        .filter( (value) -> "true".equalsIgnoreCase(value) )
            .ifPresent(s -> accountCapabilitiesbuilder.setTaxReportingUs1099Misc(
                AccountCreateParams.Capabilities.TaxReportingUs1099Misc.builder()
                    .setRequested(true)
                    .build()
            ));

        accountCreateParamsBuilder.setCapabilities(accountCapabilitiesbuilder.build());

        //Individual Info
        AccountCreateParams.Individual.Builder individualBuilder = AccountCreateParams.Individual.builder();
        // Address parts are collected on a separate builder and attached to the individual once
        // all of them are set.
        AccountCreateParams.Individual.Address.Builder individualAddressBuilder = AccountCreateParams.Individual.Address.builder();       
        
        Optional.ofNullable(additionalParameters.remove("individualAddressLine1"))
            .ifPresent(individualAddressBuilder::setLine1);
        
          Optional.ofNullable(additionalParameters.remove("individualAddressLine2"))
            .ifPresent(individualAddressBuilder::setLine2);
        
        Optional.ofNullable(additionalParameters.remove("individualAddressCity"))
            .ifPresent(individualAddressBuilder::setCity);
        
        Optional.ofNullable(additionalParameters.remove("individualAddressState"))
            .ifPresent(individualAddressBuilder::setState);
        
        Optional.ofNullable(additionalParameters.remove("individualAddressCountry"))
            .ifPresent(individualAddressBuilder::setCountry);
        
        Optional.ofNullable(additionalParameters.remove("individualAddressPostal"))
            .ifPresent(individualAddressBuilder::setPostalCode);
        
        // The individual address object is attached even when no address keys were supplied; the
        // company address below works the same way.
        individualBuilder.setAddress(individualAddressBuilder.build());

        
        Optional.ofNullable(additionalParameters.remove("individualEmail"))
            .ifPresent(individualBuilder::setEmail);
        
        Optional.ofNullable(additionalParameters.remove("individualFirstName"))
            .ifPresent(individualBuilder::setFirstName);
        
        Optional.ofNullable(additionalParameters.remove("individualLastName"))
            .ifPresent(individualBuilder::setLastName);
        
        Optional.ofNullable(additionalParameters.remove("individualIDNumber"))
            .ifPresent(individualBuilder::setIdNumber);               
        
        Optional.ofNullable(additionalParameters.remove("individualGender"))
            .ifPresent(individualBuilder::setGender);

        Optional.ofNullable(additionalParameters.remove("individualPhone"))
            .ifPresent(individualBuilder::setPhone);

        Optional.ofNullable(additionalParameters.remove("individualSSNLast4"))
            .ifPresent(individualBuilder::setSsnLast4);
        
        accountCreateParamsBuilder.setIndividual(individualBuilder.build());

        //Company Info
        AccountCreateParams.Company.Builder companyBuilder =AccountCreateParams.Company.builder();
        // Company address keys follow the same pattern as the individual address, with values
        // passed as given.
        AccountCreateParams.Company.Address.Builder companyAddressBuilder = new AccountCreateParams.Company.Address.Builder();
        
        Optional.ofNullable(additionalParameters.remove("companyAddressLine1"))
            .ifPresent(companyAddressBuilder::setLine1);

        Optional.ofNullable(additionalParameters.remove("companyAddressLine2"))
            .ifPresent(companyAddressBuilder::setLine2);

        Optional.ofNullable(additionalParameters.remove("companyAddressCity"))
            .ifPresent(companyAddressBuilder::setCity);

        Optional.ofNullable(additionalParameters.remove("companyAddressState"))
            .ifPresent(companyAddressBuilder::setState);

        Optional.ofNullable(additionalParameters.remove("companyAddressState"))
            .ifPresent(companyAddressBuilder::setState);

        Optional.ofNullable(additionalParameters.remove("companyAddressCountry"))
            .ifPresent(companyAddressBuilder::setCountry);

        Optional.ofNullable(additionalParameters.remove("companyAddressPostal"))
            .ifPresent(companyAddressBuilder::setPostalCode);                                

        AccountCreateParams.Company.Address companyAddress = companyAddressBuilder.build();

        AccountCreateParams.Company company = companyBuilder.setAddress(companyAddress).build();
        accountCreateParamsBuilder.setCompany(company);



        //Controller Info
        AccountCreateParams.Controller.Builder controllerBuilder = AccountCreateParams.Controller.builder();

        // Controller settings use the same uppercase-then-enum rule. For example,
        // controllerFeesPayment "application" becomes Payer.APPLICATION.
        Optional.ofNullable(additionalParameters.remove("controllerFeesPayment"))
            .map(String::toUpperCase)
            .map(s -> 
                AccountCreateParams.Controller.Fees.builder()
                    .setPayer(getEnumValueOrThrowCustomRuntimeException("controllerFeesPayment", s, com.stripe.param.AccountCreateParams.Controller.Fees.Payer.class))
                    .build()
            )
            .ifPresent(controllerBuilder::setFees);
            
        Optional.ofNullable(additionalParameters.remove("controllerLosesPayment"))
            .map(String::toUpperCase)
            .map(s ->
                AccountCreateParams.Controller.Losses.builder()
                    .setPayments(getEnumValueOrThrowCustomRuntimeException("controllerLosesPayment", s,  com.stripe.param.AccountCreateParams.Controller.Losses.Payments.class))
                    .build()
            )
            .ifPresent(controllerBuilder::setLosses);

        // A dashboard type such as "express" becomes StripeDashboard.Type.EXPRESS.
        Optional.ofNullable(additionalParameters.remove("controllerDashboardType"))
            .map(String::toUpperCase)
            .map(s -> 
                AccountCreateParams.Controller.StripeDashboard.builder()
                    .setType(getEnumValueOrThrowCustomRuntimeException("controllerDashboardType", s, AccountCreateParams.Controller.StripeDashboard.Type.class))
                    .build()
            )
            .ifPresent(controllerBuilder::setStripeDashboard);

        Optional.ofNullable(additionalParameters.remove("controllerRequirementCollection"))
            .map(String::toUpperCase)
            .map(s -> getEnumValueOrThrowCustomRuntimeException("controllerRequirementCollection", s, AccountCreateParams.Controller.RequirementCollection.class))
            .ifPresent(controllerBuilder::setRequirementCollection);



        // The controller and the settings below are attached even when none of their keys were
        // present.
        AccountCreateParams.Controller controller = controllerBuilder.build();
        accountCreateParamsBuilder.setController(controller);




        //Account settings
        AccountCreateParams.Settings.Builder settingsBuilder = AccountCreateParams.Settings.builder();
        AccountCreateParams.Settings.Payouts.Builder payoutsBuilder = AccountCreateParams.Settings.Payouts.builder();
        AccountCreateParams.Settings.Payouts.Schedule.Builder payoutScheduleBuilder = AccountCreateParams.Settings.Payouts.Schedule.builder();

        // Numeric payout values must parse as long, so "7" gives seven days. "seven" throws
        // NumberFormatException, which is not caught here.
        Optional.ofNullable(additionalParameters.remove("payoutDelayDays"))
            .map(Long::parseLong)
            .ifPresent(payoutScheduleBuilder::setDelayDays);

        // payoutInterval "weekly" becomes Interval.WEEKLY, and weeklyAnchor "friday" becomes
        // WeeklyAnchor.FRIDAY, by the same rule.
        Optional.ofNullable(additionalParameters.remove("payoutInterval"))
            .map(String::toUpperCase)
            .map( s -> getEnumValueOrThrowCustomRuntimeException("payoutInterval", s, com.stripe.param.AccountCreateParams.Settings.Payouts.Schedule.Interval.class))
            .ifPresent(payoutScheduleBuilder::setInterval);

        Optional.ofNullable(additionalParameters.remove("weeklyAnchor"))
            .map(String::toUpperCase)
            .map(s -> getEnumValueOrThrowCustomRuntimeException("weeklyAnchor", s, AccountCreateParams.Settings.Payouts.Schedule.WeeklyAnchor.class))
            .ifPresent(payoutScheduleBuilder::setWeeklyAnchor);

        Optional.ofNullable(additionalParameters.remove("monthlyAnchor"))
            .map(Long::parseLong)
            .ifPresent(payoutScheduleBuilder::setMonthlyAnchor);

        payoutsBuilder.setSchedule(payoutScheduleBuilder.build());
        
        Optional.ofNullable(additionalParameters.remove("payoutStatementDescriptor"))
            .ifPresent(payoutsBuilder::setStatementDescriptor);

        // Any value other than a case-insensitive "true" sets debitNegativeBalances to false,
        // unlike the capability keys, which are skipped when the value is not true.
        Optional.ofNullable(additionalParameters.remove("debitNegativeBalances"))
            .map((value) -> "true".equalsIgnoreCase(value))
            .ifPresent(payoutsBuilder::setDebitNegativeBalances);

        settingsBuilder.setPayouts(payoutsBuilder.build());
        accountCreateParamsBuilder.setSettings(settingsBuilder.build());

        AccountCreateParams accountCreateParams = accountCreateParamsBuilder.build();

        Account account = null;
        try{
            // A Stripe failure becomes PaymentIOException with code 20, wrapping an IOException.
            // On success the account JSON is recorded and the ID returned, while lastAccount is
            // left unchanged.
            account = Account.create(accountCreateParams);
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
        setLastResponse(account.toJson());
        return account.getId();
    }

    /**
     * Updates a stripe account's parameters.
     * @param auth auth for gateway call
     * @param accountID ID for the stripe account
     * @param additionalParameters additional parameters for the account to update.
     * <pre>
     * For example:
     *      Map<String, String> updatedParameters = new HashMap<>();
     *      updatedParameters.put("businessType", "INDIVIDUAL");
     *      updatedParameters.put("individualEmail", "email@example.com");
     *  </pre>
     * @return accountID stripe account ID
     * @throws PaymentIOException If the Stripe request fails
     * @throws RuntimeException If one of the additional parameter's values is not a valid enum value and the parameter in question does not have a freeform text value
     */
    public String updateAccount(GatewayAuthentication auth, String accountID, Map<String, String> additionalParameters) throws PaymentIOException{
        // Uses the same key names and conversions as createAccount, except accountType and the
        // controller keys, which are not read here. No API key is set at this point;
        // retrieveAccount sets it before the update request.
        AccountUpdateParams.Builder accountUpdateParamsBuilder = AccountUpdateParams.builder();

        Optional.ofNullable(additionalParameters.remove("accountEmail"))
            .ifPresent(accountUpdateParamsBuilder::setEmail);

            
        Optional.ofNullable(additionalParameters.remove("businessType"))
        .map(String::toUpperCase)
        .map(s -> getEnumValueOrThrowCustomRuntimeException("businessType", s, AccountUpdateParams.BusinessType.class))
        .ifPresent(accountUpdateParamsBuilder::setBusinessType) ;


        AccountUpdateParams.Capabilities.Builder accountCapabilitiesbuilder = AccountUpdateParams.Capabilities.builder();

        Optional.ofNullable(additionalParameters.remove("transfers"))
            .filter( (value) -> "true".equalsIgnoreCase(value) )
            .ifPresent(s -> accountCapabilitiesbuilder.setTransfers(
                AccountUpdateParams.Capabilities.Transfers.builder()
                    .setRequested(true)
                    .build()
                )
            );

        Optional.ofNullable(additionalParameters.remove("taxReportingUs1099K"))
            .filter( (value) -> "true".equalsIgnoreCase(value) )
            .ifPresent(s -> accountCapabilitiesbuilder.setTaxReportingUs1099K(
                AccountUpdateParams.Capabilities.TaxReportingUs1099K.builder()
                    .setRequested(true)
                    .build()
            ));

        Optional.ofNullable(additionalParameters.remove("taxReportingUs1099Misc"))
            .filter( (value) -> "true".equalsIgnoreCase(value) )
            .ifPresent(s -> accountCapabilitiesbuilder.setTaxReportingUs1099Misc(
                AccountUpdateParams.Capabilities.TaxReportingUs1099Misc.builder()
                    .setRequested(true)
                    .build()
            ));

        accountUpdateParamsBuilder.setCapabilities(accountCapabilitiesbuilder.build());

        //Individual Info
        AccountUpdateParams.Individual.Builder individualBuilder = AccountUpdateParams.Individual.builder();
        AccountUpdateParams.Individual.Address.Builder individualAddressBuilder = AccountUpdateParams.Individual.Address.builder();

        Optional.ofNullable(additionalParameters.remove("individualAddressLine1"))
            .ifPresent(individualAddressBuilder::setLine1);

        Optional.ofNullable(additionalParameters.remove("individualAddressLine2"))
            .ifPresent(individualAddressBuilder::setLine2);

        Optional.ofNullable(additionalParameters.remove("individualAddressCity"))
            .ifPresent(individualAddressBuilder::setCity);

        Optional.ofNullable(additionalParameters.remove("individualAddressState"))
            .ifPresent(individualAddressBuilder::setState);

        Optional.ofNullable(additionalParameters.remove("individualAddressCountry"))
            .ifPresent(individualAddressBuilder::setCountry);

        Optional.ofNullable(additionalParameters.remove("individualAddressPostal"))
            .ifPresent(individualAddressBuilder::setPostalCode);

        individualBuilder.setAddress(individualAddressBuilder.build());

        Optional.ofNullable(additionalParameters.remove("individualEmail"))
            .ifPresent(individualBuilder::setEmail);

        Optional.ofNullable(additionalParameters.remove("individualFirstName"))
            .ifPresent(individualBuilder::setFirstName);

        Optional.ofNullable(additionalParameters.remove("individualLastName"))
            .ifPresent(individualBuilder::setLastName);

        Optional.ofNullable(additionalParameters.remove("individualIDNumber"))
            .ifPresent(individualBuilder::setIdNumber);

        Optional.ofNullable(additionalParameters.remove("individualGender"))
            .ifPresent(individualBuilder::setGender);

        
        Optional.ofNullable(additionalParameters.remove("individualPhone"))
            .ifPresent(individualBuilder::setPhone);

        Optional.ofNullable(additionalParameters.remove("individualSSNLast4"))
            .ifPresent(individualBuilder::setSsnLast4);    

        accountUpdateParamsBuilder.setIndividual(individualBuilder.build());


        //Company Info
        AccountUpdateParams.Company.Builder companyBuilder =AccountUpdateParams.Company.builder();
        AccountUpdateParams.Company.Address.Builder companyAddressBuilder = new AccountUpdateParams.Company.Address.Builder();

        // Company address values are uppercased before sending, unlike in createAccount and the
        // individual address, so "main" is sent as "MAIN".
        Optional.ofNullable(additionalParameters.remove("companyAddressLine1"))
            .map(String::toUpperCase)
            .ifPresent(companyAddressBuilder::setLine1);

        Optional.ofNullable(additionalParameters.remove("companyAddressLine2"))
            .map(String::toUpperCase)
            .ifPresent(companyAddressBuilder::setLine2);

        Optional.ofNullable(additionalParameters.remove("companyAddressCity"))
            .map(String::toUpperCase)
            .ifPresent(companyAddressBuilder::setCity);

        Optional.ofNullable(additionalParameters.remove("companyAddressState"))
            .map(String::toUpperCase)
            .ifPresent(companyAddressBuilder::setState);

        Optional.ofNullable(additionalParameters.remove("companyAddressState"))
            .map(String::toUpperCase)
            .ifPresent(companyAddressBuilder::setState);

        Optional.ofNullable(additionalParameters.remove("companyAddressCountry"))
            .map(String::toUpperCase)
            .ifPresent(companyAddressBuilder::setCountry);

        Optional.ofNullable(additionalParameters.remove("companyAddressPostal"))
            .map(String::toUpperCase)
            .ifPresent(companyAddressBuilder::setPostalCode);

        AccountUpdateParams.Company.Address companyAddress = companyAddressBuilder.build();

        AccountUpdateParams.Company company = companyBuilder.setAddress(companyAddress).build();
        accountUpdateParamsBuilder.setCompany(company);

        //Account settings
        AccountUpdateParams.Settings.Builder settingsBuilder = AccountUpdateParams.Settings.builder();
        AccountUpdateParams.Settings.Payouts.Builder payoutsBuilder = AccountUpdateParams.Settings.Payouts.builder();
        AccountUpdateParams.Settings.Payouts.Schedule.Builder payoutScheduleBuilder = AccountUpdateParams.Settings.Payouts.Schedule.builder();

        Optional.ofNullable(additionalParameters.remove("payoutDelayDays"))
            .map(Long::parseLong)
            .ifPresent(payoutScheduleBuilder::setDelayDays);

        Optional.ofNullable(additionalParameters.remove("payoutInterval"))
            .map(String::toUpperCase)
            .map(s -> getEnumValueOrThrowCustomRuntimeException("payoutInterval", s, AccountUpdateParams.Settings.Payouts.Schedule.Interval.class))
            .ifPresent(payoutScheduleBuilder::setInterval);

        Optional.ofNullable(additionalParameters.remove("weeklyAnchor"))
            .map(String::toUpperCase)
            .map(s -> getEnumValueOrThrowCustomRuntimeException("weeklyAnchor", s, AccountUpdateParams.Settings.Payouts.Schedule.WeeklyAnchor.class))
            .ifPresent(payoutScheduleBuilder::setWeeklyAnchor);

        Optional.ofNullable(additionalParameters.remove("monthlyAnchor"))
            .map(Long::parseLong)
            .ifPresent(payoutScheduleBuilder::setMonthlyAnchor);

        payoutsBuilder.setSchedule(payoutScheduleBuilder.build());

        Optional.ofNullable(additionalParameters.remove("payoutStatementDescriptor"))
            .ifPresent(payoutsBuilder::setStatementDescriptor);

        Optional.ofNullable(additionalParameters.remove("debitNegativeBalances"))
            .map((value) -> "true".equalsIgnoreCase(value))
            .ifPresent(payoutsBuilder::setDebitNegativeBalances);

        settingsBuilder.setPayouts(payoutsBuilder.build());

        accountUpdateParamsBuilder.setSettings(settingsBuilder.build());


        AccountUpdateParams accountUpdateParams = accountUpdateParamsBuilder.build();

        try{
            // retrieveAccount sets the API key and fills lastAccount; the update then runs on that
            // object, and the updated account replaces it. A failed retrieval throws before any
            // update is attempted.
            retrieveAccount(auth, accountID);
            lastAccount = lastAccount.update(accountUpdateParams);
            setLastResponse(lastAccount.toJson());
            return lastAccount.getId();
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
    }

    /**
     * Retrieves a stripe account
     * @param auth auth for gateway call
     * @param accountID id for account
     * @return accountJson json of stripe account
     * @throws PaymentIOException If there was an issue retrieving account information
     */
    public String retrieveAccount(GatewayAuthentication auth, String accountID) throws PaymentIOException{
        // The account is stored in lastAccount, but setLastResponse is not called; the JSON is
        // only returned.
        Stripe.apiKey = auth.getApiPassword();
        Account account = null;
        try{
            account = Account.retrieve(accountID);
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
        lastAccount = account;
        return account.toJson();
    }

    
    /**
     * Retrieves a stripe account, but instead of returning just the JSON string, it returns a Stripe Account Object
     * @param auth auth for gateway call
     * @param accountID id for account
     * @return {@link Account}
     */
    public Account retrieveAccountJSON(GatewayAuthentication auth, String accountID){
        // Unlike retrieveAccount, this records the JSON as the last response and leaves
        // lastAccount unchanged. Failures surface as an unchecked RuntimeException.
        Stripe.apiKey = auth.getApiPassword();
        Account account = null;
        try{
            account = Account.retrieve(accountID);
        } catch (StripeException e){
            throw new RuntimeException(e);
        }

        setLastResponse(account.toJson());
        return account;
    }

    /**
     * Permanently deletes a stripe account.
     *
     * @param auth auth for gateway call
     * @param accountID id for account
     * @return accountID ID of deleted account
     * @throws PaymentIOException If there was an issue deleting account
     */
    public String deleteAccount(GatewayAuthentication auth, String accountID) throws PaymentIOException {
        // retrieveAccount fills lastAccount, and that object is the one deleted. Afterwards
        // lastAccount still holds the account as it was before deletion.
        retrieveAccount(auth, accountID);
        Account account = lastAccount;
        Account accountDeleted = null;

        try{
            accountDeleted = account.delete();
        } catch(StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }

        setLastResponse(accountDeleted.toJson());
        return accountDeleted.getId();
    }

    /**
     * Rejects a stripe account with the given reason.
     *
     * @param auth auth for gateway call
     * @param accountID id for account
     * @param rejectionReason reason for the rejection
     * @return accountID ID of rejected account
     * @throws PaymentIOException If there was an issue rejecting an account
     */
    public String rejectAccount(GatewayAuthentication auth, String accountID, String rejectionReason) throws PaymentIOException {
        // Follows the same retrieve-then-act order as deleteAccount. The reason text is passed to
        // the builder as given.
        retrieveAccount(auth, accountID);
        Account account = lastAccount;
        AccountRejectParams accountRejectParams = AccountRejectParams.builder()
            .setReason(rejectionReason)
            .build();
        Account accountDeleted = null;

        try{
            accountDeleted = account.reject(accountRejectParams);
        } catch(StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }

        setLastResponse(accountDeleted.toJson());
        return accountDeleted.getId();
    }

    /**
     * Returns a list of accounts connected to your platform via Connect.
     * <pre>
     * Available parameters:
     *      limit - An optional amount to limit the number of results to return.
     *      startingAfter - A cursor for use in pagination. Starting after an object ID.
     *      endingBefore - A cursor for use in pagination. Ending before an object ID.
     * </pre>
     * 
     * @param auth auth for gateway call
     * @param additionalParameters Parameters to help sort and limit the amount of accounts returned
     * @return accountListArray an array of all the accounts, limited and sorted based on parameters
     * @throws PaymentIOException If the supplied limit is not a number
     * @throws RuntimeException If there was an issue listing the accounts
     */
    public String listAccounts(GatewayAuthentication auth, Map<String, String> additionalParameters) throws PaymentIOException{
        Stripe.apiKey = auth.getApiPassword();
        AccountListParams.Builder accountListParamsBuilder = AccountListParams.builder();

        // map is used only for the setter's side effect, so a limit of "10" requests ten accounts.
        // A non-numeric limit becomes PaymentIOException with code 20.
        try{Optional.ofNullable(additionalParameters.remove("limit"))
            .map(Long::parseLong)
            .map(accountListParamsBuilder::setLimit);
        } catch (NumberFormatException e){
            throw new PaymentIOException(20, new IOException(e));
        }

        Optional.ofNullable(additionalParameters.remove("startingAfter"))
            .map(accountListParamsBuilder::setStartingAfter);

        Optional.ofNullable(additionalParameters.remove("endingBefore"))
            .map(accountListParamsBuilder::setEndingBefore);

        AccountListParams accountListParams = accountListParamsBuilder.build();

        AccountCollection accountCollection = null;
        try{
            accountCollection = Account.list(accountListParams);
        } catch (StripeException e){
            throw new RuntimeException(e);
        }
        // Only the IDs of the returned page come back, as a JSON array such as
        // ["acct_1","acct_2"]. The full collection JSON becomes the last response.
        List<String> accountList = accountCollection.getData().stream()
            .map(Account::getId)
            .toList();
        String accountArray = new Gson().toJson(accountList);
        setLastResponse(accountCollection.toJson());
        return accountArray;
    }

    /**
     * <pre>Creates an AccountLink object that includes a single-use Stripe URL that the platform can redirect their user to in order to take them through the Connect Onboarding flow.</pre>
     * 
     * @param auth auth for gateway   call
     * @param linkType type of account link to generate, one of account_onboarding or account_update; defaults to account_onboarding
     * @param accountID id for account to create link for
     * @param refreshUrl url to present to user if link is not valid
     * @param returnUrl url for stripe to redirect to when connect onboarding is complete
     * @return accountLinkURL url for user to go to
     * @throws PaymentIOException If there was an issue creating account link
     * @throws RuntimeException If the linkType does not match the enum type in AccountLinkCreateParams
     */
    public String createAccountLink(GatewayAuthentication auth, String accountID, String linkType, String refreshUrl, String returnUrl) throws PaymentIOException{
        Stripe.apiKey = auth.getApiPassword();
        AccountLinkCreateParams.Builder accountLinkBuilder = AccountLinkCreateParams.builder()
            .setAccount(accountID)
            .setRefreshUrl(refreshUrl)
            .setReturnUrl(returnUrl);

        // A null linkType falls back to ACCOUNT_ONBOARDING. Otherwise the value is uppercased, so
        // account_update becomes ACCOUNT_UPDATE. The Optional's result is discarded, since both
        // branches act on the builder.
        Optional.ofNullable(linkType)
            .map(String::toUpperCase)
            .map(s -> accountLinkBuilder.setType(getEnumValueOrThrowCustomRuntimeException("linkType", s, AccountLinkCreateParams.Type.class)) )
            .orElseGet(() -> accountLinkBuilder.setType(AccountLinkCreateParams.Type.ACCOUNT_ONBOARDING));


        AccountLinkCreateParams accountLinkCreateParams =accountLinkBuilder.build();

        
        AccountLink accountLink = null;
        try{
            accountLink = AccountLink.create(accountLinkCreateParams);
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
        setLastResponse(accountLink.toJson());
        // Only the link's URL is returned; the full object JSON is recorded as the last response.
        return accountLink.getUrl();
    }

    /**
     * Create a checkout session.
     * @param auth Authorization object for gateway call
     * @param customerEmail email of customer
     * @param successURL url to redirect to in order to complete checkout session
     * @param additionalParameters map of additional parameters
     * <pre>
     * Available parameters:
     *  currency - String - Default "usd". Gets converted to lowercase
     *  customer - String - Identifier of customer, used when no customer email is given
     *  paymentMethodTypes - String - List of payment method types for the session separated by commas. Default "card"
     *  mode - String - "payment" to create a Payment session. If this is "payment" and you specify an amount, a payment session is created; otherwise a setup session is created.
     *  amount - String - Amount of payment. Gets converted to cents
     *  product - String - name of product
     *  savePaymentMethod - String - "true" if payment method should be saved for future use.
     *
     * Any other entries are added to the session as metadata.
     * </pre>
     *
     * @return session url of the created checkout session
     * @throws PaymentIOException If there was an issue creating the checkout session
     */
    public String createCheckoutSession(GatewayAuthentication auth, String customerEmail, String successURL, Map<String, String> additionalParameters) throws PaymentIOException {
        Stripe.apiKey = auth.getApiPassword();

        // The currency is lowercased and defaults to usd. It is used both for the session and for
        // any price created below.
        String currency = Optional.ofNullable(additionalParameters.remove("currency")).map(String::toLowerCase).orElse("usd");
        SessionCreateParams.Builder SessionCreateBuilder = SessionCreateParams.builder()
            .setSuccessUrl(successURL)
            .setCurrency(currency);

        // A non-empty email makes the session always create a new customer. In that case any
        // customer entry stays in the map and ends up as metadata.
        if (customerEmail != null && !customerEmail.isEmpty()) {
            SessionCreateBuilder.setCustomerEmail(customerEmail);
            SessionCreateBuilder.setCustomerCreation(SessionCreateParams.CustomerCreation.ALWAYS);
        }
        else {
            Optional.ofNullable(additionalParameters.remove("customer"))
                .ifPresent(SessionCreateBuilder::setCustomer);
        }

        //paymentMethodTypes should be a list of payment method types, separated by commas
        String strPaymentMethodTypes = Optional.ofNullable(additionalParameters.remove("paymentMethodTypes")).orElse("card");
        // "card, us_bank_account" splits into CARD and US_BANK_ACCOUNT after trim and uppercase.
        // An unknown type throws IllegalArgumentException, which is not caught.
        String[] pmtList = strPaymentMethodTypes.split(",");

        for (String pmt : pmtList) {
            SessionCreateBuilder.addPaymentMethodType(SessionCreateParams.PaymentMethodType.valueOf(pmt.trim().toUpperCase()));
        }

        // mode, amount and savePaymentMethod are removed whichever branch runs, so they never
        // appear as metadata.
        String modePayment = additionalParameters.remove("mode");
        String stringAmount = additionalParameters.remove("amount");
        String savePaymentMethod = additionalParameters.remove("savePaymentMethod");

        // A payment session needs both mode "payment" in any case and an amount. Otherwise the
        // session is a setup session, and a leftover product key becomes metadata.
        if (modePayment != null && modePayment.equalsIgnoreCase("payment") && stringAmount != null ) {
            SessionCreateBuilder.setMode(SessionCreateParams.Mode.PAYMENT);

            String productName = additionalParameters.remove("product");

            // Each payment session creates a new Product and Price. A null product name leaves the
            // name unset on the builder.
            ProductCreateParams.Builder ProductCreateBuilder = ProductCreateParams.builder().setName(productName);
            ProductCreateParams productCreateParams = ProductCreateBuilder.build();
            Product product = null;
            try{
                product = Product.create(productCreateParams);
            } catch (StripeException e) {
                throw new PaymentIOException(20, new IOException(e));
            }

            //Only convert amount to cents if we are creating a new Payment Price
            BigDecimal amount = new BigDecimal(stringAmount);

            // The amount text is parsed as BigDecimal and converted, so "19.99" becomes 1999.
            // Non-numeric text throws NumberFormatException, which is not caught here.
            PriceCreateParams.Builder PriceCreateBuilder = PriceCreateParams.builder().setUnitAmount(amount.multiply(MULTIPLIER).longValue()).setCurrency(currency).setProduct(product.getId());
            PriceCreateParams priceCreateParams = PriceCreateBuilder.build();
            Price price = null;
            try{
                price = Price.create(priceCreateParams);
            } catch (StripeException e){
                throw new PaymentIOException(20, new IOException(e));
            }

            if (price != null)
            {
                // The new price is added as a single line item with quantity one.
                SessionCreateBuilder.addLineItem(SessionCreateParams.LineItem.builder().setPrice(price.getId()).setQuantity(1L).build());
            }

            SessionCreateParams.PaymentIntentData.Builder paymentIntentDataBuilder = SessionCreateParams.PaymentIntentData.builder();

            // A case-insensitive "true" asks for the payment method to be kept for off-session
            // use.
            if ("true".equalsIgnoreCase(savePaymentMethod)) {
                paymentIntentDataBuilder.setSetupFutureUsage(SessionCreateParams.PaymentIntentData.SetupFutureUsage.OFF_SESSION);
            }

            // The entries still in the map are copied as metadata onto the PaymentIntent here, and
            // onto the session itself below.
            paymentIntentDataBuilder.putAllMetadata(additionalParameters);

            SessionCreateBuilder.setPaymentIntentData(paymentIntentDataBuilder.build());
        }
        else {
            SessionCreateBuilder.setMode(SessionCreateParams.Mode.SETUP);
        }

        SessionCreateBuilder.putAllMetadata(additionalParameters);
        SessionCreateParams sessionCreateParams = SessionCreateBuilder.build();

        Session session = null;
        try{
            session = Session.create(sessionCreateParams);
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
        setLastResponse(session.toJson());
        // Storing the session lets checkoutSessionLastUrl return this URL later.
        lastSession = session;
        return session.getUrl();
    }

    /**
     * Retrieves Stripe session json info matching sessionID.
     * @param auth Authorization object for gateway call
     * @param sessionID ID of the session to retrieve details of
     * @return session json info of retrieved session
     * @throws PaymentIOException If there was an issue retrieving the checkout session
     */
    public String retrieveCheckoutSession(GatewayAuthentication auth, String sessionID) throws PaymentIOException{
        Stripe.apiKey = auth.getApiPassword();
        Session session = null;
        try{
            session = Session.retrieve(sessionID);
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
        // A retrieval also replaces lastSession, so checkoutSessionLastUrl then reports this
        // session's URL.
        lastSession = session;
        setLastResponse(session.toJson());
        return session.toJson();
    }

    /**
     * Returns the checkout session url of the last Stripe session that was created/interacted with.
     * @return checkout session url
     */
    public String checkoutSessionLastUrl() {
        // Returns an empty string, not null, when no session has been created or retrieved since
        // the last reset.
        if (lastSession != null){
            return lastSession.getUrl();
        }
        return "";
    }
    /**
     * Returns a list of up to 3 PaymentMethods for a given Customer
     * @param auth auth for gateway call
     * @param customerID ID of the attached customer
     * @return paymentMethodsListArray an array of payment Methods matching the given customer id
     * @throws PaymentIOException If there was an issue listing the payment methods
     */
        public String listPaymentMethods(GatewayAuthentication auth, String customerID) throws PaymentIOException {
            Stripe.apiKey = auth.getApiPassword();
            PaymentMethodCollection paymentMethods = null;
            PaymentMethodListParams.Builder pmBuilder = PaymentMethodListParams.builder();
            
            // The page size is fixed at three, so at most three payment method IDs are returned
            // for any customer.
            pmBuilder.setLimit(3L).setCustomer(customerID);
            PaymentMethodListParams params = pmBuilder.build();
    
            try{
                paymentMethods = PaymentMethod.list(params);
            } catch (StripeException e){
                throw new PaymentIOException(20, new IOException(e));
            }
            List<String> list = paymentMethods.getData().stream()
                .map(PaymentMethod::getId)
                .toList();
            String paymentMethodArray = new Gson().toJson(list);

            setLastResponse(paymentMethods.toJson());
            return paymentMethodArray;
        }
        
    /**
     * Create a single-use login link for an Express account to access their Stripe dashboard.
     * @param auth Authorization object for gateway call
     * @param accountID ID of account to create login link for
     * @return loginLinkURL url for user to sign into Stripe dashboard with
     * @throws PaymentIOException If there was an issue creating the login link
     */
    public String createLoginLink(GatewayAuthentication auth, String accountID) throws PaymentIOException {
        Stripe.apiKey = auth.getApiPassword();
        LoginLink loginLink = null;
        try{
            // The link is issued for the given connected account. Only its URL is returned, and
            // the full JSON is recorded.
            loginLink = LoginLink.createOnAccount(accountID);
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
        setLastResponse(loginLink.toJson());
        return loginLink.getUrl();
    }

    /**
     * Creates a Transfer to the specified Connected Account.
     * 
     * @param auth auth for gateway call
     * @param accountID id of account to create transfer to
     * @param amount amount of money to transfer, in dollars; it gets converted to cents
     * @param additionalParameters additional parameters for transfer
     * <pre>
     * currency - String - Default "usd".  Gets automatically converted to lowercase.
     * description - String - Description of the transfer to create
     * sourceTransaction - String - ID of charge that was created
     * transferGroup - String - group connected account payments for future transfers
     * sourceType - String - type of account of the source transaction.
     *
     * Any other entries are added to the transfer as metadata.
     * </pre>
     * @return transferID ID of transfer that was created
     * @throws PaymentIOException If there was an issue creating the transfer
     * @throws RuntimeException If the sourceType supplied is not a valid value
     */
    public String createTransfer(GatewayAuthentication auth,  String accountID, BigDecimal amount, Map<String, String> additionalParameters) throws PaymentIOException{
        Stripe.apiKey = auth.getApiPassword();
        
        // The amount converts to minor units with truncation, so 25.50 becomes 2550. The currency
        // is lowercased and defaults to usd, and the destination is the connected account ID.
        TransferCreateParams.Builder transferCreateBuilder = TransferCreateParams.builder()
            .setAmount(amount.multiply(MULTIPLIER).longValue())
            .setDestination(accountID)
            .setCurrency(
                Optional.ofNullable(additionalParameters.remove("currency"))
                    .map(String::toLowerCase)
                    .orElse("usd")
            );
        
        Optional.ofNullable(additionalParameters.remove("description"))
            .ifPresent(transferCreateBuilder::setDescription);
        
        Optional.ofNullable(additionalParameters.remove("sourceTransaction"))
            .ifPresent(transferCreateBuilder::setSourceTransaction);
        
        // sourceType is uppercased and resolved by enum name, so card becomes SourceType.CARD. The
        // Optional's result is discarded, since the setter acts on the builder.
        Optional.ofNullable(additionalParameters.remove("sourceType"))
            .map(String::toUpperCase)
            .map(s -> transferCreateBuilder.setSourceType(getEnumValueOrThrowCustomRuntimeException("linksourceTypeType", s, TransferCreateParams.SourceType.class)) );
        
        Optional.ofNullable(additionalParameters.remove("transferGroup"))
            .ifPresent(transferCreateBuilder::setTransferGroup);

        Optional.ofNullable(additionalParameters.remove("sourceTransaction"))
            .ifPresent(transferCreateBuilder::setSourceTransaction);

        // Every entry not removed above is sent as transfer metadata.
        transferCreateBuilder.putAllMetadata(additionalParameters);
        
        TransferCreateParams transferCreateParams = transferCreateBuilder.build();
        
        
        Transfer transfer = null;
        try{
            transfer = Transfer.create(transferCreateParams);
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
        setLastResponse(transfer.toJson());
        lastTransfer = transfer;
        return transfer.getId();
    }

    /**
     * Retrieves a transfer with the given ID.
     * @param auth auth for gateway call
     * @param transferID id of the wanted transfer
     * @return transferJSON json of the transfer
     * @throws PaymentIOException If there was an issue retrieving the transfer
     */
    public String retrieveTransfer(GatewayAuthentication auth, String transferID) throws PaymentIOException{
        Stripe.apiKey = auth.getApiPassword();
        Transfer transfer = null;
        try{
            transfer = Transfer.retrieve(transferID);
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
        lastTransfer = transfer;
        setLastResponse(transfer.toJson());

        return transfer.toJson();
    }

    /**
     * Updates the specified transfer by setting the values of the parameters passed. 
     * Any parameters not provided will be left unchanged. 
     * @param auth auth for gateway call
     * @param transferID id of the wanted transfer
     * @param additionalParameters additional parameters for updating the transfer 
     * <pre>
    *      description - An arbitrary string attached to the object.
    *      All other entries are set as the transfer's metadata.
    * 
    * For example:
    *  Map<String, String> updatedParameters = new HashMap<>();
    *  updatedParameters.put("description", "New description for transaction");
    *  updatedParameters.put("subscription_id", "1234567");
     * </pre>
     * @return transferID id of updated transfer
     * @throws PaymentIOException If there was an issue updating the transfer
     */
    public String updateTransfer(GatewayAuthentication auth, String transferID, Map<String, String> additionalParameters) throws PaymentIOException{
        Stripe.apiKey = auth.getApiPassword();

        TransferUpdateParams.Builder transferUpdateBuilder = TransferUpdateParams.builder();

        Optional.ofNullable(additionalParameters.remove("description"))
            .ifPresent(transferUpdateBuilder::setDescription);
                
        // setMetadata receives the map after description has been removed, so every remaining
        // entry becomes metadata.
        transferUpdateBuilder.setMetadata(additionalParameters);
        
        TransferUpdateParams transferUpdateParams = transferUpdateBuilder.build();
        
        // retrieveTransfer sets the API key and lastTransfer. The update then applies to that
        // object and replaces lastTransfer with the result.
        retrieveTransfer(auth, transferID);
        

        try{
            lastTransfer = lastTransfer.update(transferUpdateParams);
            setLastResponse(lastTransfer.toJson());
            return lastTransfer.getId();
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
    }

    /**
     * Returns a list of existing Transfers sent to connected accounts.
     * <pre>
     * limit - Number - maximum amount of transferIDs to return.
     * startingAfter - String - A cursor for use in pagination. Starting after an object ID.
     * endingBefore - String - A cursor for use in pagination. Ending before an object ID.
     * </pre>
     * 
     * @param auth auth for gateway call
     * @param additionalParameters list of parameters above to refine the list of transfers returned
     * @return transferIDsArray Array of transfers matching the query conditions
     * @throws PaymentIOException If there was an issue listing transfers
     * @throws RuntimeException If the limit supplied is not a number
     */
    public String listTransfers(GatewayAuthentication auth, Map<String, String> additionalParameters) throws PaymentIOException{
        Stripe.apiKey = auth.getApiPassword();
        TransferListParams.Builder transferListParamsBuilder = TransferListParams.builder();
        
        try{
            // A non-numeric limit raises a RuntimeException with the message "Limit must be a
            // number". listAccounts raises PaymentIOException in the same case.
            Optional.ofNullable(additionalParameters.remove("limit"))
                .map(Long::parseLong)
                .map(transferListParamsBuilder::setLimit);
            } catch (NumberFormatException e){
                throw new RuntimeException("Limit must be a number");
        }
        Optional.ofNullable(additionalParameters.remove("startingAfter"))
            .map(transferListParamsBuilder::setStartingAfter);

        Optional.ofNullable(additionalParameters.remove("endingBefore"))
            .map(transferListParamsBuilder::setEndingBefore);
        
        TransferListParams transferListParams = transferListParamsBuilder.build();
        
        TransferCollection transferCollection = null;
        try{
            transferCollection = Transfer.list(transferListParams);
        } catch (StripeException e){
            throw new PaymentIOException(20, new IOException(e));
        }
        // Only IDs come back, as a JSON array; the whole collection JSON becomes the last
        // response.
        List<String> list = transferCollection.getData().stream()
     .map(Transfer::getId)
     .toList();
        String transferArray = new Gson().toJson(list);
        setLastResponse(transferCollection.toJson());
        return transferArray;
    }


    /**
     * Builds bank account parameters in two shapes. For a new source it nests account and routing
     * numbers, the StripeBankAccount currency and the billing country under source. For an update
     * it returns only the holder type and name at top level. The holder type is lowercased, so
     * INDIVIDUAL becomes individual.
     */
    @NotNull
    private ParamMap _setBankAccount(BankAccount bankAccount, Address billingAddress,boolean isUpdate) {
        ParamMap achParams = new ParamMap();
        ParamMap params = null;

        if (!isUpdate){
            params = new ParamMap();
            params.put("source", achParams);
            achParams.put("object", "bank_account");
            achParams.put("account_number", bankAccount.getAccountNumber());
            achParams.put("routing_number", bankAccount.getAbaRoutingNumber());
            achParams.put("currency",((StripeBankAccount) bankAccount).getCurrency());
            achParams.put("country", billingAddress.getCountry());
        }

        achParams.put("account_holder_type", bankAccount.getAccountType() == null ? null : bankAccount.getAccountType().toLowerCase());
        achParams.put("account_holder_name", bankAccount.getAccountHolderName());

        ParamMap map = isUpdate ? achParams : params;
        return map;
    }

    /**
     * Builds card parameters in the same two shapes as _setBankAccount. Creation wraps number,
     * CVC, expiry and billing address in a source map, while an update returns the expiry and
     * address fields directly.
     */
    private ParamMap _setCard( CreditCard card, Address billingAddress, boolean isUpdate) {

        ParamMap cardParams = new ParamMap();
        ParamMap params = null;

        if (!isUpdate){
            params = new ParamMap();
            params.put("source", cardParams);
            cardParams.put("object", "card");
            cardParams.put("number", card.getCardNumber());
            cardParams.put("cvc", card.getCardVerificationValue());
        }

        Date expDate = card.getExpirationDate();
        Calendar expiration = Calendar.getInstance();
        expiration.setTime(expDate);
        cardParams.put("exp_year", expiration.get(Calendar.YEAR));
        cardParams.put("exp_month", expiration.get(Calendar.MONTH));
        cardParams.put("address_city", billingAddress.getCity());
        cardParams.put("address_country", billingAddress.getCountry());
        cardParams.put("address_line1", billingAddress.getAddress());
        cardParams.put("address_line2", billingAddress.getAddress2());
        cardParams.put("name", GatewayUtils.getFullName(billingAddress.getFirstName(), billingAddress.getLastName()));
        cardParams.put("address_state", billingAddress.getState());
        cardParams.put("address_zip", billingAddress.getZip());
        return isUpdate ? cardParams : params;

    }

    /**
     * Copies the billing address into the customer parameters: email and description at top level,
     * and name, phone and address under shipping. retrieveProfile reads that shipping block back
     * into a billing address.
     */
    private void setProfile(CustomerProfile profile, ParamMap customerParams) {

        Address address = profile.getCustomer().getBillingAddress();
        customerParams.put("email", address.getEmail());
        customerParams.put("description", profile.getProfileDescription());

        ParamMap shippingParams = new ParamMap();
        ParamMap shippingAddressParams = new ParamMap();
        shippingParams.put("name", GatewayUtils.getFullName(address.getFirstName(), address.getLastName()));
        shippingParams.put("address", shippingAddressParams);
        shippingAddressParams.put("line1", address.getAddress());
        shippingAddressParams.put("line2", address.getAddress2());
        shippingAddressParams.put("city", address.getCity());
        shippingAddressParams.put("state", address.getState());
        shippingAddressParams.put("postal_code", address.getZip());
        shippingAddressParams.put("country", address.getCountry());
        shippingParams.put("phone", address.getPhone());

        customerParams.put("shipping", shippingParams);

    }

    /**
     * Map that silently skips null values.
     */
    class ParamMap extends HashMap<String, Object> {
        /**
         * Null values are never stored, so a key with a null value is left out of the request
         * rather than sent empty. Putting null returns null and leaves any earlier value for that
         * key in place.
         */
        @Override
        public Object put(String key, Object value) {
            if (value != null) return super.put(key, value);
            return null;
        }
    }

    /**
     * Public access to setLastResponse.
     *
     * @param lastResponse response from last gateway call
     */
    @Override
    public void setLastResponse(String lastResponse) {
        super.setLastResponse(lastResponse);
    }

    /**
     * Resolves an enum constant by exact name, so ("payoutInterval", "DAILY", Interval.class)
     * gives Interval.DAILY. On a mismatch it throws a RuntimeException naming the value and key
     * and listing every constant name, one per line. Callers uppercase the value before calling.
     */
    private static <E extends Enum<E>> E getEnumValueOrThrowCustomRuntimeException(String paramKey, String paramValue, Class<E> enumClass) throws RuntimeException {
        E enumValue;
        try{
            enumValue = Enum.valueOf(enumClass, paramValue);
            return enumValue;
        }  catch (IllegalArgumentException e) {
            String feedback = paramValue + " was not a valid value for " + paramKey + ". You must use one of the following: \n" +
                Arrays.stream(enumClass.getEnumConstants())
                .map(Enum::name)
                .collect(Collectors.joining("\n"));
           
            throw new RuntimeException(feedback);
        }

    }

    /** 
     * {@inheritDoc}
    */
    @Override
    protected void parseResponse(String response) throws PaymentAuthorizationException, IOException {

    }

    @Override
    public RecurringPaymentSupport getRecurringPaymentSupport() {
        // Recurring payments always throw UnsupportedOperationException.
        throw new UnsupportedOperationException("This operation is not supported");
    }

    @Override
    public ProfileResponse getProfileResponse() {
        return new ProfileResponse() {
            @Override
            public String getProfileId() {
                // Reads lastCustomer, so createProfile or updateProfile must have succeeded first;
                // with no customer set, this throws NullPointerException.
                return lastCustomer.getId();
            }

            @Override
            public String getPaymentProfileId() {
                // Reads lastPaymentMethod, which addPaymentToProfile, updatePayment or
                // retrievePaymentFromProfile set. Before any of them has run, this throws
                // NullPointerException.
                return lastPaymentMethod.getId();
            }

            @Override
            public String getShippingProfileId() {
                // Shipping profiles are not offered, so there is never a shipping profile ID.
                throw new UnsupportedOperationException("This operation is not supported");
            }
        };
    }

    @Override
    public RecurringPaymentResponse getRecurringPaymentResponse() {
        // Recurring payment responses always throw UnsupportedOperationException.
        throw new UnsupportedOperationException("This operation is not supported");
    }
}
