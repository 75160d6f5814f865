package com.nortetix.commerce.input;

/**
 * Names an earlier transaction.
 */
public class PreviousTransactionIdentifier
{
}
