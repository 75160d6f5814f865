package com.nortetix.sync;

/**
 * A database with nothing to recover, for nodes that keep no database of their own.
 */
public class TestDatabase implements Database
{
}
