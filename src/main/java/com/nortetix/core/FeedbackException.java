package com.nortetix.core;

/**
 * An exception whose message is written for the user to read.
 */
public class FeedbackException extends Exception
{
    public FeedbackException(String message)
    {
        super(message);
    }
}
