/*
 * Page for browsing remote backup files in a tree table, watching backup status, and downloading
 * or restoring selected files. It first requires a signed-in session and an activated backup
 * admin, taken from the session's shared model, and redirects otherwise. Two AJAX timers re-render
 * the status box and the tree; their interval is the time until the next scheduled backup,
 * recomputed after each tick. The buttons read the tree's current selection, hand the keys to the
 * admin and clear the selection afterwards. Failures are logged and shown in the feedback panel,
 * together with backup-manager failure messages collected before each render.
 */
package com.nortetix.safetynet;

import com.nortetix.aws.s3.ObjectHeader;
import com.nortetix.core.FeedbackException;
import com.nortetix.fmapi.AdminClient;
import com.nortetix.format.ByteLengthFormat;
import com.nortetix.s3backup.BackupManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.TreeNode;

import org.apache.wicket.RestartResponseAtInterceptPageException;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.AjaxSelfUpdatingTimerBehavior;
import org.apache.wicket.authroles.authentication.AuthenticatedWebApplication;
import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.extensions.markup.html.tree.ITreeState;
import org.apache.wicket.extensions.markup.html.tree.table.ColumnLocation;
import org.apache.wicket.extensions.markup.html.tree.table.IColumn;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyRenderableColumn;
import org.apache.wicket.extensions.markup.html.tree.table.PropertyTreeColumn;
import org.apache.wicket.extensions.markup.html.tree.table.TreeTable;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.handler.resource.ResourceStreamRequestHandler;
import org.apache.wicket.util.resource.AbstractResourceStream;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.time.Duration;

public class ManageFiles extends WebPage {
    private static final Logger log = Logger.getLogger(ManageFiles.class.getName());

    public ManageFiles() {
        AuthenticatedWebApplication app = (AuthenticatedWebApplication) Application.get();
        // Redirects to the sign-in page and records this page as the intercepted destination, so a
        // successful login can continue back here.
        if (!AuthenticatedWebSession.get().isSignedIn()) {
            app.restartResponseAtSignInPage();
            return;
        }

        final Format fileSizeFormat = new ByteLengthFormat();
        // The timers and buttons below call getObject on this one session-held model, so each
        // handler works with whatever admin the session holds at the moment it runs.
        final CompoundPropertyModel<BackupManager.BackupAdmin> sessionModel = ((SafetyNetSession) getSession()).model;
        final BackupManager.BackupAdmin admin = sessionModel.getObject();

        if (!admin.isActivated()) {
            // Throwing stops page construction and sends the user to the administration page until
            // the admin is activated.
            throw new RestartResponseAtInterceptPageException(Administer.class);
        }

        add(new FeedbackPanel("feedback"));

        // Groups the status text and the run-now link so a single AJAX target can refresh both.
        WebMarkupContainer statusBox = new WebMarkupContainer("statusBox");
        add(statusBox);
        statusBox.setOutputMarkupId(true); // so we can update it

        // text of the status
        final Label currentStatus = new Label("currentStatus", new PropertyModel(sessionModel, "backupManager.currentStatus"));
        statusBox.add(currentStatus);

        // "Run backup now" link:
        final WebMarkupContainer runNowSpan = new WebMarkupContainer("runNowSpan");
        statusBox.add(runNowSpan);
        // The run-now link is shown only while a backup is waiting; without a positive wait time
        // it is hidden.
        runNowSpan.setVisible(admin.getWaitTime() > 0);
        runNowSpan.setOutputMarkupId(true);

        final Link<Void> runNowLink = new Link<Void>("runNowLink") {
            @Override
            public void onClick() {
                try {
                    BackupManager.BackupAdmin admin = sessionModel.getObject();
                    admin.runNow();
                    // A fresh page is built after starting the backup, so the status, link
                    // visibility and file tree are all read again.
                    ManageFiles response = new ManageFiles();
                    setResponsePage(response);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Error in runNowLink", e);
                    throw e;
                }
            }
        };
        runNowSpan.add(runNowLink);
        runNowLink.setOutputMarkupId(true); // so that ajax can tell which element

        // The first interval is the time until the next scheduled run, so the box refreshes at
        // about the moment that run starts; getNextRefresh falls back to one second.
        statusBox.add(new AjaxSelfUpdatingTimerBehavior(Duration.milliseconds(getNextRefresh(admin))) {
            @Override
            protected void onPostProcessTarget(AjaxRequestTarget target) {
                BackupManager.BackupAdmin admin = sessionModel.getObject();
                // Recomputed on each tick because the next run time moves forward after every
                // backup.
                setUpdateInterval(Duration.milliseconds(getNextRefresh(admin)));
                // if the "next update time" becomes false, disable the Run Now button.
                runNowSpan.setVisible(admin.getWaitTime() > 0);
                // updating is automatic, but this is needed because the runNowSpan is dynamic
                target.add(statusBox);
            }
        });

        // The name and backup-date columns share the remaining width in proportion 8:4, while the
        // compressed-size column is fixed at 15 em and right-aligned.
        final IColumn[] columns = new IColumn[3];

        columns[0] = new PropertyTreeColumn(
                new ColumnLocation(ColumnLocation.Alignment.MIDDLE, 8, ColumnLocation.Unit.PROPORTIONAL),
                "Name", "name");

        columns[1] = new PropertyRenderableColumn(
                new ColumnLocation(ColumnLocation.Alignment.MIDDLE, 4, ColumnLocation.Unit.PROPORTIONAL),
                "Backup date", "originalModDate");

        columns[2] = new PropertyRenderableColumn<Long>(
                new ColumnLocation(ColumnLocation.Alignment.RIGHT, 15, ColumnLocation.Unit.EM),
                "Compressed size", "s3Object.contentLength") {

            @Override
            public String getNodeValue(TreeNode node) {
                ObjectHeader s3Object = ((BackupManager.S3TreeModel.TreeNodeWrapper) node).getS3object();
                // Nodes without an object header, or with a size of zero, get a blank cell instead
                // of "0".
                if (s3Object == null || s3Object.getSize() == 0) {
                    return "";
                }
                return fileSizeFormat.format(s3Object.getSize());
            }
        };


        // Shows the timestamp of the admin's size estimate; the property path is resolved on each
        // render.
        add(new Label("fileSizeDate", new PropertyModel(admin, "sizeEstimate.timestamp")));
        // Overrides the tag body so the raw byte count from sizeEstimate.value is shown through
        // ByteLengthFormat instead of its plain toString.
        add(new Label("fileSizeEstimate", new PropertyModel(admin, "sizeEstimate.value")) {
            @Override
            public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
                Number value = (Number) getDefaultModelObject();

                ByteLengthFormat byteFormatter = new ByteLengthFormat();
                String formatted = byteFormatter.format(value);
                replaceComponentTagBody(markupStream, openTag, formatted);
            }
        });



        WebMarkupContainer treeform = new WebMarkupContainer("treeform");
        add(treeform);
        // The remoteFiles path is read again whenever the tree re-renders, so the timer below
        // picks up a refreshed file list.
        final TreeTable tree = new TreeTable("filesTable", new PropertyModel(admin, "remoteFiles"), columns);
        tree.getTreeState().setAllowSelectMultiple(true);
        // Hides the single root, so its children appear as the top-level rows.
        tree.setRootLess(true);
        treeform.add(tree);

        // Every construction of the page starts with all folders closed.
        tree.getTreeState().collapseAll();

        // "Refresh" link
        Link<Void> refreshFilesLink = new Link<Void>("refreshFiles") {
            @Override
            public void onClick() {
                log.info("WillChange");
                // Marks the tree's model as changed, so the next render rebuilds the rows from
                // remoteFiles.
                tree.modelChanged();
                log.info("DidChange");
            }
        };
        add(refreshFilesLink);
        refreshFilesLink.setVisible(false); // automatic AJAX refresh is enabled below

        // Uses the same interval rule as the status box. This behaviour re-renders the tree on its
        // own at each tick, so only the interval needs resetting here.
        tree.add(new AjaxSelfUpdatingTimerBehavior(Duration.milliseconds(getNextRefresh(admin))) {
            @Override
            protected void onPostProcessTarget(AjaxRequestTarget target) {
                BackupManager.BackupAdmin admin = sessionModel.getObject();
                setUpdateInterval(Duration.milliseconds(getNextRefresh(admin)));
                // updating is automatic
            }
        });


        Form form = new Form("actionform");

        Button deletebutton = new Button("deletebutton") {
            @Override
            public void onSubmit() {
                StringBuilder buf = new StringBuilder();
                String currentRecordPath = null;
                final BackupManager.BackupAdmin admin = sessionModel.getObject();
                try {
                    // Deletes the selected keys one at a time. buf keeps every key tried, so each
                    // info message lists all deletions so far. An exception ends the loop, and
                    // currentRecordPath then names the key being processed at that moment;
                    // deletions made before it stay done.
                    Collection<Object> nodes = tree.getTreeState().getSelectedNodes();
                    for (Object each : nodes) {
                        if (each == null) {
                            continue;
                        }
                        BackupManager.S3TreeModel.TreeNodeWrapper node = (BackupManager.S3TreeModel.TreeNodeWrapper) each;
                        currentRecordPath = node.getKey();
                        buf.append(currentRecordPath).append(", ");
                        admin.delete(currentRecordPath);
                        info("Deleted: " + buf);
                    }
                } catch (Exception e) {
                    final String msg = "Error occurred when deleting file: " + currentRecordPath;
                    log.log(Level.SEVERE, msg, e);
                    error(msg + " (" + e.getMessage() + ")");
                }
                // A new page is built even after a failure, so the tree and its selection reflect
                // what is left.
                setResponsePage(new ManageFiles());
            }
        };
        deletebutton.setVisible(false); // not currently used

        Button downloadbutton = new Button("downloadbutton") {
            @Override
            public void onSubmit() {
                final BackupManager.BackupAdmin admin = sessionModel.getObject();
                final Collection<String> paths = getSelectedPaths(tree);
                // The name is SafetyNet_ followed by the date, an underscore and the hh-mm-ss
                // time, ending in .zip.
                String fileName = "SafetyNet_" + getTimestamp() + ".zip";

                log.info("Downloading files to " + fileName + ": " + paths);
                InputStream inputStream;

                try {
                    char[] passwordClear = null;

                    inputStream = admin.download(paths.toArray(new String[0]), passwordClear);
                    final InputStream downloadStream = inputStream;

                    // Wraps the admin's stream so Wicket reads it while serving the response and
                    // closes it afterwards.
                    IResourceStream resourceStream = new AbstractResourceStream() {
                        @Override
                        public InputStream getInputStream() {
                            return downloadStream;
                        }

                        @Override
                        public void close() throws IOException {
                            downloadStream.close();
                        }
                    };

                    ResourceStreamRequestHandler nextRequest = new ResourceStreamRequestHandler(resourceStream, fileName);
                    // Runs after the current request handler, so the response to this form submit
                    // is the zip stream under fileName rather than a page.
                    RequestCycle.get().scheduleRequestHandlerAfterCurrent(nextRequest);
                } catch (Exception e) {
                    String msg = "An error occurred while trying to download file " + fileName;
                    log.log(Level.SEVERE, msg, e);
                    // The message is stored on the session because the restart below discards this
                    // page and its component messages; the new ManageFiles page then shows it.
                    getSession().error(msg + " (" + e.getMessage() + ")");
                    throw new RestartResponseAtInterceptPageException(ManageFiles.class);
                } finally {
                    // whatever happens with the download, unselect the tree nodes.
                    // Otherwise, if it failed, the same selection will be retained,
                    // and the same exception will be thrown later.
                    tree.getTreeState().getSelectedNodes().forEach((node) -> tree.getTreeState().selectNode(node, false));
                }
            }
        };

        // "Restore" button
        Button restorebutton = new Button("restorebutton") {
            @Override
            public void onSubmit() {
                final BackupManager.BackupAdmin admin = sessionModel.getObject();
                String ftpHost;
                // Restores always go to the admin API on this same machine over HTTPS.
                ftpHost = "https://localhost";

                final Collection<String> paths = getSelectedPaths(tree);

                // The session's stored credentials authenticate the admin client.
                String username = ((SafetyNetSession)getSession()).getUsername();
                String password = ((SafetyNetSession)getSession()).getPassword();

                try {
                    // try-with-resources closes the client after restoreFiles, whether it returns
                    // or throws.
                    try (AdminClient adminClient = new AdminClient(username, password, ftpHost)) {
                        adminClient.setSslValidation(false);
                        String response = admin.restoreFiles(paths, adminClient);
                        info(response);
                    }
                } catch (Exception e) {
                    // FeedbackException messages are shown unchanged. Any other error is wrapped
                    // with the selected paths and its localized message. The return that follows
                    // still lets the finally block clear the selection.
                    String msg = e instanceof FeedbackException ? e.getMessage() :
                            "Error occurred when downloading one of the selected paths: " +
                                    paths + ". Error message: " + e.getLocalizedMessage();
                    log.log(Level.SEVERE, msg, e);
                    error(msg);
                    return;
                } finally {
                    // whatever happens with the download, unselect the tree nodes.
                    // Otherwise, if it failed, the same selection will be retained,
                    // and the same exception will be thrown later.
                    tree.getTreeState().getSelectedNodes().forEach((node) -> tree.getTreeState().selectNode(node, false));
                }
            }
        };

        // Restore is offered only when Application reports that it is running as the server.
        if (!Application.isServer()) {
            restorebutton.setVisible(false);
        }


        // deletebutton not used at this time:
        form.add(downloadbutton);
        form.add(restorebutton);
        form.add(deletebutton);
        treeform.add(form);

        // Fixed placeholder text for the treelabel slot.
        Label treelabel = new Label("treelabel", "The remote file list has not been read yet. Please reload in a few seconds.");
        add(treelabel);
    }

    private boolean hasEncryptedGroup(Map<String, List<ObjectHeader>> groups) {
        return false;
    }

    /**
     * Casts each selected node to TreeNodeWrapper and collects its key, in the order the selection
     * iterates. An empty selection yields an empty list.
     */
    private Collection<String> getSelectedPaths(
        TreeTable tree) {
        ITreeState treeState = tree.getTreeState();
        Collection<Object> nodes = treeState.getSelectedNodes();

        Collection<String> paths = new LinkedList<String>();
        for (Object eachObject : nodes) {
            BackupManager.S3TreeModel.TreeNodeWrapper node = (BackupManager.S3TreeModel.TreeNodeWrapper) eachObject;
            paths.add(node.getKey());
        }
        return paths;
    }

    /**
     * Builds a stamp that is safe in a file name: the date as yyyy-MM-dd, an underscore, then the
     * time as hh-mm-ss on the 12-hour clock, with dashes instead of colons.
     */
    private String getTimestamp() {
        DateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat timeFormatter = new SimpleDateFormat("hh-mm-ss");
        return dateFormatter.format(new Date()) + "_" + timeFormatter.format(new Date());
    }


    /**
     * Returns the milliseconds until the admin's next scheduled run, raised to one second when no
     * run is scheduled or its time has passed. Example: a run due in 5 s gives 5000; a run due 2 s
     * ago gives 1000.
     */
    private long getNextRefresh(BackupManager.BackupAdmin admin) {
        long result;
        if (admin.getNextRun() == null) {
            // no scheduled run: refresh again in one second
            result = 1000;
        } else {
            result = admin.getNextRun().getTime() - System.currentTimeMillis();
            if (result <= 0) {
                result = 1000;
            }
        }
        return result;
    }


    @Override
    // Display any error / warning messages queued up by BackupManager
    protected void onBeforeRender() {
        // Runs on every render, so messages queued by the backup manager reach the feedback panel.
        // They are added before super.onBeforeRender, so the panel sees them in this same render.
        BackupManager.BackupAdmin admin = ((SafetyNetSession) getSession()).model.getObject();
        for (String each : admin.getBackupManager().getFailureMessages()) {
            error(each);
        }

        super.onBeforeRender();
    }
}
