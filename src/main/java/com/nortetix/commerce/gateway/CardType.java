/*
 * Maps card brand strings to constants. toString gives the same string back, so get(c.toString())
 * returns c.
 */
package com.nortetix.commerce.gateway;

public enum CardType
{
    visa("VISA"),
    mastercard("MASTERCARD"),
    amex("AMEX"),
    discover("DISCOVER"),
    diners("DINERS"),
    jcb("JCB"),
    unknown("Unknown");

    private final String value;

    CardType(String value)
    {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive, so any other text gives unknown. A null value throws
     * NullPointerException from the switch.
     */
    public static CardType get(String value)
    {
        CardType cardType = switch (value) {
            case "VISA" -> visa;
            case "MASTERCARD" -> mastercard;
            case "AMEX" -> amex;
            case "DISCOVER" -> discover;
            case "DINERS" -> diners;
            case "JCB" -> jcb;
            default -> unknown;
        };

        return cardType;
    }

    @Override
    public String toString()
    {
        return this.value;
    }
}
