/*
 * Loads build.properties from this class's package once, when the class is first used, and keeps
 * its buildNumber value; a missing or unreadable file makes class loading fail.
 */
package com.t4l.debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build this program came from.
 */
public class BuildInfo {

    /** The build number, read from build.properties beside this class. */
    public static final String buildNumber = read("buildNumber");

    private static String read(String key) {
        final Properties p = new Properties();
        final InputStream in = BuildInfo.class.getResourceAsStream("build.properties");
        if (in == null) {
            throw new IllegalStateException("build.properties is missing");
        }
        try {
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        return p.getProperty(key);
    }
}
