package com.nortetix.sync;

/**
 * A node's database could not be read.
 */
public class DatabaseException extends Exception
{
}
