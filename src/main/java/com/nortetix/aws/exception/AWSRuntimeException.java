package com.nortetix.aws.exception;

/**
 * An answer from AWS that could not be understood.
 */
public class AWSRuntimeException extends RuntimeException
{
    public AWSRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
