/*
 * Stand-in for FileMaker Server's Admin API (v2), the calls that com.nortetix.fmapi.AdminClient
 * makes, over HTTPS with a self-signed certificate made at start (by the JDK's keytool). FileMaker
 * Server itself is not rebuilt: this only knows one admin user and password and "hosts" the
 * .fmp12 files of a folder, with an open or closed status for each:
 *   POST   /fmi/admin/api/v2/user/auth            Basic auth -> token (401, code 212, when wrong)
 *   DELETE /fmi/admin/api/v2/user/auth/{token}    sign out
 *   GET    /fmi/admin/api/v2/databases            id, filename, folder, status (NORMAL or CLOSED)
 *   PATCH  /fmi/admin/api/v2/databases/{id}       {"status":"CLOSED"|"OPENED"}
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.FileMakerServerStub -Dexec.args="443 USER PASSWORD FOLDER"
 */
package com.nortetix.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class FileMakerServerStub implements AutoCloseable
{
    private static final String API = "/fmi/admin/api/v2";
    private static final ObjectMapper json = new ObjectMapper();

    private final HttpsServer server;
    private final String user;
    private final String password;
    private final File folder;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> closedFiles = ConcurrentHashMap.newKeySet();
    /** Each status change, as "CLOSED Sales.fmp12", in order. */
    private final List<String> statusChanges = new CopyOnWriteArrayList<>();

    public FileMakerServerStub(int port, String user, String password, File folder) throws IOException, GeneralSecurityException, InterruptedException
    {
        this.user = user;
        this.password = password;
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext(API, this::handle);
        server.start();
    }

    private static SSLContext selfSignedContext() throws IOException, GeneralSecurityException, InterruptedException
    {
        File keystore = File.createTempFile("filemaker-stub", ".p12");
        keystore.delete();
        keystore.deleteOnExit();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getAbsolutePath(),
                "-storepass", "stand-in", "-keypass", "stand-in").redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0)
        {
            throw new IOException("keytool could not make a certificate");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore))
        {
            store.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public List<String> getStatusChanges()
    {
        return statusChanges;
    }

    public boolean isOpen(String fileName)
    {
        return !closedFiles.contains(fileName);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            String path = exchange.getRequestURI().getPath().substring(API.length());
            String method = exchange.getRequestMethod();
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            if (path.equals("/user/auth") && method.equals("POST"))
            {
                String expected = "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8));
                if (!authorization.equals(expected))
                {
                    answer(exchange, 401, "212", "Invalid user account and/or password; please try again", Map.of());
                    return;
                }
                String token = UUID.randomUUID().toString();
                // A token here stays valid until it is signed out; FileMaker Server's Admin API
                // lets a token expire after a time without use.
                tokens.add(token);
                answer(exchange, 200, "0", "OK", Map.of("token", token));
            }
            else if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring("Bearer ".length())))
            {
                answer(exchange, 401, "952", "Invalid FileMaker Data API token", Map.of());
            }
            else if (path.startsWith("/user/auth/") && method.equals("DELETE"))
            {
                tokens.remove(path.substring("/user/auth/".length()));
                answer(exchange, 200, "0", "OK", Map.of());
            }
            else if (path.equals("/databases") && method.equals("GET"))
            {
                List<Map<String, Object>> databases = new ArrayList<>();
                hosted().forEach((id, file) -> databases.add(Map.of("id", id, "filename", file.getName(),
                        "folder", folder.getAbsolutePath() + '/', "status", isOpen(file.getName()) ? "NORMAL" : "CLOSED")));
                answer(exchange, 200, "0", "OK", Map.of("databases", databases, "totalDBCount", databases.size()));
            }
            else if (path.startsWith("/databases/") && method.equals("PATCH"))
            {
                File file = hosted().get(path.substring("/databases/".length()));
                String status = String.valueOf(json.readTree(exchange.getRequestBody()).path("status").asText());
                if (file == null || !(status.equals("CLOSED") || status.equals("OPENED")))
                {
                    answer(exchange, 400, "10904", "Unknown database or status", Map.of());
                    return;
                }
                if (status.equals("CLOSED"))
                {
                    closedFiles.add(file.getName());
                }
                else
                {
                    closedFiles.remove(file.getName());
                }
                statusChanges.add(status + ' ' + file.getName());
                answer(exchange, 200, "0", "OK", Map.of("status", status.equals("CLOSED") ? "CLOSED" : "NORMAL"));
            }
            else
            {
                answer(exchange, 404, "956", "Unknown request", Map.of());
            }
        }
    }

    /**
     * The folder's .fmp12 files by id, their position in name order counting from 1.
     */
    private Map<String, File> hosted()
    {
        Map<String, File> databases = new TreeMap<>();
        // The folder is read again on each call, so adding or removing a .fmp12 file renumbers the
        // files after it in name order; FileMaker Server keeps the id it gave a hosted file.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".fmp12"));
        if (files != null)
        {
            java.util.Arrays.sort(files);
            for (int i = 0; i < files.length; i++)
            {
                databases.put(String.valueOf(i + 1), files[i]);
            }
        }
        return databases;
    }

    private static void answer(HttpExchange exchange, int status, String code, String text, Map<String, Object> response) throws IOException
    {
        JsonAnswer.send(exchange, status, Map.of("messages", List.of(Map.of("code", code, "text", text)), "response", response));
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        new FileMakerServerStub(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
        System.out.println("FileMaker Server stand-in listening on https://localhost:" + args[0]);
    }
}
