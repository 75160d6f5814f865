package com.nortetix.s3backup;

/**
 * A file to back up is gone.
 */
public class MissingFileException extends Exception
{
    public MissingFileException(String message)
    {
        super(message);
    }
}
