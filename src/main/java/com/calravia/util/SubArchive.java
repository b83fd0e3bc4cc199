/*
 * Prefixes every added file name with a directory path before forwarding to the parent archive;
 * closing it leaves the parent open.
 */
package com.calravia.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Force write to a subdirectory in the archive.
 */

public class SubArchive implements Archive {

    private Archive parent;
    private String path;

    public SubArchive (Archive parent, String path) {
        this.parent = parent;
        // A trailing slash is added only when missing: "img" becomes "img/".
        this.path = path.endsWith("/") ? path : path + "/";
    }

    @Override
    public OutputStream addFile (String name) throws IOException {
        return parent.addFile(path + name);
    }

    @Override
    public void close () throws IOException {
        // Do nothing
    }
}
