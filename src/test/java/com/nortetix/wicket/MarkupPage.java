/*
 * Serves a Wicket page whose markup is the given body wrapped in an html, head and body skeleton,
 * supplied from a string instead of a template file. Tests add components whose ids match the
 * wicket:id attributes in that body. Returning a null cache key keeps Wicket from caching the
 * markup, so each instance renders its own body.
 */
package com.nortetix.wicket;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupCacheKeyProvider;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;

/** A test page whose markup is given as a string, never cached. */
public class MarkupPage extends WebPage implements IMarkupResourceStreamProvider, IMarkupCacheKeyProvider
{
    private final String body;

    public MarkupPage(String body)
    {
        // Delegates with null page parameters.
        this(body, null);
    }

    public MarkupPage(String body, PageParameters parameters)
    {
        super(parameters);
        this.body = body;
    }

    @Override
    public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass)
    {
        // The empty head gives Wicket a place to render header contributions such as behaviour
        // scripts.
        return new StringResourceStream("<html><head></head><body>" + body + "</body></html>");
    }

    @Override
    public String getCacheKey(MarkupContainer container, Class<?> containerClass)
    {
        // A null key tells Wicket not to cache this markup, so pages of this class with different
        // bodies do not share one cached markup.
        return null;
    }
}
