package com.nortetix.aws.s3;

/**
 * S3 storage classes, with the names S3 gives them.
 */
public enum StorageClass
{
    Standard("STANDARD"), StandardInfrequentAccess("STANDARD_IA"), Glacier("GLACIER");

    final String code;

    StorageClass(String code)
    {
        this.code = code;
    }
}
