/*
 * Stand-in for the sign-up and billing site's API (https://api.backupvendor.example/fetchUserInfo),
 * which hands a paid sign-up's account details to SafetyNet's admin page. Billing is not rebuilt:
 * by default this knows no sign-up and answers 404; a sign-up registered by a test's own call is
 * answered 402 (payment required) unless that call registered it as paid.
 *   POST /fetchUserInfo {"signupUuid": "..."} -> {"signupUuid": "...", "signupResult": {...}}
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.nortetix.stubs.SignupSiteStub -Dexec.args="PORT"
 * and point the setting signup.url at http://localhost:PORT/fetchUserInfo.
 */
package com.nortetix.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SignupSiteStub implements AutoCloseable
{
    private static final ObjectMapper json = new ObjectMapper();

    private record Signup(Map<String, String> signupResult, boolean paid) {}

    private final HttpServer server;
    private final Map<String, Signup> signups = new ConcurrentHashMap<>();

    public SignupSiteStub(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/fetchUserInfo", this::handle);
        server.start();
    }

    public String getUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/fetchUserInfo";
    }

    /**
     * Registers a sign-up with the account details it hands out (emailAddress, accessKey,
     * secretKey, bucketName, awsRegion) once paid.
     */
    public void registerSignup(String signupUuid, Map<String, String> signupResult, boolean paid)
    {
        signups.put(signupUuid, new Signup(signupResult, paid));
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try (exchange)
        {
            String signupUuid = json.readTree(exchange.getRequestBody()).path("signupUuid").asText();
            Signup signup = signups.get(signupUuid);
            int status = signup == null ? 404 : signup.paid() ? 200 : 402;
            JsonAnswer.send(exchange, status, status == 200
                    ? Map.of("signupUuid", signupUuid, "signupResult", signup.signupResult())
                    : Map.of("error", status == 404 ? "Unknown sign-up" : "The sign-up is not paid"));
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        SignupSiteStub stub = new SignupSiteStub(Integer.parseInt(args[0]));
        System.out.println("Sign-up site stand-in listening on " + stub.getUrl());
    }
}
