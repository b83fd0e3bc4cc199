/*
 * Static overloads that give InputStream or OutputStream views backed by NIO channels, built with
 * Channels.newInputStream and newOutputStream. File streams, files and descriptors are first
 * turned into a FileChannel through GetChannel, then wrapped. Because FileChannel and
 * SocketChannel are interruptible, interrupting a thread blocked in these streams closes the
 * channel and throws ClosedByInterruptException. As in GetChannel, the Object overloads apply only
 * to static types without a better overload and throw UnsupportedOperationException naming the
 * class.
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
import java.nio.channels.SocketChannel;

public class InterruptibleStreams {
    private InterruptibleStreams() {}

    public static InputStream
    getInputStream(Object obj) {
        throw new UnsupportedOperationException
        ("not implemented for "+obj.getClass());
    }

    public static OutputStream
    getOutputStream(Object obj) {
        throw new UnsupportedOperationException
        ("not implemented for "+obj.getClass());
    }

    public static InputStream
    getInputStream(FileChannel channel) {
        return Channels.newInputStream(channel);
    }

    public static OutputStream
    getOutputStream(FileChannel channel) {
        return Channels.newOutputStream(channel);
    }

    public static InputStream
    getInputStream(SocketChannel channel) {
        // If the SocketChannel is in non-blocking mode, reads on the returned stream throw
        // IllegalBlockingModeException.
        return Channels.newInputStream(channel);
    }

    public static OutputStream
    getOutputStream(SocketChannel channel) {
        return Channels.newOutputStream(channel);
    }

    public static InputStream
    getInputStream(FileInputStream in) {
        // The channel shares its position with the FileInputStream, so reads through either
        // advance the same file position.
        return getInputStream(GetChannel.getReadableChannel(in));
    }

    public static InputStream
    getInputStream(File file) throws FileNotFoundException {
        // Opens the file anew through GetChannel, so reading starts at its beginning.
        return getInputStream(GetChannel.getReadableChannel(file));
    }

    public static InputStream
    getInputStream(FileDescriptor fd) {
        return getInputStream(GetChannel.getReadableChannel(fd));
    }

    public static OutputStream
    getOutputStream(FileOutputStream out) {
        return getOutputStream(GetChannel.getWritableChannel(out));
    }

    public static OutputStream
    getOutputStream(File file) throws FileNotFoundException {
        return getOutputStream(GetChannel.getWritableChannel(file));
    }

    public static OutputStream
    getOutputStream(FileDescriptor fd) {
        return getOutputStream(GetChannel.getWritableChannel(fd));
    }

}
