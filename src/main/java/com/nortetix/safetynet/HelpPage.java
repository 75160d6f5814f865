/*
 * Shows the running deployment's summary as the version label and adds a link to the bug report
 * page, bound to the markup ids versionInfo and reportBug.
 */
package com.nortetix.safetynet;

import com.nortetix.deployment.DeploymentInfo;

import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;

public class HelpPage extends WebPage {
    public HelpPage() {
        add(new Label("versionInfo", DeploymentInfo.getApplicationInstance().getSummary()));
        final ExternalLink widget = new ExternalLink("reportBug", "bugreport.jsp");
        add(widget);
    }
}
