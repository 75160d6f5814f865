/*
 * Lists a bucket's keys under a prefix with a version-2 listing query, then sends one HEAD per key
 * through ObjectRequest to build each ObjectHeader. call loops over pages. readPage sends a GET
 * through S3Request._send, which adds the continuation token, then parses the XML, collects the
 * keys and returns the next token.
 */
package com.nortetix.aws.s3;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import com.nortetix.aws.Signer;
import com.nortetix.aws.exception.AWSRuntimeException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The headers of a bucket's objects whose keys start with a prefix, page after page, each read
 * with its metadata.
 */
public class ListObjectsRequest extends S3Request<ListObjectsRequest>
{
    /**
     * Kept here too because each key's own request needs the same signer, and the superclass keeps
     * its copy private.
     */
    private final Signer signer;
    private final String bucket;

    public ListObjectsRequest(Signer signer, String bucket, String prefix)
    {
        // An empty key makes the path /bucket/, which addresses the bucket itself.
        super(signer, bucket, "");
        this.signer = signer;
        this.bucket = bucket;
        // list-type 2 selects the listing that pages by continuation token.
        setQueryParam("list-type", "2");
        setQueryParam("prefix", prefix);
    }

    /**
     * At most this many keys a page.
     */
    public ListObjectsRequest setMaxKeys(int maxKeys)
    {
        return setQueryParam("max-keys", String.valueOf(maxKeys));
    }

    @Override
    public List<ObjectHeader> call() throws IOException
    {
        List<ObjectHeader> headers = new ArrayList<>();
        String nextToken = null;
        do
        {
            List<String> page = new ArrayList<>();
            // _send puts each page's token on this same request, so a later page replaces the
            // earlier token in the query.
            nextToken = readPage(nextToken, page);
            for (String key : page)
            {
                // One HEAD per key, run one after another, so a page of n keys costs n more
                // requests.
                headers.add(new ObjectRequest(signer, bucket, key).call());
            }
        }
        while (nextToken != null);
        return headers;
    }

    /**
     * Adds the keys of the page after pageToken and returns the token of the next, or null after
     * the last.
     */
    private String readPage(String pageToken, List<String> keys) throws IOException
    {
        Document document;
        // The stream is closed after parsing, whether the parse succeeds or fails.
        try (InputStream in = _send(pageToken).getResponseStream())
        {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        catch (IOException e)
        {
            // Network failures pass through unchanged; only parser failures become
            // AWSRuntimeException.
            throw e;
        }
        catch (Exception e)
        {
            throw new AWSRuntimeException("Could not read the object list of " + bucket, e);
        }
        NodeList contents = document.getElementsByTagName("Contents");
        for (int i = 0; i < contents.getLength(); i++)
        {
            keys.add(((Element) contents.item(i)).getElementsByTagName("Key").item(0).getTextContent());
        }
        NodeList truncated = document.getElementsByTagName("IsTruncated");
        // A missing IsTruncated element ends the listing.
        boolean more = truncated.getLength() > 0 && "true".equals(truncated.item(0).getTextContent());
        return more ? document.getElementsByTagName("NextContinuationToken").item(0).getTextContent() : null;
    }
}
