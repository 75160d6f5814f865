/*
 * Stateless sign-in page whose form writes the entered credentials into the page's own fields and
 * passes them to the authenticated session. A successful sign-in resumes the page that sent the
 * user here. A failed one leaves an error for the feedback panel.
 */
package com.nortetix.safetynet;

import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.form.PasswordTextField;
import org.apache.wicket.markup.html.form.StatelessForm;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.request.component.IRequestablePage;

public class LoginPage extends WebPage implements IRequestablePage {
    private String username;
    private String password;


    public LoginPage() {
        // Lets the page render without being kept in the page store, which matches the
        // StatelessForm below.
        setStatelessHint(true);

        StatelessForm<LoginPage> form = new StatelessForm<LoginPage>("form") {
            @Override
            protected void onSubmit() {
                if (AuthenticatedWebSession.get().signIn(username, password)) {
                    continueToOriginalDestination();
                } else {
                    error("Login failed; be sure to use the username and password for administering FileMaker Server on this computer.");
                }
            }
        };
        // Binds each child component, by its id, to the page field of the same name. The username
        // and password fields read in onSubmit are therefore filled from the submitted form, even
        // though the local variables below shadow them.
        form.setDefaultModel(new CompoundPropertyModel(this));

        // add a validating username text field
        TextField<String> username = new TextField<String>("username");
        username.setRequired(true);

        // add a validating password field
        PasswordTextField password = new PasswordTextField("password");
        // Keeps the typed password in the field when the page re-renders after a failed attempt.
        password.setResetPassword(false);

        add(new FeedbackPanel("feedback"), form);
        form.add(username, password);
    }
}
