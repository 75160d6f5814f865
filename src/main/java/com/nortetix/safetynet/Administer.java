/*
 * Renders the admin settings page for the signed-in user, bound to the backup-admin object that
 * lives on the session. If a signupUuid parameter is present, it first posts that value as JSON to
 * a configured endpoint and stores the returned account details on the admin object. The page then
 * shows one of two containers: payment links with a region menu ranked by latency when the account
 * is not activated, or the current region, bucket and a logout link when it is. The form shows
 * retention in days but stores milliseconds, lists backup folders with a Remove button for each,
 * and checks a new path before adding it. onConfigure repeats the sign-in check on every request.
 */
package com.nortetix.safetynet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.Region;
import com.nortetix.aws.exception.AccessDeniedException;
import com.nortetix.core.AppSettings;
import com.nortetix.core.FeedbackException;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.infrastructure.Platform;
import com.nortetix.io.HttpClientUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.s3backup.BackupManager;
import com.nortetix.s3backup.SignupResult;
import com.nortetix.shared.DebugTimer;
import com.nortetix.shared.ExceptionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.wicket.authroles.authentication.AuthenticatedWebApplication;
import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.pages.RedirectPage;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Url;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.convert.IConverter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Administer extends WebPage
{
	private static final Logger log = Logger.getLogger(Administer.class.getName());

	/**
	 * 1000*60*60*24 = 86,400,000, which is computed in int and fits without overflow before it is
	 * widened to long.
	 */
	private static final long MS_PER_DAY = 1000 * 60 * 60 * 24;
	/**
	 * Shared mapper that writes the fetch request body and reads the signup response.
	 */
	private static final ObjectMapper objectMapper = new ObjectMapper();

	@SuppressWarnings({"Convert2Lambda", "SameParameterValue"})
	public Administer(final PageParameters parameters)
	{
		super(parameters);
		// The timer stays open for the whole constructor, and each markTime call below labels the
		// phase that follows it.
		try (final DebugTimer dt = new DebugTimer("Rendering Administer.java page"))
		{
			AuthenticatedWebApplication app = (AuthenticatedWebApplication) AuthenticatedWebApplication.get();
			if (!AuthenticatedWebSession.get().isSignedIn()) {
				// Intercept
				app.restartResponseAtSignInPage();
				// Stops construction so nothing below touches the session model when no one is
				// signed in.
				return;
			}


			// The model is kept on the session, so edits persist across page instances, and the
			// Remove buttons and form submit read the same object back through getDefaultModel
			// after setDefaultModel below.
			final CompoundPropertyModel<BackupManager.BackupAdmin> backupAdminModel = ((SafetyNetSession) getSession()).model;
			final HttpServletRequest servletRequest = (HttpServletRequest) RequestCycle.get().getRequest().getContainerRequest();
			// Wicket's StringValue.toString() returns null when the parameter is absent, so the
			// block below runs only when a signup UUID was passed in.
			final String signupUuid = parameters.get("signupUuid").toString();

			// This code is how we get the actual account information from the SafetyNet
			// central site after a new account has been created.
			if (signupUuid != null)
			{
				dt.markTime("Retrieving SafetyNetCentral signup information");
				try
				{
					final HttpClient httpClient = HttpClient.newHttpClient();
					record SafetyNetFetchInfoRequest(@NotNull String signupUuid) {}
					final SafetyNetFetchInfoRequest fetchInfoRequest = new SafetyNetFetchInfoRequest(signupUuid);
					// Posts {"signupUuid": ...} as JSON to the URL in setting signup.url, falling
					// back to the built-in default when the setting is unset.
					final HttpResponse<InputStream> response = httpClient.send(HttpRequest
									.newBuilder(URI.create(AppSettings.get("signup.url", "https://api.backupvendor.example/fetchUserInfo")))
									.header("content-type", "application/json")
									.POST(HttpRequest.BodyPublishers.ofString(objectMapper.writeValueAsString(fetchInfoRequest)))
									.build(),
							HttpResponse.BodyHandlers.ofInputStream());
					// The response is checked against the expected JSON content type and status
					// 200, and the returned stream is closed by this try.
					try (final InputStream stream = HttpClientUtils.validateResponse(response, "application/json", 200))
					{
						record SafetyNetResult(@Nullable String signupUuid, @Nullable SignupResult signupResult) {}
						final SafetyNetResult safetyNetResult = objectMapper.readValue(stream, SafetyNetResult.class);
						// Throws NullPointerException when the response carries no signupResult.
						@NotNull final SignupResult customerInfo = Objects.requireNonNull(safetyNetResult.signupResult());
						log.info("Retrieved signup result for UUID " + signupUuid + " with region " + customerInfo.awsRegion());
						try
						{
							try
							{
								backupAdminModel.getObject().setAccountInfo(customerInfo);
							}
							catch (final AccessDeniedException e)
							{
								// Rewraps the denial with a user-facing explanation that includes
								// the access key, so the catch below shows it in the feedback
								// panel.
								throw new Exception("The access credentials stored in your Amazon account are not valid for SafetyNet. A common reason for this is if your payment could not be processed; login to the SafetyNet Payment Portal and check that your payment method is current. After doing that, log out and log back in within the SafetyNet admin screen to re-enable. (access key " + e.getAccessKey() + ").", e);
							}
						}
						catch (final Exception e)
						{
							// Any failure to store the account details is logged and shown as a
							// feedback error, and the page still renders.
							log.log(Level.SEVERE, "Could not set accountInfo from payment completion process", e);
							error(ExceptionUtils.exceptionToMessage(e, false));
						}
					}
				}
				catch (final IOException | InterruptedException e)
				{
					log.log(Level.SEVERE, "Failed to fetch customerInfo using signupUuid " + signupUuid, e);
					// Network or interruption failures become a feedback message, and construction
					// continues with the existing model.
					error("A problem occurred during the signup process, please try again. Error message: " + e.getMessage());
				}
			}

			dt.markTime("Constructing Wicket object model");
			setDefaultModel(backupAdminModel);
			add(new FeedbackPanel("feedback"));

			// Bound through the compound model to emailOnFailureOnly: "always" stores false and
			// "failureonly" stores true.
			final RadioGroup<Boolean> notifyPref = new RadioGroup<>("emailOnFailureOnly");
			notifyPref.add(new Radio<>("always", new Model<>(false)));
			notifyPref.add(new Radio<>("failureonly", new Model<>(true)));
			final TextField<String> additionalEmails = new TextField<>("additionalEmails");

			final Request request = RequestCycle.get().getRequest();
			final Url hostInfo = request.getOriginalUrl();
			final String landingPage;
			try
			{
				landingPage = new URL(hostInfo.getProtocol(), hostInfo.getHost(), hostInfo.getPort(), servletRequest.getContextPath() + "/admin").toExternalForm();
			}
			catch (final MalformedURLException e)
			{
				throw new RuntimeException(e);
			}

			// paymentSettings is shown only before activation and cancelPayment only after it, as
			// set in the branches below.
			final WebMarkupContainer paymentSettings = new WebMarkupContainer("paymentSettings");
			final WebMarkupContainer cancelPayment = new WebMarkupContainer("cancelPayment");

			// The logout address carries the URL-encoded landing page as its return parameter.
			final String logoutUrl = IOUtils.urlEncoded("https://payments.backupvendor.example/logout?logout_uri=%s", landingPage);
			final Link<Void> amazonLogoutLink = new Link<>("amazonLogoutLink") {
				@Override
				public void onClick()
				{
					try
					{
						// Logout runs before the redirect, so if it throws FeedbackException no
						// redirect happens and the message is shown instead.
						backupAdminModel.getObject().logout();
						getRequestCycle().setResponsePage(new RedirectPage(logoutUrl));
					}
					catch (final FeedbackException e)
					{
						log.log(Level.WARNING, e.getMessage(), e);
						error(ExceptionUtils.exceptionToMessage(e, true));
					}
				}
			};
			cancelPayment.add(amazonLogoutLink);

			final BackupManager backupManager = backupAdminModel.getObject().getBackupManager();
			final String bucketName = backupManager.getBucketName();
			// Shows the region's location, or placeholder text when the backup manager has no
			// region.
			cancelPayment.add(new Label("actualRegionLocation", backupManager.getRegion().map(Region::getLocation).orElse("<No region set>")));

			cancelPayment.add(new Label("bucketId", bucketName));
			final WebMarkupContainer loginButton = new WebMarkupContainer("loginButton");
			final WebMarkupContainer loginButton2 = new WebMarkupContainer("loginButton2");
			// Both login containers are attached whatever the activation state; the branches below
			// add their child links.
			paymentSettings.add(loginButton);
			cancelPayment.add(loginButton2);
			if (backupAdminModel.getObject().isActivated())
			{
				paymentSettings.setVisibilityAllowed(false);
				cancelPayment.setVisibilityAllowed(true);
				// In the activated branch the payment link is built with the fixed region value
				// "usEast1" instead of a measured region.
				final String paymentHref = IOUtils.urlEncoded("https://payments.backupvendor.example/?redirect=%s&region=%s", landingPage, "usEast1");
				loginButton.add(new ExternalLink("paymentLink", paymentHref));
				loginButton2.add(new ExternalLink("paymentLink2", paymentHref));
			}
			else
			{
				paymentSettings.setVisibilityAllowed(true);
				cancelPayment.setVisibilityAllowed(false);
				try
				{
					dt.markTime("Checking region latency");
					// Index 0 of the returned list is used below as the preselected, closest
					// region.
					final List<Region> regions = Region.getRegionsByLatency(5, 3000, 4, false);
					if (regions.isEmpty())
					{
						error("Amazon AWS is not currently accessible; check your network connection and try again");
						loginButton.add(new Label("regionCode", "Unknown"));

						// With no reachable region, an empty payment link is still added but
						// hidden, so the paymentLink component exists while nothing clickable is
						// shown.
						final ExternalLink paymentLink = new ExternalLink("paymentLink", "");
						loginButton.add(paymentLink);
						paymentLink.setVisible(false);
					}
					else
					{
						dt.markTime("Rendering SafetyNetCentral payment link");
						//TODO: At some point, we should use regionCode passed in via parameters
						final Model<Region> closestRegionModel = Model.of(regions.get(0));
						final DropDownChoice<Region> regionChoice = new DropDownChoice<>("regionCode", closestRegionModel, regions);
						regionChoice.setOutputMarkupPlaceholderTag(true);
						loginButton.add(regionChoice);

						final String paymentHref = IOUtils.urlEncoded("https://payments.backupvendor.example/?redirect=%s&region=%s", landingPage, closestRegionModel.getObject().name());
						loginButton.add(new ExternalLink("paymentLink", paymentHref));
						loginButton2.add(new ExternalLink("paymentLink2", paymentHref));
					}
				}
				catch (final InterruptedException e)
				{
					throw new RuntimeException(e);
				}
			}

			final Button updateInfo = new Button("updateInfo");

			// Converts between days in the form and milliseconds in the model, for example "7"
			// becomes 7 × 86,400,000 = 604,800,000. The reverse uses integer division, so 1.5 days
			// of milliseconds displays as "1".
			final IConverter<Long> daysToMilliseconds = new IConverter<>() {
				@Override
				public Long convertToObject(final String value, final Locale locale)
				{
					return Long.parseLong(value) * MS_PER_DAY;
				}

				@Override
				public String convertToString(final Long value, final Locale locale)
				{
					return String.valueOf(value / MS_PER_DAY);
				}
			};
			// Overrides getConverter so this field uses the days converter whatever type is
			// requested.
			final TextField<Long> daysBeforeDelete = new TextField<>("timeBeforeDeletion", Long.class) {
				@Override
				public IConverter<Long> getConverter(final Class type)
				{
					return daysToMilliseconds;
				}
			};

			// The list is resolved through the compound model property backupFolders, and each row
			// gets the folder's absolute path and its own Remove button.
			final ListView<File> backupFolders = new ListView<>("backupFolders") {
				@Override
				protected void populateItem(final ListItem item)
				{
					final File eachBackupDir = (File)item.getModelObject();
					item.add(new Label("absolutePath", new Model<>(eachBackupDir.getAbsolutePath())));
					item.add(new Button("remove") {
						@Override
						public void onSubmit()
						{
							// Reads the admin object from the page model at submit time and
							// removes the folder captured for this row.
							final BackupManager.BackupAdmin admin = (BackupManager.BackupAdmin) Administer.this.getDefaultModel().getObject();
							admin.removeBackupFolder(eachBackupDir);
						}
					});
				}
			};

			@SuppressWarnings("unchecked")
			final TextField<String> additionalPath = new TextField<>("additionalPath", new Model<>());

			final Form<Void> form = new Form<>("form") {
				@Override
				protected void onSubmit()
				{
					try
					{
						final BackupManager.BackupAdmin admin = (BackupManager.BackupAdmin) Administer.this.getDefaultModel().getObject();

						final String newPath = additionalPath.getValue();
						if ((newPath != null) && !newPath.isEmpty())
						{
							// On Mac the entered path is resolved under the first filesystem root;
							// elsewhere it is used as given, so a relative path resolves against
							// the working directory.
							final File newDir = Platform.isMac()
									? new File(File.listRoots()[0].getAbsolutePath(), newPath)
									: new File(newPath);
							final String absPath = newDir.getAbsolutePath();
							// Checks run in order (exists, is a directory, readable), and only the
							// first failure is reported; the folder is added only if all three
							// pass.
							if (!newDir.exists())
							{
								error("Directory " + absPath + " does not exist.");
							}
							else if (!newDir.isDirectory())
							{
								error(absPath + " is not a directory.");
							}
							else if (!newDir.canRead())
							{
								error("Cannot read directory at " + absPath);
							}
							else
							{
								admin.addBackupFolder(newDir);
								additionalPath.setModelObject(null);
							}
						}
						// Shown even when a path check above failed, because error() does not end
						// the method and the bound fields were already updated by form processing.
						info("Your details have been updated");
					}
					catch (final Exception e)
					{
						log.log(Level.SEVERE, "Error submitting form", e);
						// Rethrown after logging, so the application's exception listener puts the
						// message on this page.
						throw e;
					}
				}
			};
			add(form);
			form.add(new Label("versionString", DeploymentInfo.getApplicationInstance().getSummary()));
			form.add(notifyPref);
			form.add(additionalEmails);
			form.add(paymentSettings);
			form.add(cancelPayment);
			form.add(daysBeforeDelete);
			form.add(backupFolders);
			form.add(additionalPath);
			form.add(updateInfo);
			// Makes pressing Enter submit through updateInfo.
			form.setDefaultButton(updateInfo);

			@SuppressWarnings("unchecked") final Panel form2 = new PriceCalculatorForm("estimatorForm");
			// The estimator panel is added to the page outside the form.
			add(form2);
		}
	}

	@Override
	protected void onConfigure()
	{
		// Repeats the sign-in check on every request, which covers a session that signed out after
		// this page instance was built.
		super.onConfigure();

		final AuthenticatedWebApplication app = (AuthenticatedWebApplication) AuthenticatedWebApplication.get();
		if (!AuthenticatedWebSession.get().isSignedIn()) {
			// Intercept
			app.restartResponseAtSignInPage();
		}
	}

	@Override
	protected void onBeforeRender()
	{
		super.onBeforeRender();
	}
}
