/*
 * Makes each thread with the platform's default thread factory and then marks it daemon, so these
 * threads never keep the JVM running.
 */
package com.calravia.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
    private final ThreadFactory factory = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = factory.newThread(r);
        thread.setDaemon(true);
        return thread;
    }
}
