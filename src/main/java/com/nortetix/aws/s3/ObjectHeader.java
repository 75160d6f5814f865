/*
 * Holds an object's details as read from a HEAD answer; callers can't change them, since
 * getMetadata hands out a read-only view.
 */
package com.nortetix.aws.s3;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * An object's key, size, last-modified time and x-amz-meta-* metadata (by name without the prefix).
 */
public class ObjectHeader implements Serializable
{
    private final String key;
    private final long size;
    private final Date lastModified;
    private final Map<String, String> metadata;

    ObjectHeader(String key, long size, Date lastModified, Map<String, String> metadata)
    {
        this.key = key;
        this.size = size;
        this.lastModified = lastModified;
        this.metadata = metadata;
    }

    public String getKey()
    {
        return key;
    }

    public long getSize()
    {
        return size;
    }

    public Date getLastModified()
    {
        return lastModified;
    }

    public Map<String, String> getMetadata()
    {
        // A read-only view over the map, not a copy; ObjectRequest stores the metadata names in
        // lower case.
        return Collections.unmodifiableMap(metadata);
    }

    @Override
    public String toString()
    {
        return key + " (" + size + " bytes)";
    }
}
