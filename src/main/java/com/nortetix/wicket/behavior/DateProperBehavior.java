/*
 * Adds a client-side date script to a component: the script file is added to the page head, and
 * the component's tag calls its dateProper function whenever the value changes.
 */
package com.nortetix.wicket.behavior;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.request.resource.JavaScriptResourceReference;
import org.apache.wicket.request.resource.ResourceReference;

public class DateProperBehavior extends Behavior
{
    /**
     * Resolved relative to this class's package, so dateProper.js must sit beside the class on the
     * classpath.
     */
    private final static ResourceReference SCRIPT = new JavaScriptResourceReference(DateProperBehavior.class, "dateProper.js");

    @Override
    public void renderHead(Component component, IHeaderResponse response)
    {
        response.render(JavaScriptHeaderItem.forReference(SCRIPT));
    }

    @Override
    public void onComponentTag(Component component, ComponentTag tag)
    {
        tag.put("onchange", "dateProper(this);");
    }
}
