/*
 * Produces AWS Signature Version 4 headers for a request. sign builds the canonical request from
 * the method, path, sorted query and sorted headers, then hashes it into the string to sign. It
 * derives a signing key by chaining HMACs over the date, region, service and aws4_request, and
 * returns the headers the caller adds to the HTTP request. sha256Hex gives both the payload hash
 * the caller passes in and the hash of the canonical request. A Signer holds one key pair and one
 * region and changes no state after construction.
 */
package com.nortetix.aws;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.nortetix.core.AppSettings;

/**
 * Signs requests with AWS Signature Version 4 for one access key in one region.
 */
public class Signer
{
    /**
     * A basic ISO 8601 timestamp in UTC; its first eight characters are the date used in the scope
     * and in the signing key.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private final String accessKey;
    private final String secretKey;
    private final Region region;

    public Signer(String accessKey, String secretKey, Region region)
    {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.region = region;
    }

    /**
     * The credentials and region of the settings aws.accessKey, aws.secretKey and aws.region, else
     * of the environment variables AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY and AWS_REGION.
     */
    static Signer defaultSigner()
    {
        // Each credential setting falls back to its environment variable, and the region falls
        // back further to us-east-1; an unknown region code throws from Region.forCode.
        return new Signer(AppSettings.get("aws.accessKey", System.getenv("AWS_ACCESS_KEY_ID")),
                AppSettings.get("aws.secretKey", System.getenv("AWS_SECRET_ACCESS_KEY")),
                Region.forCode(AppSettings.get("aws.region", System.getenv().getOrDefault("AWS_REGION", Region.usEast1.code))));
    }

    public String getAccessKey()
    {
        return accessKey;
    }

    public Region getRegion()
    {
        return region;
    }

    public static String sha256Hex(byte[] data)
    {
        try
        {
            // Lower-case hex, the form Signature Version 4 uses for hashes.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The headers that sign the request: x-amz-date, x-amz-content-sha256 and Authorization. The
     * given headers are signed with them; their names must be lower case.
     */
    Map<String, String> sign(String method, URI uri, String service, Map<String, String> headers, String payloadHash)
    {
        String timestamp = ZonedDateTime.now(ZoneOffset.UTC).format(TIMESTAMP);
        String date = timestamp.substring(0, 8);
        // A TreeMap sorts the headers by name, which gives the order that both the canonical
        // headers and the SignedHeaders list need; sorting matches that order only when every name
        // is lower case.
        TreeMap<String, String> signedHeaders = new TreeMap<>(headers);
        // The port becomes part of the signed host only when the URI states one explicitly.
        signedHeaders.put("host", uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ':' + uri.getPort());
        signedHeaders.put("x-amz-date", timestamp);
        signedHeaders.put("x-amz-content-sha256", payloadHash);

        // Outside S3 the path is encoded once more
        String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        // For example, a raw path /a%20b stays as it is for s3 but becomes /a%2520b for other
        // services.
        String canonicalUri = "s3".equals(service) ? path : path.replace("%", "%25");
        // Sorts the query pairs by name and gives a bare name an empty value, so uploads becomes
        // uploads=; two pairs with the same name make toMap throw.
        String canonicalQuery = uri.getRawQuery() == null ? "" : new TreeMap<>(java.util.Arrays.stream(uri.getRawQuery().split("&"))
                .map(pair -> pair.contains("=") ? pair : pair + '=')
                .collect(Collectors.toMap(pair -> pair.substring(0, pair.indexOf('=')), pair -> pair.substring(pair.indexOf('=') + 1))))
                .entrySet().stream().map(e -> e.getKey() + '=' + e.getValue()).collect(Collectors.joining("&"));
        String headerNames = String.join(";", signedHeaders.keySet());
        String canonicalRequest = method + '\n' + canonicalUri + '\n' + canonicalQuery + '\n'
                + signedHeaders.entrySet().stream().map(e -> e.getKey() + ':' + e.getValue().trim() + '\n').collect(Collectors.joining())
                + '\n' + headerNames + '\n' + payloadHash;
        // The scope ties the signature to one day, region and service; the same string reappears
        // in the Credential part of Authorization.
        String scope = date + '/' + region.code + '/' + service + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + timestamp + '\n' + scope + '\n' + sha256Hex(canonicalRequest.getBytes(StandardCharsets.UTF_8));

        // Each HMAC result keys the next step, so the final key depends on the secret, date,
        // region and service in that order.
        byte[] key = hmac(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac(key, region.code);
        key = hmac(key, service);
        key = hmac(key, "aws4_request");
        String signature = HexFormat.of().formatHex(hmac(key, stringToSign));

        // Host is dropped from the returned headers because java.net.http refuses to set it and
        // sends its own; x-amz-date and x-amz-content-sha256 stay, since they must be sent as
        // signed.
        signedHeaders.remove("host");
        signedHeaders.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + accessKey + '/' + scope
                + ", SignedHeaders=" + headerNames + ", Signature=" + signature);
        // Also holds the caller's own headers, so defaultSend sends those through this map.
        return signedHeaders;
    }

    private static byte[] hmac(byte[] key, String data)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
