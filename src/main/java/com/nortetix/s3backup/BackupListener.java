package com.nortetix.s3backup;

/**
 * Told what a backup is doing.
 */
public interface BackupListener
{
    void updateStatus(String status);
}
