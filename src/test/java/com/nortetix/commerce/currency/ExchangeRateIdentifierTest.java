/*
 * Checks that exchange rate identifiers with the same currency pair and calendar day compare equal
 * and hash alike whatever the time of day, while the order of the pair and the day still tell them
 * apart.
 */
package com.nortetix.commerce.currency;

import java.util.Currency;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ExchangeRateIdentifierTest
{
    private static final Currency USD = Currency.getInstance("USD");
    private static final Currency EUR = Currency.getInstance("EUR");

    /**
     * GregorianCalendar months are zero-based, so 2 is March; every identifier here is on the
     * given day of March 2024 at the given hour and 30 minutes.
     */
    private static ExchangeRateIdentifier id(Currency base, Currency target, int day, int hour)
    {
        return new ExchangeRateIdentifier(base, target, new GregorianCalendar(2024, 2, day, hour, 30).getTime());
    }

    @Test
    void samePairAndDayAreEqualWhateverTheTime()
    {
        ExchangeRateIdentifier morning = id(USD, EUR, 5, 8);
        ExchangeRateIdentifier evening = id(USD, EUR, 5, 22);
        // 08:30 and 22:30 on the same day must match, so equality drops the time of day.
        assertEquals(morning, evening);
        assertEquals(morning.hashCode(), evening.hashCode());
        // Swapping base and target gives a different identifier, so the pair is ordered.
        assertNotEquals(morning, id(EUR, USD, 5, 8));
        assertNotEquals(morning, id(USD, EUR, 6, 8));
    }
}
