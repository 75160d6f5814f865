/*
 * Runs S3 and Lambda requests against local servers by pointing the aws.endpoint system property
 * at an S3Server or a LambdaStub. The tests cover uploading, paged listing, reading and deleting
 * objects; access-denied errors that name the access key; publishing and listing function
 * versions; probing regions by latency; and an upload to a missing bucket. tearDown clears the
 * property after each test so that no endpoint carries over into the next.
 */
package com.nortetix.aws;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import com.nortetix.aws.exception.AccessDeniedException;
import com.nortetix.aws.lambda.ListVersionsByFunction;
import com.nortetix.aws.lambda.PublishVersion;
import com.nortetix.aws.s3.ListObjectsRequest;
import com.nortetix.aws.s3.ObjectHeader;
import com.nortetix.aws.s3.ObjectRequest;
import com.nortetix.aws.s3.PutObjectRequest;
import com.nortetix.aws.s3.StorageClass;
import com.nortetix.stubs.LambdaStub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AwsRequestTest
{
    /**
     * Each test gets a fresh directory, which is handed to S3Server.
     */
    @TempDir
    File temp;

    @AfterEach
    void tearDown()
    {
        // Tests set the endpoint globally, so it is removed here even when a test fails.
        System.clearProperty("aws.endpoint");
    }

    private static PutObjectRequest put(Signer signer, String key, byte[] content, long length)
    {
        // The length is given separately from the content, so a caller can pass -1 while
        // setMaxLengthHint still gets the real size.
        return new PutObjectRequest(signer, true, "backups", key, () -> new ByteArrayInputStream(content), length, null)
                .setMaxLengthHint(content.length)
                .setMetaKey("x-compressed", "false")
                .setStorageClass(StorageClass.Standard)
                .setEncryptServerSide(false);
    }

    @Test
    void uploadsListsReadsAndDeletesObjects() throws Exception
    {
        try (S3Server s3 = new S3Server(temp, "backups"))
        {
            System.setProperty("aws.endpoint", s3.getUrl());
            Signer signer = s3.signer();
            byte[] small = "a small file".getBytes();
            // 20 MiB filled from a fixed seed, so every run uploads the same bytes and can compare
            // them after reading back.
            byte[] large = new byte[20 * 1024 * 1024];
            new Random(7).nextBytes(large);

            put(signer, "folder/small file.txt", small, small.length).setMetaKey("timestamp", "12345").call();
            // Uploaded with length -1, unlike the small file, which gives its exact length.
            put(signer, "folder/large.bin", large, -1).call();

            // Asks for one key per page, so both objects are found only if the listing goes on
            // past the first page; toMap would throw on a duplicate key.
            Map<String, ObjectHeader> listed = new ListObjectsRequest(signer, "backups", "folder/").setMaxKeys(1).call().stream()
                    .collect(Collectors.toMap(ObjectHeader::getKey, header -> header));
            assertEquals(2, listed.size());
            assertEquals(small.length, listed.get("folder/small file.txt").getSize());
            // The metadata set on the small upload comes back in the listing, as does the
            // x-compressed value that put sets on the large one.
            assertEquals("12345", listed.get("folder/small file.txt").getMetadata().get("timestamp"));
            assertEquals(large.length, listed.get("folder/large.bin").getSize());
            assertEquals("false", listed.get("folder/large.bin").getMetadata().get("x-compressed"));

            try (InputStream in = new ObjectRequest(signer, "backups", "folder/large.bin").read())
            {
                assertArrayEquals(large, in.readAllBytes());
            }
            new ObjectRequest(signer, "backups", "folder/large.bin").delete();
            // After the delete only the small file is left; the empty prefix lists the whole
            // bucket.
            assertEquals(List.of("folder/small file.txt"), new ListObjectsRequest(signer, "backups", "").call().stream().map(ObjectHeader::getKey).toList());
        }
    }

    @Test
    void wrongCredentialsAreRefusedNamingTheAccessKey() throws Exception
    {
        try (S3Server s3 = new S3Server(temp, "backups"))
        {
            System.setProperty("aws.endpoint", s3.getUrl());
            // An unknown access key is refused on a listing, and the exception carries that key.
            AccessDeniedException unknownKey = assertThrows(AccessDeniedException.class,
                    () -> new ListObjectsRequest(new Signer("WRONGKEY", "secret", Region.usEast1), "backups", "").call());
            assertEquals("WRONGKEY", unknownKey.getAccessKey());
            // A refused upload also reports its key, so PUT requests map the error the same way as
            // listings.
            AccessDeniedException refusedUpload = assertThrows(AccessDeniedException.class,
                    () -> put(new Signer("OTHERKEY", "secret", Region.usEast1), "x", new byte[1], 1).call());
            assertEquals("OTHERKEY", refusedUpload.getAccessKey());
        }
    }

    @Test
    void publishesVersionsAndListsThemAcrossPages() throws Exception
    {
        try (LambdaStub lambda = new LambdaStub(0, 1))
        {
            System.setProperty("aws.endpoint", "http://localhost:" + lambda.getPort());
            Signer signer = new Signer("AKIDEXAMPLE", "secret", Region.euWest1);
            // Only the first publish sets a code hash; the stub numbers versions from 1 in publish
            // order.
            PublishVersion.PublishVersionResult first = new PublishVersion(signer, "report-builder").setDescription("first").setCodeSha256("abc=").call();
            PublishVersion.PublishVersionResult second = new PublishVersion(signer, "report-builder").setDescription("second").call();
            assertEquals("1", first.version());
            assertEquals("abc=", first.codeSha256());
            assertEquals("Idle", first.stateReasonCode());
            assertEquals("2", second.version());
            assertEquals("second", second.description());

            // Descriptions come back in the order the versions were published.
            List<Object> versions = new ListVersionsByFunction(signer, "report-builder").call().map(v -> v.get("Description")).collect(Collectors.toList());
            assertEquals(List.of("first", "second"), versions);
        }
    }

    @Test
    void regionsThatAnswerComeBackFastestFirst() throws Exception
    {
        try (LambdaStub anyServer = new LambdaStub(0, 1))
        {
            System.setProperty("aws.endpoint", "http://localhost:" + anyServer.getPort());
            // While every request goes to the stub, five regions answer, and none of them is a
            // us-gov- region.
            List<Region> regions = Region.getRegionsByLatency(5, 3000, 4, false);
            assertEquals(5, regions.size());
            assertTrue(regions.stream().noneMatch(region -> region.code.startsWith("us-gov-")));
        }
        // A free port with no server behind it: no region answers, so the list is empty.
        System.setProperty("aws.endpoint", "http://localhost:" + S3Server.freePort());
        assertEquals(List.of(), Region.getRegionsByLatency(5, 1000, 4, false));
    }

    @Test
    void failedUploadIsAnIOException() throws Exception
    {
        try (S3Server s3 = new S3Server(temp, "backups"))
        {
            System.setProperty("aws.endpoint", s3.getUrl());
            // The server has no such bucket, so the upload fails with an IOException whose message
            // contains the 404 status.
            IOException missingBucket = assertThrows(IOException.class, () ->
                    new PutObjectRequest(s3.signer(), true, "no-such-bucket", "x", () -> new ByteArrayInputStream(new byte[1]), 1, null).call());
            assertTrue(missingBucket.getMessage().contains("404"), missingBucket.getMessage());
        }
    }
}
