/*
 * Handles a POST from a problem report form and turns its parameters into an emailed report. It
 * always sends to the support address. It also copies the submitter when their email ends with one
 * of two domain suffixes. A log date is attached only if it parses. The reply is a fixed HTML
 * confirmation page.
 */
package com.nortetix.bugreport;

import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.servlet.ServletUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BugReportServlet extends HttpServlet
{
    private static final Logger log = Logger.getLogger(BugReportServlet.class.getName());

    @Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        String sessionId = request.getParameter("sessionId");

        log.info("BugReport doPost() called, sending problem report for sessionId "
            + sessionId);

        String logDateString = request.getParameter("logDate");

        BugReportSender sender = new BugReportSender(DeploymentInfo.getApplicationInstance(),
            request.getParameter("name"), request.getParameter("email"), request.getParameter("error"),
            request.getParameter("description"), request.getParameter("phone"));

		// Each recipient is added to this list, and the list is then handed to the sender.
		List<String> toAddress = new LinkedList<>();
		toAddress.add(this.getBugReportAddress());

		String email = request.getParameter("email");
		// A null email is skipped. Any address ending in either suffix is also copied on the
		// report.
		if (email != null && ((email.endsWith("vendor-one.example")) ||
			(email.endsWith("vendor-two.example"))))
            toAddress.add(email);
		
		sender.setToAddress(toAddress);

        try
        {
            // The date must be in month/day/year form with slashes. A missing or differently
            // formatted value is caught below. The failure is logged with all request parameters,
            // and the report is still sent without a log date.
            Date logDate = new SimpleDateFormat("MM/dd/yyyy").parse(logDateString);
            sender.setLogDate(logDate);
        }
        catch (Exception exc)
        {
            log.log(Level.WARNING, "Could not parse log date from string '" + logDateString + "'", exc);
            log.log(Level.WARNING, "All request parameters: " + ServletUtil.dumpRequestParameters(request.getParameterMap()));
        }

        sender.send();

        response.setContentType("text/html");
        response.getWriter().write("<html><head><title>Your problem report has been sent</title></head>" +
            "<body>Your problem report has been emailed to " + this.getBugReportAddress() + ". We " +
                "will respond to your report as soon as we are able.</body></html>");
    }

	/**
	 * Subclasses can override this to change both the recipient and the address shown on the
	 * confirmation page.
	 */
	protected String getBugReportAddress()
	{
		return "support@vendor-two.example";
	}
}
