/*
 * Runs tasks on a fixed thread pool whose work queue is a PriorityBlockingQueue, so waiting tasks
 * are taken highest priority first and, within a priority, oldest first. Each submission is
 * wrapped in a PriorityRunnable carrying its priority and creation time. Children made by
 * newFixedPriorityChild share the same pool and queue but submit with their own fixed default
 * priority.
 */
package com.calravia.util;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A simple executor that prioritizes tasks.
 */

public class PriorityExecutor implements Executor {

    // Private classes

    private static class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {

        private final Runnable runnable;
        private final int priority;
        private final long timestamp;

        public PriorityRunnable (Runnable runnable, int priority) {
            this.runnable = runnable;
            this.priority = priority;
            this.timestamp = System.currentTimeMillis();
        }

        @Override
        public void run () {
            runnable.run();
        }

        @Override
        public int compareTo (PriorityRunnable o) {
            // Higher priority numbers sort first: for this=7 and o=5, Integer 5 compared to 7 is
            // negative, so this task is taken before o.
            if (o.priority == priority) {
                // Equal priorities fall back to creation time in milliseconds, earlier first;
                // tasks made in the same millisecond compare equal and have no set order.
                return ((Long) timestamp).compareTo(o.timestamp);
            } else {
                return ((Integer) o.priority).compareTo(priority);
            }
        }
    }

    // Static initialization

    public static PriorityExecutor newFixedThreadExecutor (int nThreads,
                                                           ThreadFactory threadFactory) {
        // The queue only orders tasks that wait; while fewer than nThreads threads exist,
        // ThreadPoolExecutor hands a new task straight to a new thread.
        final PriorityBlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<>();
        final Executor executor = new ThreadPoolExecutor(nThreads, nThreads,
                                                         0, TimeUnit.MILLISECONDS,
                                                         workQueue, threadFactory);
        return new PriorityExecutor(executor, Thread.NORM_PRIORITY);
    }

    public static PriorityExecutor newFixedThreadExecutor (int nThreads) {
        return newFixedThreadExecutor(nThreads, Executors.defaultThreadFactory());
    }

    public static PriorityExecutor newSingleThreadExecutor (ThreadFactory threadFactory) {
        return newFixedThreadExecutor(1, threadFactory);
    }

    public static PriorityExecutor newSingleThreadExecutor () {
        return newFixedThreadExecutor(1);
    }

    // Object implementation

    private final Executor executor;
    private int defaultPriority;

    private PriorityExecutor (Executor executor, int defaultPriority) {
        this.executor = executor;
        this.defaultPriority = defaultPriority;
    }

    public Executor newFixedPriorityChild (int priority) {
        // The child wraps the same underlying executor, so its tasks compete in the one queue with
        // the parent's.
        return new PriorityExecutor(executor, priority);
    }

    public int getDefaultPriority () {
        return defaultPriority;
    }

    public void setDefaultPriority (int defaultPriority) {
        this.defaultPriority = defaultPriority;
    }

    // Executor interface

    public void execute (Runnable command, int priority) {
        executor.execute(new PriorityRunnable(command, priority));
    }

    @Override
    public void execute (Runnable command) {
        execute(command, defaultPriority);
    }
}
