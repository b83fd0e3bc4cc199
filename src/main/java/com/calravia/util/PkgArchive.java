/*
 * Writes a ZIP package whose first entry, named mimetype, holds the given string as uncompressed
 * UTF-8; files added later go through the inherited ZipArchive addFile.
 */
package com.calravia.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipOutputStream;

/**
 * Create a pkg package file.
 */

public class PkgArchive extends ZipArchive {

    public PkgArchive (ZipOutputStream out, String mimetype) throws IOException {
        super(out);
        // Added here in the constructor so it is always the first entry in the archive.
        ZipUtils.addStoredZipEntry(out, "mimetype", mimetype.getBytes("UTF-8"));
    }

    public PkgArchive (OutputStream out, String mimetype) throws IOException {
        this(new ZipOutputStream(out), mimetype);
    }

    public PkgArchive (File file, String mimetype) throws IOException {
        this(new FileOutputStream(file), mimetype);
    }
}
