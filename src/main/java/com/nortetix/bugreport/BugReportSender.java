/*
 * Builds and sends a plain-text email about a problem a user reported. The constructor takes the
 * report's fields, and setToAddress and setLogDate add the recipients and the log day. send puts
 * the deployment summary and the fields into the message body and uses the reporter's email as the
 * reply-to address. Null fields are written as empty text.
 */
package com.nortetix.bugreport;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import com.nortetix.core.AppSettings;
import com.nortetix.deployment.DeploymentInfo;
import com.nortetix.shared.StringUtils;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Mails a user's problem report, with the application's version, through SMTP at the setting
 * mail.smtp.host (port mail.smtp.port).
 */
public class BugReportSender
{
    private final DeploymentInfo deploymentInfo;
    private final String name;
    private final String email;
    private final String error;
    private final String description;
    private final String phone;
    /**
     * Empty unless set; with no recipients, Transport.send fails, and the failure reaches the
     * caller as IOException.
     */
    private List<String> toAddress = List.of();
    /**
     * Null means not given, and the body then says so.
     */
    private Date logDate;

    public BugReportSender(DeploymentInfo deploymentInfo, String name, String email, String error, String description, String phone)
    {
        this.deploymentInfo = deploymentInfo;
        this.name = name;
        this.email = email;
        this.error = error;
        this.description = description;
        this.phone = phone;
    }

    public void setToAddress(List<String> toAddress)
    {
        this.toAddress = toAddress;
    }

    /**
     * The day of the log that shows the problem.
     */
    public void setLogDate(Date logDate)
    {
        this.logDate = logDate;
    }

    public void send() throws IOException
    {
        Properties properties = new Properties();
        // The SMTP host and port default to localhost and 25 when not set.
        properties.put("mail.smtp.host", AppSettings.get("mail.smtp.host", "localhost"));
        properties.put("mail.smtp.port", AppSettings.get("mail.smtp.port", "25"));
        try
        {
            MimeMessage message = new MimeMessage(Session.getInstance(properties));
            // The sender comes from the setting mail.from, with a fixed default.
            message.setFrom(new InternetAddress(AppSettings.get("mail.from", "safetynet@backupvendor.example")));
            try
            {
                // InternetAddress.parse accepts a comma-separated list, so the reply may go to
                // several addresses.
                message.setReplyTo(InternetAddress.parse(StringUtils.emptyStringForNull(email)));
            }
            catch (AddressException e)
            {
                // The report is still sent without a reply address
            }
            for (String address : toAddress)
            {
                // Each address is parsed on its own; one malformed address fails the whole send
                // with IOException.
                message.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
            }
            message.setSubject("Problem report: " + StringUtils.emptyStringForNull(error));
            // The format %tm/%<td/%<tY reuses its one argument for the month, the day and the
            // four-digit year.
            message.setText(deploymentInfo.getSummary() + StringUtils.CR + StringUtils.CR
                    + "Name: " + StringUtils.emptyStringForNull(name) + StringUtils.CR
                    + "Email: " + StringUtils.emptyStringForNull(email) + StringUtils.CR
                    + "Phone: " + StringUtils.emptyStringForNull(phone) + StringUtils.CR
                    + "Log date: " + (logDate == null ? "not given" : String.format("%tm/%<td/%<tY", logDate)) + StringUtils.CR
                    + "Error: " + StringUtils.emptyStringForNull(error) + StringUtils.CR + StringUtils.CR
                    + StringUtils.emptyStringForNull(description));
            Transport.send(message);
        }
        catch (MessagingException e)
        {
            // Mail errors are wrapped, so callers only deal with IOException.
            throw new IOException("Could not send the problem report", e);
        }
    }
}
