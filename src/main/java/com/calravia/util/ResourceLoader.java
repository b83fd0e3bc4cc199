/*
 * Collects resource URLs named in list files found at META-INF/resources/<name> across every
 * classpath location the loader sees. Each list names one resource path per line; each path is
 * resolved through the same loader and kept if found, with duplicates dropped in first-seen order.
 */
package com.calravia.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Load any resource folders inside the JAR or directory.
 */

public class ResourceLoader {

    private static final String RESOURCE_LIST_PREFIX = "META-INF/resources/";

    /**
     * Returns the next non-blank line with any text from # onward removed and the rest trimmed, or
     * null at end of input; for example "  icons/a.png  # logo" yields "icons/a.png".
     */
    private static String readLine (BufferedReader reader) throws IOException {
        final String comment = "#";
        String line;
        while ((line = reader.readLine()) != null) {
            final int i = line.indexOf(comment);
            if (i >= 0) {
                line = line.substring(0, i);
            }
            line = line.trim();
            if (line.length() > 0) {
                return line;
            }
        }
        return null;
    }

    public static Enumeration<URL> getResources (ClassLoader loader, String name) throws IOException {

        // Create list of all resources
        final Set<URL> resources = new LinkedHashSet<>();

        // Read resource lists in each directory
        final String list_uri = RESOURCE_LIST_PREFIX + name;
        Enumeration<URL> urls = loader.getResources(list_uri);
        while (urls.hasMoreElements()) {
            final URL url = urls.nextElement();
            final InputStream is = url.openStream();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            try {
                String uri;
                while ((uri = readLine(reader)) != null) {
                    // Paths resolve against the whole loader, not the JAR the list came from; a
                    // path that finds nothing is skipped silently.
                    final URL resource = loader.getResource(uri);
                    if (resource != null) {
                        resources.add(resource);
                    }
                }
            } finally {
                reader.close();
            }
        }

        // Return list
        return Collections.enumeration(resources);
    }
}
