/*
 * Error page showing a title and a message in labels whose ids must match the page markup.
 */
package com.nortetix.wicket.component;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;

public class StandardExceptionPage extends WebPage {
	public StandardExceptionPage(String title, String message) {
		add(new Label("title", title));
		add(new Label("message", message));
	}
}
