/*
 * Stream, file and URL utilities: exact-length reads, buffered copies, file moves and recursive
 * deletes, temp directories, and reading whole streams or URLs into bytes or strings. Most copy
 * and read variants end in copy(InputStream, OutputStream, byte[]), reading to end of stream.
 * Overloads that open a stream from a File or URL close it in a finally block. Streams passed in
 * by the caller are left open.
 */
package com.calravia.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;

public final class IOUtils {
    /**
     * Size of the buffer allocated by copy overloads that take no buffer.
     */
    public static final int DEFAULT_BUFFER_SIZE = 64*1024; // 64KiB
    /**
     * Upper bound on the byte count requested by each read call in readFully.
     */
    public static final int MAX_CHUNK_SIZE = 8*1024*1024; // 8MiB
    private IOUtils() {}

    /**
     * Loops until exactly len bytes are stored in b from off, throwing EOFException if the stream
     * ends first, leaving the bytes read so far in b. len 0 reads nothing, and negative len throws
     * IndexOutOfBoundsException.
     */
    public static void
    readFully(InputStream in, byte[] b, int off, int len)
        throws IOException
    {
        if (len < 0)
            throw new IndexOutOfBoundsException();
        while (len > 0) {
            // For example, with len 10 MiB the first call asks for at most 8 MiB. If it returns
            // the full 8 MiB, the next call asks for the remaining 2 MiB. A read returning 0 just
            // loops again.
            int n = in.read(b, off, Math.min(len, MAX_CHUNK_SIZE));
            if (n < 0)
                throw new EOFException();
            off += n;
            len -= n;
        }
    }

    public static void readFully(InputStream in, byte[] b)
        throws IOException
    {
        readFully(in, b, 0, b.length);
    }

    public static void write(byte[] data, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /**
     * Copies until read returns -1, then flushes out without closing either stream.
     */
    public static void copy(InputStream in, OutputStream out, byte[] buffer)
        throws IOException
    {
        // A read returning 0 writes nothing and the loop continues. The initial 0 is always
        // overwritten before use.
        for (int n = 0; (n = in.read(buffer)) > -1;)
            out.write(buffer, 0, n);
        out.flush();
    }

    public static void copy(InputStream in, OutputStream out)
        throws IOException
    {
        copy(in, out, new byte[DEFAULT_BUFFER_SIZE]);
    }

    public static void copy(InputStream in, File dst, byte[] buffer)
        throws IOException
    {
        OutputStream out = new FileOutputStream(dst);
        try {
            copy(in, out, buffer);
        } finally {
            out.close();
        }
    }

    public static void copy(InputStream in, File dst) throws IOException {
        copy(in, dst, new byte[DEFAULT_BUFFER_SIZE]);
    }

    public static void copy(URL url, OutputStream out, byte[] buffer)
        throws IOException
    {
        InputStream in = url.openStream();
        try {
            copy(in, out, buffer);
        } finally {
            in.close();
        }
    }

    public static void copy(URL url, OutputStream out)
        throws IOException
    {
        copy(url, out, new byte[DEFAULT_BUFFER_SIZE]);
    }

    public static void copy(URL url, File dst, byte[] buffer)
        throws IOException
    {
        OutputStream out = new FileOutputStream(dst);
        try {
            copy(url, out, buffer);
        } finally {
            out.close();
        }
    }

    public static void copy(URL url, File dst)
        throws IOException
    {
        copy(url, dst, new byte[DEFAULT_BUFFER_SIZE]);
    }

    public static void copy(File src, OutputStream out, byte[] buffer)
        throws IOException
    {
        InputStream in = new FileInputStream(src);
        try {
            copy(in, out, buffer);
        } finally {
            in.close();
        }
    }

    public static void copy(File src, OutputStream out)
        throws IOException
    {
        copy(src, out, new byte[DEFAULT_BUFFER_SIZE]);
    }

    /**
     * Copies through FileChannels, and the destination is truncated when opened. The source size
     * is taken once at the start, so bytes appended later are not copied. The destination channel
     * is closed before the source, and the source is closed even if opening the destination fails.
     */
    public static void copy(File src, File dst)
        throws IOException
    {
        FileChannel src_ch = GetChannel.getReadableChannel(src);
        try {
            FileChannel dst_ch = GetChannel.getWritableChannel(dst);
            try {
                long pos = 0, end = src_ch.size();
                // transferFrom may move fewer bytes than requested. For example, with end 100 a
                // first call returning 60 leaves pos 60, and the next call asks for the remaining
                // 40.
                while (pos < end)
                    pos += dst_ch.transferFrom(src_ch, pos, end-pos);
            } finally {
                dst_ch.close();
            }
        } finally {
            src_ch.close();
        }
    }

    /**
     * Tries a rename first. Only if renameTo returns false does it copy the contents and then
     * delete the source.
     */
    public static void move(File src, File dst)
        throws IOException
    {
        if (src.renameTo(dst))
            return;
        copy(src, dst);
        src.delete();
    }

    /**
     * Deletes depth first, because File.delete removes a directory only when it is empty. The
     * result reflects only the deletion of f itself.
     */
    public static boolean delete(File f) {
        if (f.isDirectory())
            for (File child : f.listFiles())
                delete(child);
        return f.delete();
    }

    /**
     * Reserves a unique name by creating a temp file, deletes that file and makes a directory with
     * the same name. Either step failing throws IOException. A null directory means the default
     * temp directory, as with File.createTempFile.
     */
    public static File createTempDir(String prefix, String suffix, File directory)
        throws IOException
    {
        File dir = File.createTempFile(prefix, suffix, directory);
        if (!dir.delete())
            throw new IOException();
        if (!dir.mkdir())
            throw new IOException();
        return dir;
    }

    public static File createTempDir(String prefix, String suffix)
        throws IOException
    {
        return createTempDir(prefix, suffix, null);
    }

    public static byte[] toByteArray(InputStream in)
        throws IOException
    {
        // available() only sizes the initial buffer, which grows as the copy proceeds.
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.available());
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * A negative length means unknown and reads to end of stream. Otherwise exactly length bytes
     * are read, and leftover available bytes raise IOException. For example, length 4 on a 6-byte
     * stream reads 4 bytes, then available() reports 2 and the call throws.
     */
    public static byte[] toByteArray(InputStream in, int length)
        throws IOException
    {
        if (length < 0)
            return toByteArray(in);
        byte[] data = new byte[length];
        readFully(in, data);
        if (in.available() > 0)
            throw new IOException("actual content length exceeds expected content length");
        return data;
    }

    public static byte[] toByteArray(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        // getContentLength is -1 when the length is unknown, which selects the read-to-end path.
        int contentLength = conn.getContentLength();
        InputStream in = conn.getInputStream();
        try {
            return toByteArray(in, contentLength);
        } finally {
            in.close();
        }
    }

    public static String toString(InputStream in, String charset)
        throws IOException
    {
        return new String(toByteArray(in), charset);
    }

    public static String toString(InputStream in)
        throws IOException
    {
        return toString(in, "utf-8");
    }

    /**
     * The connection's content handler decides the type. A String is returned as is. An
     * InputStream is decoded with the charset named in the content type, defaulting to utf-8,
     * reading to end when the length is -1. Any other type throws IOException.
     */
    public static String toString(URL url)
        throws IOException
    {
        URLConnection conn = url.openConnection();
        String encoding = getContentCharset(conn);
        int length = conn.getContentLength();
        Object content = conn.getContent();
        if (content instanceof String) {
            return (String)content;
        } else if (content instanceof InputStream) {
            if (encoding == null)
                encoding = "utf-8";
            InputStream in = (InputStream)content;
            try {
                byte[] data = toByteArray(in, length);
                return new String(data, encoding);
            } finally {
                in.close();
            }
        } else {
            throw new IOException("can't handle type "+content.getClass());
        }
    }

    /**
     * Parses the raw header as a long, so values beyond the int range survive. A missing header
     * gives -1, and a non-numeric one makes parseLong throw NumberFormatException.
     */
    public static long getContentLength(URLConnection conn) {
        String content_length = conn.getHeaderField("content-length");
        return (content_length == null
                ? -1
                : Long.parseLong(content_length));
    }

    /** Returns the charset that the content type names, or null. */
    public static String getContentCharset(URLConnection conn) {
        String content_type = conn.getContentType();
        // Only the search is case-insensitive, so the returned name keeps its original case.
        int index = (content_type == null
                ? -1
                : content_type.toLowerCase().indexOf("charset="));
        // For example, text/html; Charset="UTF-8"; q=1 yields a substring starting at "UTF-8";
        // q=1. Splitting on ; keeps "UTF-8", and removing quotes and trimming gives UTF-8.
        return (index < 0
                ? null
                : content_type.substring(index + 8).split(";")[0]
                    .replace("\"", "").trim());
    }

}
