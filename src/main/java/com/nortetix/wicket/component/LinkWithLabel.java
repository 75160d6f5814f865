/*
 * Abstract model-bound link; subclasses supply the click action, and only the first constructor
 * model reaches the link.
 */
package com.nortetix.wicket.component;

import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.model.IModel;

public abstract class LinkWithLabel extends Link
{
    public LinkWithLabel(String id, IModel object, IModel labelModel)
    {
        super(id, object);
    }
}
