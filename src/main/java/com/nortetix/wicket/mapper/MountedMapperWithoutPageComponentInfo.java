/*
 * Mounts a page at a path while keeping page and component info out of generated URLs, and
 * declines to build URLs for listener request handlers, leaving those to other mappers.
 */
package com.nortetix.wicket.mapper;

import org.apache.wicket.core.request.handler.BookmarkableListenerInterfaceRequestHandler;
import org.apache.wicket.core.request.handler.ListenerInterfaceRequestHandler;
import org.apache.wicket.core.request.mapper.MountedMapper;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.Url;
import org.apache.wicket.request.component.IRequestablePage;
import org.apache.wicket.request.mapper.info.PageComponentInfo;
import org.apache.wicket.request.mapper.parameter.PageParametersEncoder;

public class MountedMapperWithoutPageComponentInfo extends MountedMapper
{
    public MountedMapperWithoutPageComponentInfo(String mountPath, Class<? extends IRequestablePage> pageClass)
    {
        // Page parameters are encoded with the standard query-string encoder.
        super(mountPath, pageClass, new PageParametersEncoder());
    }

    /**
     * Leaving the body empty drops the page version and component part from every URL this mapper
     * encodes.
     */
    @Override
    protected void encodePageComponentInfo(Url url, PageComponentInfo info)
    {
        // Do nothing
    }

    @Override
    public Url mapHandler(IRequestHandler requestHandler)
    {
        // Returning null tells Wicket this mapper cannot encode the handler, so listener callbacks
        // such as link clicks are mapped elsewhere.
        if (requestHandler instanceof ListenerInterfaceRequestHandler
                || requestHandler instanceof BookmarkableListenerInterfaceRequestHandler)
        {
            return null;
        }

        return super.mapHandler(requestHandler);
    }
}
