/*
 * Wraps the parsed JSON body and HTTP status code of an authorization call, storing the body in
 * the inherited field that getRespStatus reads.
 */
package com.nortetix.commerce.gateway.cardconnect;

import com.fasterxml.jackson.databind.JsonNode;

public class CardpointeAuthResponse extends CardpointeResponse {

    private final int statusCode;

    public CardpointeAuthResponse(JsonNode jsonResponse, int statusCode) {
        this.jsonResponse=jsonResponse;
        this.statusCode=statusCode;
    }

    public JsonNode getJsonResponse() {
        return jsonResponse;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
