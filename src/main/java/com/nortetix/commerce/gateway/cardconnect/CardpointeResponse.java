/*
 * Base for gateway responses, holding the parsed JSON that subclasses set and turning its respstat
 * code into a readable status.
 */
package com.nortetix.commerce.gateway.cardconnect;

import com.fasterxml.jackson.databind.JsonNode;

public abstract class CardpointeResponse {


    protected JsonNode jsonResponse;

    public String getRespStatus() {
        if (jsonResponse == null) {
            return "Error, empty Cardpointe jsonResponse";
        }
        // Code A maps to Approved and B to Retry; any other code returns resptext when the reply
        // has it, else Unknown/Declined.
        if ("A".equals(jsonResponse.get("respstat").asText())) {
            return "Approved";
        } else if ("B".equals(jsonResponse.get("respstat").asText())) {
            return "Retry";
        } else {
            return jsonResponse.get("resptext") != null ? jsonResponse.get("resptext").asText() : "Unknown/Declined";
        }
    }
}
