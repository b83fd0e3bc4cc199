/*
 * Writes archive files as ZIP entries over one shared ZipOutputStream. addFile opens an entry and
 * returns a stream that writes into it; closing that stream ends the entry, and closing the
 * archive closes the ZIP stream.
 */
package com.calravia.util;

import com.calravia.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Basic archive that uses ZIP format.
 */

public class ZipArchive implements Archive {

    protected final ZipOutputStream out;

    public ZipArchive (ZipOutputStream out) {
        this.out = out;
    }

    public ZipArchive (OutputStream out) {
        this(new ZipOutputStream(out));
    }

    public ZipArchive (File file) throws IOException {
        // Files are written through a buffer of IOUtils.DEFAULT_BUFFER_SIZE bytes.
        this(new BufferedOutputStream(new FileOutputStream(file), IOUtils.DEFAULT_BUFFER_SIZE));
    }

    // Implements an output stream that creates a ZIP entry
    // and then sends data to the ZipOutputStream.
    protected class ZipEntryOutputStream extends OutputStream {

        public ZipEntryOutputStream (String name) throws IOException {
            final ZipEntry entry = new ZipEntry(name);
            // putNextEntry closes any entry still open, so only the newest stream's writes land in
            // its own entry.
            out.putNextEntry(entry);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            out.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // Ends only the entry; the shared ZIP stream stays open for the next file.
            out.closeEntry();
        }
    }

    public void setComment(String comment) {
        out.setComment(comment);
    }

    /**
     * Level and method apply to entries started after the call.
     */
    public void setLevel(int level) {
        out.setLevel(level);
    }

    public void setMethod(int method) {
        out.setMethod(method);
    }

    @Override
    public OutputStream addFile (String name) throws IOException {
        return new ZipEntryOutputStream(name);
    }

    @Override
    public void close () throws IOException {
        out.close();
    }
}
