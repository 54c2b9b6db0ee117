package ru.cft.platform.configuration.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SettingHelper {

    // Read from the classpath: a file earlier on the classpath takes the place of the shipped one.
    private static final String SETTINGS = "uploader.properties";

    /**
     * The URL, the user and the encrypted password of a schema, from its keys SCHEMA.url,
     * SCHEMA.user and SCHEMA.password in the settings file
     */
    public static String[] parseConfig(String schema) {
        Properties settings = new Properties();
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(SETTINGS)) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + SETTINGS, e);
        }
        String[] config = { settings.getProperty(schema + ".url"), settings.getProperty(schema + ".user"), settings.getProperty(schema + ".password") };
        if (config[0] == null || config[1] == null || config[2] == null) {
            throw new IllegalArgumentException("No url, user or password for schema " + schema + " in " + SETTINGS);
        }
        return config;
    }
}
