package com.nortetix.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's settings: a system property of the same name wins over the properties file, which
 * is the file named by the system property "appSettings", else appsettings.properties on the
 * classpath.
 */
public final class AppSettings
{
    private static final Logger log = Logger.getLogger(AppSettings.class.getName());

    private static Properties properties = new Properties();

    private AppSettings() {}

    public static synchronized void init()
    {
        Properties loaded = new Properties();
        String file = System.getProperty("appSettings");
        try (InputStream in = file != null ? new FileInputStream(file) : AppSettings.class.getResourceAsStream("/appsettings.properties"))
        {
            if (in != null)
            {
                loaded.load(in);
            }
        }
        catch (IOException e)
        {
            log.log(Level.WARNING, "Could not read settings from " + file, e);
        }
        properties = loaded;
    }

    public static synchronized String get(String key, String defaultValue)
    {
        return System.getProperty(key, properties.getProperty(key, defaultValue));
    }
}
