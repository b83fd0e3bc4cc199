/*
 * Resolves resource names to URLs and loads them as text or images, taking either a ClassLoader or
 * a Class as the base. Names that parse as absolute URIs bypass the base; other names go to the
 * loader or class lookup. Load failures surface as MissingResourceException carrying the name as
 * key and the original error as cause.
 */
package com.calravia.util;

import com.calravia.io.IOUtils;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.util.MissingResourceException;

import javax.imageio.ImageIO;

public class Resources {

    private Resources() {
    }

    public static URL getResource(ClassLoader loader, String name) {
        // An absolute URI has a scheme, such as file: or http:, and is used as is.
        final URI uri = URIs.toURI(name);
        if (uri.isAbsolute()) {
            return URIs.toURL(uri);
        } else {
            return loader.getResource(name);
        }
    }

    public static URL getResource(Class<?> cls, String name) {
        final URI uri = URIs.toURI(name);
        if (uri.isAbsolute()) {
            return URIs.toURL(uri);
        } else {
            // Class.getResource resolves a name relative to the class's package unless it starts
            // with /.
            return cls.getResource(name);
        }
    }

    public static MissingResourceException missingResourceException(String message,
                                                                    String class_name,
                                                                    String key,
                                                                    Throwable cause) {
        final MissingResourceException exc = new MissingResourceException(message, class_name, key);
        exc.initCause(cause);
        return exc;
    }

    public static String getText(ClassLoader loader, String name) {
        final URL url = getResource(loader, name);
        try {
            return IOUtils.toString(url);
        } catch (final Exception exc) {
            final String message = String.format("can't load text resource %s from %s", name, loader);
            // No class name exists for a loader, so an empty one is passed.
            throw missingResourceException(message, "", name, exc);
        }
    }

    public static String getText(Class<?> cls, String name) {
        final URL url = getResource(cls, name);
        try {
            return IOUtils.toString(url);
        } catch (final Exception exc) {
            final String message = String.format("can't load text resource %s from %s", name, cls);
            throw missingResourceException(message, cls.getName(), name, exc);
        }
    }

    public static BufferedImage getImage(ClassLoader loader, String name) {
        final URL url = getResource(loader, name);
        try {
            // ImageIO.read returns null rather than throwing when no registered reader can decode
            // the data, so callers may receive null.
            return ImageIO.read(url);
        } catch (final Exception exc) {
            final String message = String.format("can't load image resource %s from %s", name, loader);
            throw missingResourceException(message, "", name, exc);
        }
    }

    public static BufferedImage getImage(Class<?> cls, String name) {
        final URL url = getResource(cls, name);
        try {
            return ImageIO.read(url);
        } catch (final Exception exc) {
            final String message = String.format("can't load image resource %s from %s", name, cls);
            throw missingResourceException(message, cls.getName(), name, exc);
        }
    }

    public static String getBundleName(Class<?> cls, String name) {
        // For example a class in package a.b with name "Text" gives "a.b.resources.Text".
        return cls.getPackage().getName() + ".resources." + name;
    }
}
