/*
 * Static helpers for URL-encoding, copying streams and files, deleting folder trees and making
 * simple HTTP requests through HttpURLConnection. All stream copying goes through
 * writeInputToOutput, which inputStreamAsString and copyFile build on. getUrlContents calls
 * postDataToUrlConnection only when there is form data, and then urlConnectionAsString, so the
 * request body is written before the reply is read. The helpers that open a stream close it
 * themselves; writeInputToOutput leaves closing to its caller.
 */
package com.nortetix.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

public final class IOUtils
{
    private IOUtils() {}

    /**
     * String.format, with each argument URL-encoded first.
     */
    public static String urlEncoded(String format, Object... args)
    {
        // Each argument first goes through String.valueOf, so a null becomes the text "null" and
        // every encoded argument is a String; the format therefore needs %s placeholders. Example:
        // urlEncoded("q=%s", "a b&c") gives "q=a+b%26c".
        Object[] encoded = Arrays.stream(args)
                .map(arg -> URLEncoder.encode(String.valueOf(arg), StandardCharsets.UTF_8))
                .toArray();
        return String.format(format, encoded);
    }

    /**
     * key=value pairs joined with &amp;, both sides URL-encoded.
     */
    public static String urlEncodeMap(Map<String, String> map)
    {
        // A null value is sent as an empty one, giving "key=". Pairs follow the map's iteration
        // order. Example: {a=1, b=x y} gives "a=1&b=x+y".
        return map.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + '=' +
                        URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /**
     * Reads the whole stream as UTF-8 and closes it.
     */
    public static String inputStreamAsString(InputStream in) throws IOException
    {
        // try (in) closes the caller's stream even when reading fails.
        try (in)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeInputToOutput(in, out, 8192);
            // All bytes are collected before decoding once, so a multi-byte UTF-8 character split
            // across two reads is still decoded correctly.
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    /**
     * Copies everything from in to out with a buffer of the given size; neither stream is closed.
     */
    public static long writeInputToOutput(InputStream in, OutputStream out, int bufferSize) throws IOException
    {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        int count;
        // The loop ends only when read returns -1. The total is a long, so counts above 2 GB do
        // not overflow.
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
            total += count;
        }
        return total;
    }

    public static void closeQuietly(Closeable closeable)
    {
        // Null is accepted, so this can be called on a resource that was never opened; close
        // failures are ignored.
        if (closeable != null)
        {
            try
            {
                closeable.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteRecursive(File file) throws IOException
    {
        // listFiles returns null for a plain file or a folder that cannot be listed. Children are
        // deleted before their folder, because a folder must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                deleteRecursive(child);
            }
        }
        // A file that is already gone is not an error; only a failed delete of an existing file
        // throws.
        if (file.exists() && !file.delete())
        {
            throw new IOException("Could not delete " + file.getAbsolutePath());
        }
    }

    /**
     * Copies a file's content and modification time.
     */
    public static void copyFile(File source, File dest) throws IOException
    {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest))
        {
            writeInputToOutput(in, out, 64 * 1024);
        }
        // The timestamp is set after both streams are closed, so the copy's last write cannot
        // change it again.
        dest.setLastModified(source.lastModified());
    }

    /**
     * GETs the URL, or POSTs the form data when it is not null, and returns the reply.
     */
    public static String getUrlContents(String url, String postData) throws IOException
    {
        // The cast requires an http or https URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (postData != null)
        {
            // Request properties must be set before the connection is opened, which
            // getOutputStream does.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            postDataToUrlConnection(postData, connection);
        }
        return urlConnectionAsString(connection);
    }

    public static void postDataToUrlConnection(String postData, HttpURLConnection connection) throws IOException
    {
        // The method and doOutput must be set before getOutputStream connects; closing the writer
        // ends the request body.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (Writer writer = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8))
        {
            writer.write(postData);
        }
    }

    public static String urlConnectionAsString(URLConnection connection) throws IOException
    {
        // HttpURLConnection's getInputStream throws an IOException for an error status, so error
        // replies come back as exceptions rather than text.
        return inputStreamAsString(connection.getInputStream());
    }
}
