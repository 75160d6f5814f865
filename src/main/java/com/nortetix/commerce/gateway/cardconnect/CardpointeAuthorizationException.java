/*
 * Checked exception that carries a failed authorization response, so a catch block can read its
 * JSON and status code; it sets no message.
 */
package com.nortetix.commerce.gateway.cardconnect;

public class CardpointeAuthorizationException extends Exception {

    private final CardpointeAuthResponse authResponse;

    public CardpointeAuthorizationException(CardpointeAuthResponse authResponse) {
        this.authResponse = authResponse;
    }

    public CardpointeAuthResponse getAuthResponse() {
        return authResponse;
    }
}
