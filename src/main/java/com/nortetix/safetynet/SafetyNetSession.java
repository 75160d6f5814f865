/*
 * Wicket session that checks a user's credentials by running a list-databases request against the
 * admin API on localhost. When that request succeeds, it stores the credentials and passes them to
 * the application's backup admin object. authenticate wraps login and turns any exception into
 * false. The public model reaches the admin through a loadable model, and it logs in again with
 * the stored credentials whenever the admin reference is empty.
 */
package com.nortetix.safetynet;

import com.nortetix.fmapi.AdminClient;
import com.nortetix.fmapi.ListDatabasesRequest;
import com.nortetix.s3backup.BackupManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.authroles.authorization.strategies.role.Roles;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.Request;

public class SafetyNetSession extends AuthenticatedWebSession {

    private static final Logger log = Logger.getLogger(SafetyNetSession.class.getName());

    /**
     * Transient, so it is dropped when the session is serialized; the model's load rebuilds it
     * from the stored username and password.
     */
    private transient BackupManager.BackupAdmin admin;

    private String username;
    private String password;

    private boolean isAuthenticated = false;

    public SafetyNetSession(Request request) {
        super(request);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return this.username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    @Override
    public Roles getRoles() {
        return null;
    }

    @Override
    public boolean authenticate(String username, String password) {

        try {
            // Any exception from login counts as a failed authentication, including a refused
            // connection or a response that cannot be parsed.
            login(username, password);
        } catch (Exception e) {
            log.log(Level.INFO, "Login to server failed with username " + username + " and password length " + password.length());
            return false;
        }

        return true;
    }

    /**
     * Verifies the credentials against the local server and sets up the backup admin with them.
     */
    public void login(String username, String password) throws Exception, IOException, InterruptedException {

        try (AdminClient adminClient = new AdminClient(username, password, "https://localhost")) {
            adminClient.setSslValidation(false);
            // Test our connection
            new ListDatabasesRequest().execute(adminClient).parse();
        }

        // These fields change only after the test request succeeds, so a failed login leaves the
        // earlier credentials and admin in place.
        this.username = username;
        this.password = password;

        BackupManager backupManager = ((Application) getApplication()).getBackupManager();
        admin = backupManager.getAdminObject();
        admin.setFMUsername(username);
        admin.setFMPassword(password);
        isAuthenticated = true;
    }

    public boolean isAuthenticated() {
        return isAuthenticated;
    }

    /**
     * load runs on the first access after each detach. If admin is null it logs in again; if that
     * login fails, the error is logged and load returns null.
     */
    public final CompoundPropertyModel<BackupManager.BackupAdmin> model = new CompoundPropertyModel<>(new LoadableDetachableModel<BackupManager.BackupAdmin>() {
        @Override
        protected BackupManager.BackupAdmin load() {
            if (admin == null) {
                try {
                    login(username, password);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Couldn't log in to BackupManager", e);
                }
            }
            return admin;
        }
    });
}
