/*
 * Wicket page that puts the fixed text Bar into the element with id helloMessage. Escaping is
 * turned off, so the text is written into the page as raw markup.
 */
package com.nortetix.safetynet;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;

public class WicketTest extends WebPage {
    public WicketTest() {
        super();
        final Label message = new Label("helloMessage", "Bar");
        message.setEscapeModelStrings(false);
        this.add(new Component[]{message});
    }
}
