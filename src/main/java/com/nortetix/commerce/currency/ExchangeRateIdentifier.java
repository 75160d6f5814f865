package com.nortetix.commerce.currency;

import com.nortetix.shared.CalendarUtils;

import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

/**
 *
 * Identifies an exchange rate between two currencies on a given date.
 */

public class ExchangeRateIdentifier
{
    //~ Instance Fields -----------------------------------------------------------------------
    /**
     * The currency whose exchange rate is expressed in the targetCurrency.
     */
    private Currency baseCurrency;

    /**
     * The currency in which the baseCurrency is expressed.
     */
    private Currency targetCurrency;

    /**
     * The date for which the given currencies have this exchange rate.
     */
    private Date date;

    //~ Constructors --------------------------------------------------------------------------
    /**
     * Construct a new ExchangeRateIdentifier given two currencies and a date.
     *
     * @param   baseCurrency    the base currency
     * @param   targetCurrency  the target currency
     * @param   date            the date
     *
     */
    public ExchangeRateIdentifier(Currency baseCurrency, Currency targetCurrency, Date date)
    {
        // All three values are required. The fields are private and have no setters, so they are
        // never null after construction.
        if (baseCurrency == null || targetCurrency == null || date == null)
        {
            throw new IllegalArgumentException(
                "All arguments to ExchangeRateIdentifier constructor must be non-null");
        }

        this.baseCurrency = baseCurrency;
        this.targetCurrency = targetCurrency;

        // Calendar.getInstance uses the default time zone, so day boundaries follow the host's
        // zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // This normalizes the date to the start of its day. Two identifiers made from different
        // times on the same day are then equal and hash alike.
        CalendarUtils.setTimeToFirstSecondOfDay(cal);
        this.date = cal.getTime();
    }

    //~ Methods -------------------------------------------------------------------------------

	/**
     * Get the base currency
     * @return  the base currency
     */
    public Currency getBaseCurrency()
	{
        return baseCurrency;
    }

    /**
     * Get the target currency
     * @return  the target currency
     */
    public Currency getTargetCurrency()
	{
        return targetCurrency;
    }

    /**
     * Get the date of the exchange rate this object identifies
     *
     * @return The date of the exchange rate this object identifies
     *
     */
    public Date getDate()
	{
        // Returns a copy because Date is mutable. Changing the caller's copy cannot alter this
        // key's equality or hash.
        return new Date(this.date.getTime());
    }

    /**
     * Get a string description of this currency pair.
     * The string will describe the target currency in units of
     * the base currency.
     *
     * @return  a string describing this exchange rate identifier
     */
    @Override
    public String toString()
	{
        // The target is written first. With base USD and target EUR the result reads "EUR/USD on
        // ...".
        return this.targetCurrency.getCurrencyCode() + "/" +
            this.baseCurrency.getCurrencyCode() + " on " + this.date.toString();
    }

    /**
     * Determine if this ExchangeRateIdentifier is equal to another.
     *
     * @param   o   the other object to compare against
     *
     * @return  true if the two objects are equal
     */
    @Override
    public boolean equals(Object o)
	{
        if (this == o)
		{
            return true;
        }

        if (!(o instanceof ExchangeRateIdentifier))
		{
            return false;
        }

        final ExchangeRateIdentifier exchangeRateIdentifier = (ExchangeRateIdentifier)o;

        // The null branches cannot fire for constructed instances, but they keep equals consistent
        // with hashCode.
        if (this.baseCurrency != null ?
            !this.baseCurrency.equals(exchangeRateIdentifier.baseCurrency) :
            exchangeRateIdentifier.baseCurrency != null)
		{
            return false;
        }

        // This is a millisecond-exact comparison, so it relies on the start-of-day normalization
        // in the constructor.
        if (this.date != null ?
            !this.date.equals(exchangeRateIdentifier.date) :
            exchangeRateIdentifier.date != null)
		{
            return false;
        }

        return !(this.targetCurrency != null ?
            !this.targetCurrency.equals(exchangeRateIdentifier.targetCurrency) :
            exchangeRateIdentifier.targetCurrency != null);

    }

    /**
     * Get an int representing a hash code for this object.
     * The hash code is based on the hash codes of the base currency,
     * the target currency and the date.
     *
     * @return  the hash code for this ExchangeRateIdentifier
     */
    @Override
    public int hashCode()
	{
        int result;
        result = (this.baseCurrency != null ? this.baseCurrency.hashCode() : 0);
        // Order matters: swapping base and target gives an unequal identifier and usually a
        // different hash.
        result = 29 * result + (this.targetCurrency != null ? this.targetCurrency.hashCode() : 0);
        result = 29 * result + (this.date != null ? this.date.hashCode() : 0);
        return result;
    }
}
