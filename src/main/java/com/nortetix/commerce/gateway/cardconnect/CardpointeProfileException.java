/*
 * Checked exception for a failed profile call, keeping the parsed token and expiry, the raw JSON
 * reply and the HTTP status code.
 */
package com.nortetix.commerce.gateway.cardconnect;

import com.fasterxml.jackson.databind.JsonNode;

public class CardpointeProfileException extends Exception {

    private final CardpointeProfileResponse profileResponse;
    private final JsonNode jsonResponse;
    private final int statusCode;

    public JsonNode getJsonResponse() {
        if (jsonResponse == null) {
            return null;
        }
        // Returns only the first element of the stored JSON, which suits an array reply; an object
        // node's get(0) gives null, as does a null stored reply.
        return jsonResponse.get(0);
    }

    public CardpointeProfileException(CardpointeProfileResponse profileResponse, JsonNode jsonResponse, int statusCode) {
        this.profileResponse = profileResponse;
        this.jsonResponse = jsonResponse;
        this.statusCode = statusCode;
    }

    public CardpointeProfileResponse getProfileResponse() {
        return profileResponse;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
