/*
 * Callable whose call narrows its throws clause to E, so callers see the exact checked exception.
 */
package com.calravia.concurrent;

import java.util.concurrent.Callable;

public interface RCallable<V, E extends Exception> extends Callable<V> {
    @Override
    public V call() throws E;

}
