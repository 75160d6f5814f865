/*
 * Starts a Node-based S3 server as a child process for tests and stops it again when closed. The
 * constructor picks a free local port, builds the command line with one bucket option pair per
 * requested bucket, starts the process and blocks until the port accepts connections. getUrl and
 * signer give clients the address and a matching request signer. close must be called, for example
 * through try-with-resources, or the child process keeps running after the test.
 */
package com.nortetix.aws;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the S3 stand-in (the npm package s3rver, installed under stubs/) on a free port, with the
 * given buckets. It accepts the access key S3RVER with the secret key S3RVER.
 */
public class S3Server implements AutoCloseable
{
    public static final String ACCESS_KEY = "S3RVER";
    public static final String SECRET_KEY = "S3RVER";

    /**
     * The child process started by the constructor, owned by this object and ended only by close.
     */
    private final Process process;
    /**
     * Port chosen by freePort before the process starts; getUrl and the readiness check both use
     * it.
     */
    private final int port;

    public S3Server(File dataDirectory, String... buckets) throws IOException, InterruptedException
    {
        // The port is picked first because it has to be passed on the command line.
        port = freePort();
        // The data directory is passed as an absolute path so the child does not resolve it
        // against its own working directory.
        List<String> command = new ArrayList<>(List.of("node", "--openssl-legacy-provider", "stubs/node_modules/s3rver/bin/s3rver.js", "-d", dataDirectory.getAbsolutePath(),
                "-a", "localhost", "-p", String.valueOf(port), "-s", "--no-vhost-buckets"));
        // Each bucket adds a pair of arguments, so "a", "b" gives four extra arguments; with no
        // buckets the command is unchanged.
        for (String bucket : buckets)
        {
            command.add("--configure-bucket");
            command.add(bucket);
        }
        // Output is merged and discarded so the child never blocks on a full, unread pipe.
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Without this wait the first client request could arrive before the server listens and be
        // refused.
        waitForPort(port, process);
    }

    /**
     * Binding to port 0 lets the operating system choose an unused port; the socket is closed on
     * return, which frees the port for the child to bind.
     */
    public static int freePort() throws IOException
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls up to 200 times with 100 ms pauses, so it gives up after about 20 seconds; it returns
     * on the first connection that succeeds.
     */
    static void waitForPort(int port, Process process) throws IOException, InterruptedException
    {
        for (int i = 0; i < 200; i++)
        {
            try (Socket ignored = new Socket("localhost", port))
            {
                return;
            }
            catch (IOException notYet)
            {
                // A child that has already exited will never open the port, so this fails at once
                // with its exit code instead of waiting out the remaining attempts.
                if (!process.isAlive())
                {
                    throw new IOException("The stand-in ended with exit code " + process.exitValue());
                }
                Thread.sleep(100);
            }
        }
        // Reached only when all 200 attempts failed while the process was still alive.
        throw new IOException("The stand-in did not open port " + port);
    }

    public String getUrl()
    {
        return "http://localhost:" + port;
    }

    /**
     * Uses the same key pair the server accepts, with the us-east-1 region.
     */
    public Signer signer()
    {
        return new Signer(ACCESS_KEY, SECRET_KEY, Region.usEast1);
    }

    @Override
    public void close() throws InterruptedException
    {
        // waitFor after destroy makes sure the process has ended before close returns, so the next
        // test can reuse the data directory.
        process.destroy();
        process.waitFor();
    }
}
