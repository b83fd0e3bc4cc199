package com.calravia.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Conversions between URI strings, URIs, URLs and files, without checked exceptions.
 */

public final class URIs {

    private URIs () {
    }

    public static URI toURI (String uri) {
        return URI.create(uri);
    }

    /** A directory's URI ends in "/". */
    public static URI toURI (File file) {
        return file.toURI();
    }

    public static URL toURL (String uri) {
        return toURL(toURI(uri));
    }

    public static URL toURL (URI uri) {
        try {
            return uri.toURL();
        } catch (MalformedURLException exc) {
            throw new IllegalArgumentException(exc);
        }
    }

    public static URL toURL (File file) {
        return toURL(file.toURI());
    }

    /** A "file:" URI string. */
    public static String toString (File file) {
        return file.toURI().toString();
    }

    /** Null for null. */
    public static String toString (URL url) {
        return url == null ? null : url.toString();
    }

    public static String toString (URI uri) {
        return uri.toString();
    }

    /** IllegalArgumentException for a non-file URI. */
    public static File toFile (String uri) {
        return toFile(toURI(uri));
    }

    public static File toFile (URI uri) {
        return new File(uri);
    }

    /** The last segment of a path; "" after a trailing "/". */
    public static String getName (String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
