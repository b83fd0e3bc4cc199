package com.calravia.util;

/**
 * Check current platform from
 * {@code System.getProperty("os.name")} against common
 * operating systems.
 */


public final class PlatformUtils {

    private PlatformUtils () {
        // Empty
    }

    public static final String OS_NAME;
    public static final boolean OS_WINDOWS;
    public static final boolean OS_MAC_OS_X;
    public static final boolean OS_LINUX;

    // Init platform constants
    static {
        // Set once at class load. Each flag is a prefix test, at most one holds, and all are false
        // elsewhere.
        OS_NAME = System.getProperty("os.name");
        OS_WINDOWS = OS_NAME.startsWith("Windows");
        OS_MAC_OS_X = OS_NAME.startsWith("Mac OS X");
        OS_LINUX = OS_NAME.startsWith("Linux");
    }
}
