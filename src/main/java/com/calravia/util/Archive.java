package com.calravia.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Export an archive stream.
 */

public interface Archive extends Closeable {

    /**
     * Add an output stream for a new file. Must call {@code close()} on the
     * output stream before adding any new item to the archive.
     */
    public OutputStream addFile (String name) throws IOException;
}
