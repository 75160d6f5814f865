package com.nortetix.commerce.input;

/**
 * How an order is paid: a card, a bank account, a token or a terminal.
 */
public abstract class MethodOfPayment
{
}
