/*
 * Immutable pair of the token and expiry from a profile call.
 */
package com.nortetix.commerce.gateway.cardconnect;

public record CardpointeProfileResponse(String token, String expiry) {
}
