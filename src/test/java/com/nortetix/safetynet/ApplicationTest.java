/*
 * Runs the web Application in WicketTester against the servers started by SafetyNetStandIns in a
 * temp folder, as a servlet container would start it. Tests sign in through LoginPage and then
 * drive the admin, manage and help pages, which act on the application's BackupManager. Work that
 * happens on the backup thread, such as uploads and failure mails, is awaited by polling mail and
 * status before pages are rendered. Teardown destroys the tester before closing the servers, and
 * the last test checks that destroying the application stops the backup thread and releases the
 * database lock.
 */
package com.nortetix.safetynet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.s3backup.BackupManager;
import org.apache.wicket.extensions.markup.html.tree.table.TreeTable;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.pages.RedirectPage;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SafetyNet web application, started as the servlet container starts it, against the stand-ins.
 */
class ApplicationTest
{
    @TempDir
    File temp;
    private SafetyNetStandIns standIns;
    private WicketTester tester;

    @BeforeEach
    void setUp() throws Exception
    {
        standIns = new SafetyNetStandIns(temp);
        // Creating the tester initialises Application, which starts the backup thread checked in
        // the last test.
        tester = new WicketTester(new Application());
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // The application is stopped before the servers it talks to are closed.
        tester.destroy();
        standIns.close();
    }

    private BackupManager.BackupAdmin admin()
    {
        // Goes through the running Application, so these changes reach the same BackupManager that
        // the pages use.
        return ((Application) tester.getApplication()).getBackupManager().getAdminObject();
    }

    private void signIn()
    {
        // An unauthenticated request for admin is expected to show LoginPage, and a good login
        // then continues to Administer.
        tester.executeUrl("admin");
        tester.assertRenderedPage(LoginPage.class);
        FormTester form = tester.newFormTester("form");
        form.setValue("username", "admin");
        form.setValue("password", "secret");
        form.submit();
    }

    private void activate() throws IOException
    {
        admin().setAccountInfo(new com.nortetix.s3backup.SignupResult("owner@customer.example", "S3RVER", "S3RVER", "backups", "us-east-1"));
    }

    @Test
    void helpShowsTheVersionAndTheBugReportLink()
    {
        tester.executeUrl("help");
        tester.assertRenderedPage(HelpPage.class);
        tester.assertLabel("versionInfo", DeploymentInfo.getApplicationInstance().getSummary());
        assertEquals("SafetyNet version 1.0", DeploymentInfo.getApplicationInstance().getSummary());
        assertEquals("bugreport.jsp", tester.getTagByWicketId("reportBug").getAttribute("href"));
    }

    @Test
    void loginContinuesToTheRequestedPageAndRefusesAWrongPassword()
    {
        tester.executeUrl("admin");
        tester.assertRenderedPage(LoginPage.class);
        FormTester form = tester.newFormTester("form");
        form.setValue("username", "admin");
        form.setValue("password", "wrong");
        form.submit();
        tester.assertRenderedPage(LoginPage.class);
        // A wrong password leaves the login page in place with this error, and a second try with
        // the right password goes on.
        tester.assertErrorMessages("Login failed; be sure to use the username and password for administering FileMaker Server on this computer.");

        form = tester.newFormTester("form");
        form.setValue("username", "admin");
        form.setValue("password", "secret");
        form.submit();
        tester.assertRenderedPage(Administer.class);
    }

    @Test
    void adminOffersRegionsAndPaymentUntilASignupActivatesTheAccount()
    {
        signIn();
        tester.assertRenderedPage(Administer.class);
        DropDownChoice<?> regions = (DropDownChoice<?>) tester.getComponentFromLastRenderedPage("form:paymentSettings:loginButton:regionCode");
        // The region choice is expected to offer five regions before any account is activated.
        assertEquals(5, regions.getChoices().size());
        assertTrue(tester.getTagByWicketId("paymentLink").getAttribute("href").startsWith("https://payments.backupvendor.example/?redirect="));
        tester.assertInvisible("form:cancelPayment");

        // No signup is registered under "unknown", so the server's 404 status and JSON body appear
        // in the page's error.
        tester.executeUrl("admin?signupUuid=unknown");
        tester.assertErrorMessages("A problem occurred during the signup process, please try again. Error message: Unexpected HTTP status 404 from "
                + standIns.signupSite.getUrl() + ": {\"error\":\"Unknown sign-up\"}");
        // An unpaid signup is registered and must fail without activating the account.
        standIns.signupSite.registerSignup("unpaid", SafetyNetStandIns.ACCOUNT, false);
        tester.executeUrl("admin?signupUuid=unpaid");
        assertTrue(tester.getMessages(org.apache.wicket.feedback.FeedbackMessage.ERROR).get(0).toString()
                .startsWith("A problem occurred during the signup process"));
        assertFalse(admin().isActivated());

        // S3 rejects the returned key REFUSEDKEY, so activation fails with the credentials
        // message.
        standIns.signupSite.registerSignup("refused", Map.of("emailAddress", "owner@customer.example", "accessKey", "REFUSEDKEY",
                "secretKey", "x", "bucketName", "backups", "awsRegion", "us-east-1"), true);
        tester.executeUrl("admin?signupUuid=refused");
        assertTrue(tester.getMessages(org.apache.wicket.feedback.FeedbackMessage.ERROR).get(0).toString()
                .startsWith("The access credentials stored in your Amazon account are not valid for SafetyNet."));
        assertFalse(admin().isActivated());

        // Only a paid signup with accepted keys activates; the payment panel then hides and the
        // bucket and region name show.
        standIns.signupSite.registerSignup("paid", SafetyNetStandIns.ACCOUNT, true);
        tester.executeUrl("admin?signupUuid=paid");
        assertTrue(admin().isActivated());
        tester.assertLabel("form:cancelPayment:bucketId", "backups");
        tester.assertLabel("form:cancelPayment:actualRegionLocation", "US East (N. Virginia)");
        tester.assertInvisible("form:paymentSettings");
    }

    @Test
    void adminFormSavesSettingsAndFolders() throws Exception
    {
        signIn();
        File file = standIns.database("notes.txt", "notes");
        FormTester form = tester.newFormTester("form");
        // Index 1 of the choice sets the failure-only flag, as the assertion below confirms.
        form.select("emailOnFailureOnly", 1);
        form.setValue("additionalEmails", "it@customer.example");
        // Entered in days: 14 × 86,400,000 = 1,209,600,000 ms.
        form.setValue("timeBeforeDeletion", "14");
        form.setValue("additionalPath", standIns.databases.getAbsolutePath());
        form.submit("updateInfo");
        tester.assertInfoMessages("Your details have been updated");
        assertTrue(admin().isEmailOnFailureOnly());
        assertEquals("it@customer.example", admin().getAdditionalEmails());
        assertEquals(14 * 86_400_000L, admin().getTimeBeforeDeletion());
        assertEquals(List.of(standIns.databases), admin().getBackupFolders());
        tester.assertLabel("form:backupFolders:0:absolutePath", standIns.databases.getAbsolutePath());

        // Submits a missing path and then a plain file; only the last submission's error, for the
        // file, is checked.
        for (String path : List.of(new File(temp, "missing").getAbsolutePath(), file.getAbsolutePath()))
        {
            form = tester.newFormTester("form");
            form.setValue("additionalPath", path);
            form.submit("updateInfo");
        }
        tester.assertErrorMessages(file.getAbsolutePath() + " is not a directory.");

        form = tester.newFormTester("form");
        form.setValue("additionalPath", new File(temp, "missing").getAbsolutePath());
        form.submit("updateInfo");
        tester.assertErrorMessages("Directory " + new File(temp, "missing").getAbsolutePath() + " does not exist.");

        // Removing row 0 empties the folder list.
        tester.newFormTester("form").submit("backupFolders:0:remove");
        assertEquals(List.of(), admin().getBackupFolders());
    }

    @Test
    void logoutDeactivatesTheAccountAndGoesToThePaymentSite() throws Exception
    {
        signIn();
        activate();
        tester.executeUrl("admin");
        // The link both deactivates the account and redirects to the payment site's logout page.
        tester.clickLink("form:cancelPayment:amazonLogoutLink");
        assertFalse(admin().isActivated());
        tester.assertRenderedPage(RedirectPage.class);
        assertTrue(tester.getLastResponseAsString().contains("https://payments.backupvendor.example/logout?logout_uri="));
    }

    @Test
    void priceEstimatorRecomputes()
    {
        signIn();
        String totalCost = "estimatorForm:estimatorForm:priceEstimate:totalCost";
        String before = tester.getComponentFromLastRenderedPage(totalCost).getDefaultModelObjectAsString();
        // The new megabytes value travels as a request parameter on the inputchange Ajax event,
        // and the Ajax response must re-render priceEstimate with the new total.
        tester.getRequest().setParameter("megabytes", "100000");
        tester.executeAjaxEvent("estimatorForm:estimatorForm:megabytes", "inputchange");
        String after = tester.getComponentFromLastRenderedPage(totalCost).getDefaultModelObjectAsString();
        assertFalse(before.equals(after), before + " / " + after);
        tester.assertComponentOnAjaxResponse("estimatorForm:estimatorForm:priceEstimate");
        assertTrue(tester.getLastResponseAsString().contains(after), tester.getLastResponseAsString());
    }

    @Test
    void manageShowsTheBackupAndDownloadsAndRestoresFiles() throws Exception
    {
        tester.executeUrl("manage");
        tester.assertRenderedPage(LoginPage.class);
        signIn();
        tester.executeUrl("manage");
        // Signed in but not yet activated, manage is expected to render Administer instead of
        // ManageFiles.
        tester.assertRenderedPage(Administer.class);

        standIns.database("Sales.fmp12", "sales as backed up");
        activate();
        admin().addBackupFolder(standIns.databases);
        admin().runNow();
        // Waits up to 30 s for the first report mail and for a nonzero wait time, so the run has
        // finished before manage is rendered.
        for (int i = 0; i < 300 && (standIns.mail.getReceivedMessages().length == 0 || admin().getWaitTime() == 0); i++)
        {
            Thread.sleep(100);
        }
        tester.executeUrl("manage");
        tester.assertRenderedPage(ManageFiles.class);
        assertTrue(tester.getTagByWicketId("currentStatus").getValue().startsWith("Last backup succeeded"));
        tester.assertVisible("statusBox:runNowSpan");
        // "sales as backed up" is 18 bytes long.
        assertEquals("18 bytes", tester.getTagByWicketId("fileSizeEstimate").getValue());

        TreeTable tree = (TreeTable) tester.getComponentFromLastRenderedPage("treeform:filesTable");
        Object node = tree.getModelObject().getRoot();
        // Follows first children down to a leaf, which is Sales.fmp12, the only file backed up.
        while (tree.getModelObject().getChildCount(node) > 0)
        {
            node = tree.getModelObject().getChild(node, 0);
        }
        tree.getTreeState().selectNode(node, true);
        tester.newFormTester("treeform:actionform").submit("downloadbutton");
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(tester.getLastResponse().getBinaryContent())))
        {
            assertTrue(zip.getNextEntry().getName().endsWith("Databases/Sales.fmp12"));
            assertEquals("sales as backed up", new String(zip.readAllBytes()));
        }

        standIns.database("Sales.fmp12", "damaged");
        tester.executeUrl("manage");
        tree = (TreeTable) tester.getComponentFromLastRenderedPage("treeform:filesTable");
        // Rendering manage again builds a new tree component, so the saved node must be selected
        // on it again.
        tree.getTreeState().selectNode(node, true);
        tester.newFormTester("treeform:actionform").submit("restorebutton");
        tester.assertInfoMessages("Restored Sales.fmp12");
        assertEquals("sales as backed up", Files.readString(new File(standIns.databases, "Sales.fmp12").toPath()));
        assertEquals(List.of("CLOSED Sales.fmp12", "OPENED Sales.fmp12"), standIns.fileMaker.getStatusChanges());
    }

    @Test
    void backupFailuresAppearOnTheManagePage() throws Exception
    {
        signIn();
        activate();
        standIns.database("notes.txt", "notes");
        admin().addBackupFolder(standIns.databases);
        // With S3 closed, the upload fails, and the failure mail shows that the run has finished.
        standIns.s3.close();
        admin().runNow();
        for (int i = 0; i < 300 && standIns.mail.getReceivedMessages().length == 0; i++)
        {
            Thread.sleep(100);
        }
        tester.executeUrl("manage");
        assertTrue(tester.getMessages(org.apache.wicket.feedback.FeedbackMessage.ERROR).stream()
                .anyMatch(message -> message.toString().startsWith("Could not back up notes.txt")));
    }

    @Test
    void stoppingTheApplicationStopsTheBackupThreadAndTheDatabase()
    {
        // The application's startup must have started a thread named BackupManager.
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("BackupManager")));
        tester.destroy();
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("BackupManager") && thread.isAlive()));
        // The home folder is expected to hold exactly one entry, whose safetynet.lck must be gone
        // once the database is shut down.
        File[] locks = new File(temp, "home").listFiles();
        assertTrue(locks != null && locks.length == 1);
        assertFalse(new File(locks[0], "safetynet.lck").exists());
        // tearDown destroys the tester again, so it gets a fresh one here.
        tester = new WicketTester(new Application());
    }
}
