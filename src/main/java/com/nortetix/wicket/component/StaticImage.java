/*
 * Renders an img tag with src set from the model's string form; escaping of model strings is
 * turned off during tag rendering.
 */
package com.nortetix.wicket.component;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebComponent;
import org.apache.wicket.model.IModel;

public class StaticImage extends WebComponent {

	public StaticImage(String id, IModel model) {
		super(id, model);
	}

	public StaticImage(String id) {
		super(id);
	}

	@Override
	protected void onComponentTag(ComponentTag tag) {
		super.onComponentTag(tag);
		setEscapeModelStrings(false);
		checkComponentTag(tag, "img");
		tag.put("src", getDefaultModelObjectAsString());
	}
}
