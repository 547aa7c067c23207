/*
 * Stand-in for the vendor framework's floating-feature source, which is not available off the
 * device. A feature's value comes from the Java system property of the same name, else from the
 * properties file named by the system property "floating_feature.file"; a feature defined by
 * neither has no value.
 */
package com.samsung.android.feature;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SemFloatingFeature {
    private static final String FILE_PROPERTY = "floating_feature.file";

    private static final SemFloatingFeature INSTANCE = new SemFloatingFeature();

    public static SemFloatingFeature getInstance() {
        return INSTANCE;
    }

    public String getString(String tag, String defaultValue) {
        String value = System.getProperty(tag);
        if (value == null) {
            value = readFile().getProperty(tag);
        }
        return value != null ? value : defaultValue;
    }

    private static Properties readFile() {
        Properties properties = new Properties();
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null) {
            try (InputStream inputStream = new FileInputStream(file)) {
                properties.load(inputStream);
            } catch (IOException e) {
                // an unreadable file defines no feature
            }
        }
        return properties;
    }
}
