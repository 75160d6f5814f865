package com.nortetix.sync;

/**
 * The store behind a node; handed to Engine.flagDatabaseForRecovery when it fails.
 */
public interface Database
{
}
