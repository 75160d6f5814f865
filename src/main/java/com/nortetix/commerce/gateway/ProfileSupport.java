/*
 * Declares the profile operations that a gateway returns from getProfileSupport(). They cover
 * creating, reading, changing and deleting a stored customer and its payment methods and shipping
 * addresses, and paying against a stored profile. Every call takes the gateway credentials first,
 * and calls on an existing profile name it by a PreviousCustomerProfileIdentifier. Every call can
 * throw PaymentAuthorizationException or PaymentIOException. Only the three retrieve methods
 * return data; the rest return nothing, so anything they produce has to be read from the gateway
 * afterwards, as getProfileResponse() offers.
 */
package com.nortetix.commerce.gateway;

import com.nortetix.commerce.input.CustomerProfile;
import com.nortetix.commerce.input.GatewayAuthentication;
import com.nortetix.commerce.input.Order;
import com.nortetix.commerce.input.PaymentProfile;
import com.nortetix.commerce.input.PreviousCustomerProfileIdentifier;
import com.nortetix.commerce.input.PreviousTransactionIdentifier;
import com.nortetix.commerce.input.ShippingProfile;

/**
 * Customers stored at the processor, with their payment methods and shipping addresses, and
 * payments on them.
 */
public interface ProfileSupport
{
    /**
     * Takes no previous identifier, since the profile is being made; its new ids come back only
     * through the gateway, not as a return value.
     */
    void createProfile(GatewayAuthentication auth, CustomerProfile profile) throws PaymentAuthorizationException, PaymentIOException;

    /**
     * The identifier is the only input that says which stored customer to read.
     */
    CustomerProfile retrieveProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void updateProfile(GatewayAuthentication auth, CustomerProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void deleteProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    /**
     * Adds to the existing profile that previous names; both add methods take the new record
     * itself, with no identifier of its own.
     */
    void addPaymentToProfile(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void addShippingToProfile(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    /**
     * With no PaymentProfile passed in, the identifier alone has to say which payment record to
     * read; the same holds for retrieveShippingFromProfile.
     */
    PaymentProfile retrievePaymentFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    ShippingProfile retrieveShippingFromProfile(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void updatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void validatePayment(GatewayAuthentication auth, PaymentProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void updateShipping(GatewayAuthentication auth, ShippingProfile profile, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void deletePayment(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    void deleteShipping(GatewayAuthentication auth, PreviousCustomerProfileIdentifier previous) throws PaymentAuthorizationException, PaymentIOException;

    /**
     * All five profile transactions take the same four arguments: an order, a profile identifier
     * and a previous-transaction identifier. So which operation runs is chosen only by the method
     * called.
     */
    void authCaptureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException, PaymentIOException;

    void authorizeProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException, PaymentIOException;

    void captureProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException, PaymentIOException;

    void voidProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException, PaymentIOException;

    void refundProfileTxn(GatewayAuthentication auth, Order order, PreviousCustomerProfileIdentifier previousProfile, PreviousTransactionIdentifier previousTransaction) throws PaymentAuthorizationException, PaymentIOException;
}
