package com.nortetix.sync;

/**
 * Two nodes that both hold data were asked to sync for the first time without saying how.
 */
public class InitialSyncModeUnspecifiedException extends Exception
{
}
