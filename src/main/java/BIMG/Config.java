/*
 * Loads the settings once from a Properties XML file and answers string lookups that each carry
 * their own default.
 */
package BIMG;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings: a java.util.Properties XML file, whose keys may hold spaces.
 */
public class Config {
    private final Properties properties = new Properties();

    public Config(String fileName) {
        try (InputStream in = new FileInputStream(fileName)) {
            properties.loadFromXML(in);
        } catch (IOException e) {
            System.err.println("Settings file " + fileName + " not read: " + e.getMessage());
        }
    }

    public String getStringProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
