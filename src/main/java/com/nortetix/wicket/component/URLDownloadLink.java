package com.nortetix.wicket.component;

import java.net.URL;

import org.apache.wicket.core.util.resource.UrlResourceStream;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.request.handler.resource.ResourceStreamRequestHandler;

/**
 * HTMLlink provides ability for downloading file, when file's resource is
 * represented by URL object.
 * 
 * Example:
 * add(new URLDownloadLink("downloadLink", url, filename));
 */
public class URLDownloadLink extends Link<URL>
{
    /** URL of the resource */
    private final URL urlToDownload;
    /** Filename identified for the link */
    private final String filename;

    public URLDownloadLink(String id, URL urlToDownload, String filename)
    {
        super(id);
        this.urlToDownload = urlToDownload;
        this.filename = filename;
    }

    @Override
    public void onClick()
    {
        UrlResourceStream urlStream = new UrlResourceStream(urlToDownload);
        ResourceStreamRequestHandler resourceStream = new ResourceStreamRequestHandler(urlStream, filename);
        // After the click handler finishes, this sends the URL's content as the response under the
        // given filename, instead of a page.
        getRequestCycle().scheduleRequestHandlerAfterCurrent(resourceStream);
    }
}
