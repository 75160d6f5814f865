package com.nortetix.safetynet;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.nortetix.aws.S3Server;
import com.nortetix.stubs.FileMakerServerStub;
import com.nortetix.stubs.SignupSiteStub;

/**
 * The stand-ins that SafetyNet reaches, on this machine, with the settings that point it at them:
 * S3 (bucket "backups"), SMTP, FileMaker Server (admin/secret, hosting the folder "Databases"),
 * and the sign-up site.
 */
class SafetyNetStandIns implements AutoCloseable
{
    /**
     * Account settings that match this setup: the keys are S3Server's constants and the bucket
     * name equals the one created in the constructor, so a backup run against this map finds the
     * bucket. Map.of makes it immutable.
     */
    static final Map<String, String> ACCOUNT = Map.of("emailAddress", "owner@customer.example", "accessKey", S3Server.ACCESS_KEY,
            "secretKey", S3Server.SECRET_KEY, "bucketName", "backups", "awsRegion", "us-east-1");

    /**
     * Folder handed to the FileMakerServerStub; database() writes files here.
     */
    final File databases;
    final S3Server s3;
    final GreenMail mail;
    final FileMakerServerStub fileMaker;
    final SignupSiteStub signupSite;

    SafetyNetStandIns(File temp) throws Exception
    {
        databases = new File(temp, "Databases");
        databases.mkdirs();
        s3 = new S3Server(new File(temp, "s3"), "backups");
        // The SMTP port comes from S3Server.freePort() rather than being fixed, and the system
        // property below reads it back from the running server.
        mail = new GreenMail(new ServerSetup(S3Server.freePort(), "localhost", "smtp"));
        mail.start();
        fileMaker = new FileMakerServerStub(443, "admin", "secret", databases);
        signupSite = new SignupSiteStub(0);
        // System properties are process-wide, so every one set here must also be listed in
        // close().
        System.setProperty("aws.endpoint", s3.getUrl());
        System.setProperty("safetynet.folder", new File(temp, "home").getAbsolutePath());
        System.setProperty("mail.smtp.host", "localhost");
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
        System.setProperty("signup.url", signupSite.getUrl());
    }

    /**
     * Creates or overwrites (Files.writeString truncates by default) a file in the served folder
     * and returns it.
     */
    File database(String name, String content) throws Exception
    {
        File file = new File(databases, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    @Override
    public void close() throws Exception
    {
        // Must list exactly the keys the constructor sets; a key left out would leak into later
        // tests in the same JVM.
        for (String setting : List.of("aws.endpoint", "safetynet.folder", "mail.smtp.host", "mail.smtp.port", "signup.url"))
        {
            System.clearProperty(setting);
        }
        // Stops in the reverse of start order: the sign-up site, which started last, stops first,
        // and S3, which started first, stops last.
        signupSite.close();
        fileMaker.close();
        mail.stop();
        s3.close();
    }
}
