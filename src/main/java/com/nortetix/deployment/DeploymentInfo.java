/*
 * Reads the build's name and version from a properties resource once, on first use, and formats
 * them as one line.
 */
package com.nortetix.deployment;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The application's name and version, written into deployment.properties by the build.
 */
public class DeploymentInfo
{
    private static DeploymentInfo applicationInstance;

    private final Properties properties = new Properties();

    private DeploymentInfo()
    {
        // The name has no leading slash, so it is looked up next to this class, in its package's
        // folder.
        try (InputStream in = DeploymentInfo.class.getResourceAsStream("deployment.properties"))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * If loading throws, nothing is stored, so the next call tries again.
     */
    public static synchronized DeploymentInfo getApplicationInstance()
    {
        if (applicationInstance == null)
        {
            applicationInstance = new DeploymentInfo();
        }
        return applicationInstance;
    }

    public String getSummary()
    {
        // A missing key shows as the word null in the text.
        return properties.getProperty("name") + " version " + properties.getProperty("version");
    }
}
