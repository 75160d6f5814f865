/*
 * Checks how the gateway's card type strings map to CardType constants and back through toString.
 */
package com.nortetix.commerce.gateway;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CardTypeTest
{
    @Test
    void gatewayStringsMapToCardTypes()
    {
        assertEquals(CardType.mastercard, CardType.get("MASTERCARD"));
        assertEquals(CardType.amex, CardType.get("AMEX"));
        // A string that matches no constant, here lowercase "visa", yields unknown rather than
        // null or an exception.
        assertEquals(CardType.unknown, CardType.get("visa"));
        assertEquals("MASTERCARD", CardType.mastercard.toString());
    }
}
