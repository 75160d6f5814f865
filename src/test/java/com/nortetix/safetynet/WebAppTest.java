package com.nortetix.safetynet;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.nortetix.aws.S3Server;
import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import org.apache.jasper.servlet.JasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The application deployed from src/main/webapp in a servlet container, as jetty:run deploys it.
 */
class WebAppTest
{
    @TempDir
    File temp;

    @Test
    void bugReportFormReachesSupportAndEveryResponseCarriesCorsHeaders() throws Exception
    {
        try (SafetyNetStandIns standIns = new SafetyNetStandIns(temp))
        {
            int port = S3Server.freePort();
            Server server = new Server(port);
            WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
            // Parent-first class loading makes the webapp use the test classpath's copies of
            // shared classes instead of loading its own.
            webapp.setParentLoaderPriority(true);
            // Registers Jasper so the container can compile and serve the JSP pages, including
            // bugreport.jsp.
            webapp.addServletContainerInitializer(new JasperInitializer());
            server.setHandler(webapp);
            server.start();
            try
            {
                HttpClient client = HttpClient.newHttpClient();
                String base = "http://localhost:" + port + "/";
                // Sends an Origin header; the assertions expect this exact value echoed back with
                // credentials allowed.
                HttpResponse<String> help = client.send(HttpRequest.newBuilder(URI.create(base + "help"))
                        .header("Origin", "http://localhost:8080").build(), HttpResponse.BodyHandlers.ofString());
                assertTrue(help.body().contains("bugreport.jsp"), help.body());
                assertEquals("http://localhost:8080", help.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
                assertEquals("true", help.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));

                HttpResponse<String> form = client.send(HttpRequest.newBuilder(URI.create(base + "bugreport.jsp"))
                        .header("Origin", "http://localhost:8080").build(), HttpResponse.BodyHandlers.ofString());
                assertEquals("http://localhost:8080", form.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
                // Captures the action of the first post form; it is resolved against the base URL
                // when posting.
                Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(form.body());
                assertTrue(action.find(), form.body());
                List<String> fields = new ArrayList<>();
                // Collects every name attribute in document order, so adding, removing or
                // reordering a named element in the form breaks the equality below.
                Matcher field = Pattern.compile("name=\"([^\"]+)\"").matcher(form.body());
                while (field.find())
                {
                    fields.add(field.group(1));
                }
                assertEquals(List.of("sessionId", "name", "email", "phone", "error", "logDate", "description"), fields);

                // A LinkedHashMap keeps insertion order, so the encoded body lists the fields in
                // the same order as the form.
                Map<String, String> report = new LinkedHashMap<>();
                report.put("sessionId", "session-1");
                report.put("name", "Pat");
                report.put("email", "pat@vendor-one.example");
                report.put("phone", "555-0100");
                report.put("error", "Backup failed");
                report.put("logDate", "03/05/2026");
                report.put("description", "The nightly backup stopped.");
                HttpResponse<String> sent = post(client, base + action.group(1), report);
                assertTrue(sent.body().contains("Your problem report has been emailed to support@vendor-two.example"), sent.body());
                // GreenMail keeps one copy per recipient mailbox; index 0 is the first copy of
                // this report.
                MimeMessage mail = standIns.mail.getReceivedMessages()[0];
                // Both addresses are expected in the To header, support first and then the
                // reporter.
                assertEquals(List.of("support@vendor-two.example", "pat@vendor-one.example"),
                        java.util.Arrays.stream(mail.getRecipients(Message.RecipientType.TO)).map(Object::toString).toList());
                assertTrue(((String) mail.getContent()).contains("Log date: 03/05/2026"));

                // The second report uses a reporter address in another domain and a log date that
                // is not a date.
                report.put("email", "sam@elsewhere.example");
                report.put("logDate", "yesterday");
                post(client, base + action.group(1), report);
                // One copy per recipient: the first report reached two mailboxes and the second
                // reached one, so 2 + 1 = 3.
                assertEquals(3, standIns.mail.getReceivedMessages().length);
                // Index 1 among support-domain copies is the second report; the expected To list
                // shows the reporter was not added this time.
                MimeMessage second = standIns.mail.getReceivedMessagesForDomain("vendor-two.example")[1];
                assertEquals(List.of("support@vendor-two.example"),
                        java.util.Arrays.stream(second.getRecipients(Message.RecipientType.TO)).map(Object::toString).toList());
                // An unparseable log date is expected to appear as "not given" in the mail body.
                assertTrue(((String) second.getContent()).contains("Log date: not given"));
            }
            finally
            {
                // Stopping in finally releases the port and undeploys the webapp even when an
                // assertion fails, and that undeploy is what the thread check relies on.
                server.stop();
            }
            // Runs after the stop, so a BackupManager thread still alive here means undeploying
            // did not end it.
            assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("BackupManager") && thread.isAlive()));
        }
    }

    /**
     * Form-encodes only the values, in UTF-8, and joins pairs with '&'; keys are sent as they are,
     * so they must already be URL-safe, as the form's field names are.
     */
    private static HttpResponse<String> post(HttpClient client, String url, Map<String, String> fields) throws Exception
    {
        String body = fields.entrySet().stream()
                .map(e -> e.getKey() + '=' + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
        return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
