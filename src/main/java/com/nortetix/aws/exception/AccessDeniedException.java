/*
 * Signals that AWS refused the credentials and keeps the access key, so callers can tell which key
 * failed; defaultSend throws it for matching 403 answers.
 */
package com.nortetix.aws.exception;

import java.io.IOException;

/**
 * AWS refused the request's credentials.
 */
public class AccessDeniedException extends IOException
{
    private final String accessKey;

    public AccessDeniedException(String accessKey, String message)
    {
        super("Access denied for access key " + accessKey + ": " + message);
        this.accessKey = accessKey;
    }

    public String getAccessKey()
    {
        return accessKey;
    }
}
