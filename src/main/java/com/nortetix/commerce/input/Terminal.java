/*
 * Pays through a card terminal named by its id, with a card verification value beside it; both
 * fields are plain strings, null until set and never checked.
 */
package com.nortetix.commerce.input;

/**
 * A card terminal that reads the card.
 */
public class Terminal extends MethodOfPayment
{
    private String terminalId;
    private String cardVerificationValue;

    public String getTerminalId()
    {
        return terminalId;
    }

    public void setTerminalId(String terminalId)
    {
        this.terminalId = terminalId;
    }

    public String getCardVerificationValue()
    {
        return cardVerificationValue;
    }

    public void setCardVerificationValue(String cardVerificationValue)
    {
        this.cardVerificationValue = cardVerificationValue;
    }
}
