/*
 * Holds a payment card as plain fields: either a number with expiry, verification value and type,
 * or the raw swipe and its two tracks. All of them are null until set and never checked. It is one
 * kind of MethodOfPayment that an Order or a PaymentProfile can carry.
 */
package com.nortetix.commerce.input;

import java.util.Date;

/**
 * A payment card: its number and expiry, or the track data of a swipe.
 */
public class CreditCard extends MethodOfPayment
{
    private String cardNumber;
    private Date expirationDate;
    private String cardVerificationValue;
    private String cardType;
    private String swipe;
    private String track1;
    private String track2;

    public CreditCard()
    {
    }

    /**
     * Sets only the number and expiry; the verification value, type, swipe and tracks stay null.
     */
    public CreditCard(String cardNumber, Date expirationDate)
    {
        this.cardNumber = cardNumber;
        this.expirationDate = expirationDate;
    }

    public String getCardNumber()
    {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber)
    {
        this.cardNumber = cardNumber;
    }

    public Date getExpirationDate()
    {
        // Returns the stored Date itself, so a caller that changes it changes this card's expiry.
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public String getCardVerificationValue()
    {
        return cardVerificationValue;
    }

    public void setCardVerificationValue(String cardVerificationValue)
    {
        this.cardVerificationValue = cardVerificationValue;
    }

    public String getCardType()
    {
        return cardType;
    }

    public void setCardType(String cardType)
    {
        this.cardType = cardType;
    }

    public String getSwipe()
    {
        return swipe;
    }

    /**
     * The swipe is kept as given, apart from track1 and track2; setting one does not fill the
     * others.
     */
    public void setSwipe(String swipe)
    {
        this.swipe = swipe;
    }

    public String getTrack1()
    {
        return track1;
    }

    public void setTrack1(String track1)
    {
        this.track1 = track1;
    }

    public String getTrack2()
    {
        return track2;
    }

    public void setTrack2(String track2)
    {
        this.track2 = track2;
    }
}
