/*
 * Builds ZIP entries stored without compression and extracts archives to disk. Stored entries need
 * their size and CRC-32 set before putNextEntry, so each add method first measures the data, then
 * writes it: byte arrays directly, streams by buffering them in memory, files by reading twice.
 * Extraction resolves each entry under a destination directory and refuses paths that would leave
 * it.
 */
package com.calravia.util;

import com.calravia.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

    private ZipUtils() {
    }

    public static ZipEntry createStoredZipEntry(String name, long size, long crc) {
        final ZipEntry entry = new ZipEntry(name);
        entry.setSize(size);
        entry.setCrc(crc);
        // ZipOutputStream requires size and CRC on a STORED entry before its data is written.
        entry.setMethod(ZipEntry.STORED);
        return entry;
    }

    public static ZipEntry createStoredZipEntry(String name, byte[] b, int off, int len) {
        final CRC32 crc = new CRC32();
        // Only the len bytes from off are checksummed, matching what addStoredZipEntry later
        // writes.
        crc.update(b, off, len);
        return createStoredZipEntry(name, len, crc.getValue());
    }

    public static ZipEntry createStoredZipEntry(String name, byte[] b) {
        return createStoredZipEntry(name, b, 0, b.length);
    }

    public static ZipEntry createStoredZipEntry(String name, InputStream in, byte[] buffer) throws IOException {
        long size = 0;
        final CRC32 crc = new CRC32();
        int n = 0;
        // Reads the stream to its end, so its data is consumed and must be obtained again to be
        // written.
        while ((n = in.read(buffer)) > -1) {
            size += n;
            crc.update(buffer, 0, n);
        }
        return createStoredZipEntry(name, size, crc.getValue());
    }

    public static ZipEntry createStoredZipEntry(String name, InputStream in) throws IOException {
        return createStoredZipEntry(name, in, new byte[IOUtils.DEFAULT_BUFFER_SIZE]);
    }

    public static ZipEntry createStoredZipEntry(String name, File f, byte[] buffer) throws IOException {
        final FileInputStream in = new FileInputStream(f);
        try {
            return createStoredZipEntry(name, in, buffer);
        } finally {
            in.close();
        }
    }

    public static ZipEntry createStoredZipEntry(String name, File f) throws IOException {
        return createStoredZipEntry(name, f, new byte[IOUtils.DEFAULT_BUFFER_SIZE]);
    }

    public static void addStoredZipEntry(ZipOutputStream zip, String name, byte[] b, int off, int len) throws IOException {
        final ZipEntry entry = createStoredZipEntry(name, b, off, len);
        zip.putNextEntry(entry);
        zip.write(b, off, len);
        zip.closeEntry();
    }

    public static void addStoredZipEntry(ZipOutputStream zip, String name, byte[] b) throws IOException {
        addStoredZipEntry(zip, name, b, 0, b.length);
    }

    public static void addStoredZipEntry(ZipOutputStream zip, String name, InputStream in, byte[] buffer) throws IOException {
        // The stream can be read only once, but size and CRC are needed before the entry starts,
        // so the whole content is held in memory; available() only sizes the initial buffer.
        final ByteArrayOutputStream b = new ByteArrayOutputStream(in.available());
        long size = 0;
        final CRC32 crc = new CRC32();
        int n = 0;
        while ((n = in.read(buffer)) > -1) {
            size += n;
            crc.update(buffer, 0, n);
            b.write(buffer, 0, n);
        }
        final ZipEntry entry = createStoredZipEntry(name, size, crc.getValue());
        zip.putNextEntry(entry);
        b.writeTo(zip);
        zip.closeEntry();
    }

    public static void addStoredZipEntry(ZipOutputStream zip, String name, InputStream in) throws IOException {
        addStoredZipEntry(zip, name, in, new byte[IOUtils.DEFAULT_BUFFER_SIZE]);
    }

    public static void addStoredZipEntry(ZipOutputStream zip, String name, File f, byte[] buffer) throws IOException {
        // Directories recurse with slash-joined names, so child a.png under name res becomes
        // res/a.png; no entry is written for the directory itself.
        if (f.isDirectory()) {
            // Create files relative to the directory
            for (File child : f.listFiles()) {
                final String childName = name + "/" + child.getName();
                addStoredZipEntry(zip, childName, child, buffer);
            }
        } else {
            FileInputStream in = new FileInputStream(f);
            try {
                // FileInputStream does not support mark, so reset throws and the catch reopens the
                // file for the second, copying pass.
                in.mark(buffer.length);
                final ZipEntry entry = createStoredZipEntry(name, in, buffer);
                zip.putNextEntry(entry);
                try {
                    in.reset();
                } catch (final IOException exc) {
                    // Can't reset, open the file again
                    in.close();
                    in = new FileInputStream(f);
                }
                // The second pass must yield the same bytes that were measured, since size and CRC
                // are already in the entry.
                IOUtils.copy(in, zip, buffer);
                zip.closeEntry();
            } finally {
                in.close();
            }
        }
    }

    public static void addStoredZipEntry(ZipOutputStream zip, String name, File f) throws IOException {
        addStoredZipEntry(zip, name, f, new byte[IOUtils.DEFAULT_BUFFER_SIZE]);
    }

    public static void extractZipEntry(ZipEntry entry, InputStream src, File dest, byte[] buffer) throws IOException {

        // Get the file path
        String name = entry.getName();
        // ZIP names use /, converted here to the local separator.
        name = name.replace('/', File.separatorChar);
        // Canonical paths resolve .. and links, so an entry like ../x whose target leaves dest is
        // rejected below.
        final File out = new File(dest, name);

        // Reject entries that would land outside the destination directory
        if (!out.getCanonicalFile().toPath().startsWith(dest.getCanonicalFile().toPath())) {
            throw new IOException("zip entry outside destination: " + entry.getName());
        }

        if (entry.isDirectory()) {
            // Create the directory
            out.mkdir();
        } else {

            // Create the parent directories
            final File parent = out.getParentFile();
            if (parent.exists()) {
                if (!parent.isDirectory()) {
                    throw new IOException();
                }
            } else {
                if (!parent.mkdirs()) {
                    throw new IOException();
                }
            }

            // Copy the entry to disk
            if (!out.createNewFile()) {
                // Reached when createNewFile finds the file already there, so extraction does not
                // overwrite existing files.
                throw new IOException();
            }
            // src is read from its current position; for a ZipInputStream reads end at the current
            // entry's end.
            IOUtils.copy(src, out, buffer);
        }
    }

    public static void extractZipEntry(ZipEntry entry, InputStream src, File dest) throws IOException {
        extractZipEntry(entry, src, dest, new byte[IOUtils.DEFAULT_BUFFER_SIZE]);
    }

    public static void unzip(File src, File dest) throws IOException {
        // ZipFile reads entries through the central directory and opens a separate stream for
        // each.
        final ZipFile zip = new ZipFile(src);
        final byte[] buffer = new byte[IOUtils.DEFAULT_BUFFER_SIZE];
        try {
            final Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final InputStream is = zip.getInputStream(entry);
                try {
                    extractZipEntry(entry, is, dest, buffer);
                } finally {
                    is.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    public static void unzip(InputStream src, File dest) throws IOException {
        final ZipInputStream zis = new ZipInputStream(src);
        final byte[] buffer = new byte[IOUtils.DEFAULT_BUFFER_SIZE];
        ZipEntry entry;
        // ZipInputStream yields entries in file order, and each read of zis stops at the current
        // entry's end.
        while ((entry = zis.getNextEntry()) != null) {
            extractZipEntry(entry, zis, dest, buffer);
        }
        zis.close();
    }
}
