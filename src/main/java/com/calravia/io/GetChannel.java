/*
 * Static overloads that obtain NIO channels for reading or writing from streams, files and file
 * descriptors. The File and FileDescriptor overloads open a new FileInputStream or
 * FileOutputStream and return its FileChannel. Plain InputStream and OutputStream arguments are
 * wrapped through Channels.newChannel.
 */
package com.calravia.io;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class GetChannel {
    private GetChannel() {}

    public static ReadableByteChannel
    getReadableChannel(Object obj) {
        // Overloads are chosen at compile time, so this runs for any argument whose static type
        // has no more specific overload, even if the runtime object is a stream.
        throw new UnsupportedOperationException
        ("not implemented for "+obj.getClass());
    }

    public static WritableByteChannel
    getWritableChannel(Object obj) {
        throw new UnsupportedOperationException
        ("not implemented for "+obj.getClass());
    }

    public static ReadableByteChannel
    getReadableChannel(InputStream in) {
        return Channels.newChannel(in);
    }

    public static WritableByteChannel
    getWritableChannel(OutputStream out) {
        return Channels.newChannel(out);
    }

    public static FileChannel
    getReadableChannel(FileInputStream in) {
        return in.getChannel();
    }

    public static FileChannel
    getReadableChannel(File file) throws FileNotFoundException {
        return getReadableChannel(new FileInputStream(file));
    }

    public static FileChannel
    getReadableChannel(FileDescriptor fd) {
        return getReadableChannel(new FileInputStream(fd));
    }

    public static FileChannel
    getWritableChannel(FileOutputStream out) {
        return out.getChannel();
    }

    public static FileChannel
    getWritableChannel(File file) throws FileNotFoundException {
        // FileOutputStream(File) creates the file or truncates an existing one, so writes start
        // from an empty file.
        return getWritableChannel(new FileOutputStream(file));
    }

    public static FileChannel
    getWritableChannel(FileDescriptor fd) {
        return getWritableChannel(new FileOutputStream(fd));
    }

}
