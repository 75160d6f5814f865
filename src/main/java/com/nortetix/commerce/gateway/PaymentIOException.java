package com.nortetix.commerce.gateway;

import java.io.IOException;

/**
 * The processor could not be reached or read. The code says at which step: 10 building the
 * request, 20 sending it, 30 reading the answer.
 */
public class PaymentIOException extends IOException
{
    private final int code;

    public PaymentIOException(int code, IOException cause)
    {
        super("Payment request failed (code " + code + "): " + (cause == null ? "" : cause.getMessage()), cause);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
