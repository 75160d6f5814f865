/*
 * Sets up the Wicket application. init creates a backup manager named after the servlet context,
 * starts one background thread that runs the manager's loop, mounts the page paths, sets a
 * 120-minute request timeout and adds a listener that logs exceptions and shows their cause on the
 * current page. The thread is held in a static field, so a second init in the same JVM fails while
 * it is still set. onDestroy interrupts and joins that thread, then shuts down the HSQLDB database
 * through the manager. Sessions and the sign-in and home pages are supplied by the overrides
 * below.
 */
package com.nortetix.safetynet;

import com.nortetix.bugreport.SwingExceptionHandler;
import com.nortetix.core.AppSettings;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.infrastructure.LogUtils;
import com.nortetix.s3backup.BackupManager;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.shared.ExceptionUtils;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.wicket.Session;
import org.apache.wicket.authroles.authentication.AbstractAuthenticatedWebSession;
import org.apache.wicket.authroles.authentication.AuthenticatedWebApplication;
import org.apache.wicket.core.request.handler.IPageRequestHandler;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.protocol.http.WebApplication;
import org.apache.wicket.request.IRequestHandler;
import org.apache.wicket.request.Request;
import org.apache.wicket.request.Response;
import org.apache.wicket.request.cycle.AbstractRequestCycleListener;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.util.time.Duration;

public class Application extends AuthenticatedWebApplication
{
	private static final Logger log = Logger.getLogger(com.nortetix.safetynet.Application.class.getName());

	/**
	 * Created in init and used by the backup thread, getBackupManager and onDestroy; it is null
	 * before init runs.
	 */
	private BackupManager backupManager;
	/**
	 * Static, so it is shared by every instance of this class; init refuses to start another
	 * thread while it is set, and interruptBackup clears it only after a successful join.
	 */
	private static Thread backupThread;		// Note that we have a singleton here; only run one backup thread
	/**
	 * Starts true and is read and written only through the static accessors below.
	 */
	private static boolean isServer = true; // Hmm, default to true!

	@SuppressWarnings("Convert2Lambda")
	@Override
	protected void init()
	{
		log.info("Starting SafetyNet");
		//noinspection ConstantConditions
		log.info(DeploymentInfo.getApplicationInstance().getSummary() + StringUtils.CR + LogUtils.getSystemInfo());
		log.info("Disabling serialization");
		// Installed for all threads, so the errors and runtime exceptions that the backup thread
		// rethrows end up here.
		Thread.setDefaultUncaughtExceptionHandler(new SwingExceptionHandler());

		try
		{
			// Uses the servlet context's name, or the supplied default when none is found.
			final String contextName = ServletUtil.getContextName(getServletContext(), "SafetyNet");
			backupManager = new BackupManager(contextName);
		}
		catch (final IOException e)
		{
			// A failure to create the backup manager is fatal, and init aborts with an unchecked
			// exception.
			final IllegalStateException ise = new IllegalStateException("Could not create SafetyNet backup folder", e);
			log.log(Level.SEVERE, ise.getMessage(), e);
			throw ise;
		}

		// This check runs after the backup manager has been created.
		if (backupThread != null)
			throw new IllegalStateException("There is already a SafetyNet thread running; cannot start another one");
		// Settings are initialized before the thread starts, so the backup loop runs only after
		// them.
		AppSettings.init();
		backupThread = new Thread("BackupManager") {
			@Override
			public void run()
			{
				// An interrupt ends the loop quietly; an Error or RuntimeException is logged and
				// rethrown to the default handler, and the finally block logs the exit in every
				// case.
				try
				{
					log.info("Starting BackupManager thread");
					backupManager.run();
				}
				catch (final InterruptedException e)
				{
					log.info("BackupManager thread was interrupted, exiting runloop");
				}
				catch (final Error e)
				{
					log.log(Level.SEVERE, "Error occurred; exiting runloop", e);
					throw e;
				}
				catch (final RuntimeException e)
				{
					log.log(Level.SEVERE, "RuntimeException occurred; exiting runloop", e);
					throw e;
				}
				finally
				{
					log.info("Exited BackupManager thread");
				}
			}
		};
		backupThread.start();

		mountPage("manage", ManageFiles.class);
		mountPage("help", HelpPage.class);
		mountPage("login", LoginPage.class);
		mountPage("admin", Administer.class);

		WebApplication.get().getRequestCycleSettings().setTimeout(Duration.minutes(120));

		getRequestCycleListeners().add(new AbstractRequestCycleListener() {
			@Override
			public IRequestHandler onException(final RequestCycle cycle, final Exception ex)
			{
				// Finds this cycle's page handler, which can be null.
				final IPageRequestHandler handler = cycle.find(IPageRequestHandler.class);
				log.log(Level.SEVERE, "Error occurred for page handler " + handler, ex);

				// can be null e.g. for static resources
				if (handler != null && handler.isPageInstanceCreated())
				{
					WebPage page = (WebPage) handler.getPage();
					// Normally there will be an exception wrapping the actual one
					// that we want to display.
					final Throwable errorToDisplay = ex.getCause() == null
							? ex
							: ex.getCause();
					page.error(ExceptionUtils.exceptionToMessage(errorToDisplay, true));
				}

				// Returning the page handler renders the page again with the error; a null handler
				// leaves the exception to Wicket's default handling.
				return handler;
			}
		});
	}

	@Override
	protected Class<? extends AbstractAuthenticatedWebSession> getWebSessionClass()
	{
		return SafetyNetSession.class;
	}


	@Override
	protected Class<? extends WebPage> getSignInPageClass() {
		return LoginPage.class;
	}

	@Override
	public Class<? extends WebPage> getHomePage()
	{
		return HelpPage.class;
	}

	@Override
	protected void onDestroy()
	{
		log.info("onDestroy called in Application");
		// Stops the backup thread before the database shuts down, so the loop is no longer running
		// when HSQLDB closes.
		interruptBackup();
		backupManager.shutdownHSQLDB("Shutting down HSQLDB on application exit");
	}

	@SuppressWarnings("WeakerAccess")
	public static void interruptBackup()
	{
		// Acts only on a live thread and waits for it with an unbounded join; if this wait is
		// interrupted, the field stays set.
		if ((backupThread != null) && backupThread.isAlive())
		{
			backupThread.interrupt();
			try
			{
				log.info("Waiting for SafetyNet BackupManager to stop (Thread " + backupThread.getName() + ")");
				backupThread.join();
				log.info("SafetyNet is stopped.");
				backupThread = null;
			}
			catch (final InterruptedException e)
			{
				log.info("Application was interrupted while waiting for BackupManager to shut down.");
			}
		} else
			log.info("No need to interrupt backup; thread is already stopped");
	}

	@Override
	public Session newSession(final Request request, final Response response)
	{
		// Builds the session directly from the request.
		return new SafetyNetSession(request);
	}

	@SuppressWarnings("SuspiciousGetterSetter")
	public BackupManager getBackupManager()
	{
		return backupManager;
	}

	@SuppressWarnings("unused")
	public static void setIsServer(final boolean server)
	{
		Application.isServer = server;
	}

	@SuppressWarnings("unused")
	public static boolean isServer()
	{
		return isServer;
	}
}
