/*
 * Static helpers that wait for or read a Future's result. Overloads taking an RFuture catch the
 * ExecutionException and rethrow its cause as the future's declared type E, so callers handle E
 * directly. A cause that is an Error is rethrown unchanged. The get variants require the future to
 * be done already, throwing IllegalStateException otherwise, and then delegate to the matching
 * await, which then cannot block.
 */
package com.calravia.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class Futures {
    private Futures() {}

    /**
     * The future argument only binds E for the unchecked cast. A cause that is not an Error is
     * returned as E for the caller to throw.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Exception>
    E unwrap(RFuture<?, E> future, ExecutionException exc) {
        Throwable t = exc.getCause();
        if (t instanceof Error) {
            throw (Error)t;
        }
        return (E)t;
    }

    public static <V> V await(Future<V> future)
        throws InterruptedException, ExecutionException
    {
        return future.get();
    }

    public static <V, E extends Exception>
    V await(RFuture<V, E> future)
        throws InterruptedException, E
    {
        try {
            return future.get();
        } catch (ExecutionException exc) {
            throw unwrap(future, exc);
        }
    }

    public static <V> V await(Future<V> future, long timeout, TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException
    {
        return future.get(timeout, unit);
    }

    public static <V, E extends Exception>
    V await(RFuture<V, E> future, long timeout, TimeUnit unit)
        throws InterruptedException, E, TimeoutException
    {
        try {
            return future.get(timeout, unit);
        } catch (ExecutionException exc) {
            throw unwrap(future, exc);
        }
    }

    public static <V> V get(Future<V> future)
        throws ExecutionException
    {
        // Because the future is done, the get inside await returns at once, so an interrupt there
        // is treated as impossible.
        if (!future.isDone())
            throw new IllegalStateException("future not done");
        try {
            return await(future);
        } catch (InterruptedException exc) {
            throw new AssertionError("interrupt on non-blocking get");
        }
    }

    public static <V, E extends Exception>
    V get(RFuture<V, E> future)
        throws E
    {
        if (!future.isDone())
            throw new IllegalStateException("future not done");
        try {
            return await(future);
        } catch (InterruptedException exc) {
            throw new AssertionError("interrupt on non-blocking get");
        }
    }

}
