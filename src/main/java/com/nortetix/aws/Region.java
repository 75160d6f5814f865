/*
 * Lists the AWS regions with their codes and display names, maps a code back to its constant, and
 * ranks regions by how fast their S3 endpoints answer. getRegionsByLatency sends one timed GET per
 * region on a thread pool and gathers the times in a concurrent map. It then sorts the regions
 * that answered. Each probe URI goes through AwsRequest.endpointFor, so with aws.endpoint set,
 * every probe goes to that same base URL.
 */
package com.nortetix.aws;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The AWS regions. The constant's name is its camel-case code (usEast1), code its AWS code.
 */
public enum Region
{
    usEast1("us-east-1", "US East (N. Virginia)"),
    usEast2("us-east-2", "US East (Ohio)"),
    usWest1("us-west-1", "US West (N. California)"),
    usWest2("us-west-2", "US West (Oregon)"),
    caCentral1("ca-central-1", "Canada (Central)"),
    saEast1("sa-east-1", "South America (São Paulo)"),
    euWest1("eu-west-1", "Europe (Ireland)"),
    euWest2("eu-west-2", "Europe (London)"),
    euWest3("eu-west-3", "Europe (Paris)"),
    euCentral1("eu-central-1", "Europe (Frankfurt)"),
    euNorth1("eu-north-1", "Europe (Stockholm)"),
    apSouth1("ap-south-1", "Asia Pacific (Mumbai)"),
    apNortheast1("ap-northeast-1", "Asia Pacific (Tokyo)"),
    apNortheast2("ap-northeast-2", "Asia Pacific (Seoul)"),
    apNortheast3("ap-northeast-3", "Asia Pacific (Osaka)"),
    apSoutheast1("ap-southeast-1", "Asia Pacific (Singapore)"),
    apSoutheast2("ap-southeast-2", "Asia Pacific (Sydney)"),
    usGovWest1("us-gov-west-1", "AWS GovCloud (US-West)"),
    usGovEast1("us-gov-east-1", "AWS GovCloud (US-East)");

    private static final Logger log = Logger.getLogger(Region.class.getName());

    /**
     * The code used in hostnames and signing scopes, and read back from the aws.region setting
     * through forCode.
     */
    public final String code;
    private final String location;

    Region(String code, String location)
    {
        this.code = code;
        this.location = location;
    }

    public String getLocation()
    {
        return location;
    }

    /**
     * Searches values() one by one; an unknown or null code throws IllegalArgumentException rather
     * than returning null.
     */
    public static Region forCode(String code)
    {
        return Arrays.stream(values()).filter(region -> region.code.equals(code)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown AWS region " + code));
    }

    /**
     * Asks each region's S3 endpoint for an answer, on the given number of threads, and returns up
     * to max regions that answered within the timeout, fastest first; empty when none answered.
     */
    public static List<Region> getRegionsByLatency(int max, int timeoutMs, int threads, boolean includeGovCloud) throws InterruptedException
    {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(timeoutMs)).build();
        // Written from the pool threads, hence a concurrent map; only regions that gave an answer
        // get an entry.
        Map<Region, Long> latencies = new ConcurrentHashMap<>();
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        try
        {
            for (Region region : values())
            {
                // GovCloud regions are recognised by their us-gov- prefix and are skipped unless
                // they are asked for.
                if (!includeGovCloud && region.code.startsWith("us-gov-"))
                {
                    continue;
                }
                executor.execute(() -> {
                    URI uri = AwsRequest.endpointFor(URI.create("https://s3." + region.code + ".amazonaws.com/"));
                    long start = System.nanoTime();
                    try
                    {
                        // Any HTTP answer counts, even an error status, because send does not
                        // throw on status; only a timeout or a connection failure leaves the
                        // region out.
                        client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(timeoutMs)).GET().build(), HttpResponse.BodyHandlers.discarding());
                        latencies.put(region, System.nanoTime() - start);
                    }
                    catch (Exception e)
                    {
                        log.log(Level.FINE, "No answer from " + region.code, e);
                    }
                });
            }
        }
        finally
        {
            executor.shutdown();
        }
        // Waits up to twice the timeout for the probes; after that, shutdownNow interrupts those
        // still running, and the copy below takes whatever times are in by then.
        if (!executor.awaitTermination(timeoutMs * 2L, TimeUnit.MILLISECONDS))
        {
            executor.shutdownNow();
        }
        // The snapshot gives the comparator fixed values while interrupted probes may still be
        // writing to latencies.
        Map<Region, Long> answers = Map.copyOf(latencies);
        List<Region> answered = new ArrayList<>(answers.keySet());
        answered.sort((a, b) -> Long.compare(answers.get(a), answers.get(b)));
        // For example, max 3 with 5 answers gives the 3 fastest, and a max above the count gives
        // them all.
        return answered.subList(0, Math.min(max, answered.size()));
    }

    @Override
    public String toString()
    {
        // A region displays by its place name, such as Europe (Ireland), not by its code.
        return location;
    }
}
