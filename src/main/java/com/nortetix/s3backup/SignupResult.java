/*
 * Immutable record holding an email address, access key pair, bucket name and region.
 */
package com.nortetix.s3backup;

import org.jetbrains.annotations.NotNull;

public record SignupResult(@NotNull String emailAddress, @NotNull String accessKey, @NotNull String secretKey,
    @NotNull String bucketName, @NotNull String awsRegion)
{

}
