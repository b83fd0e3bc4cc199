/*
 * FutureTask running a Runnable and yielding the given result, typed as an RFuture whose failure
 * type is RuntimeException.
 */
package com.calravia.concurrent;

import java.util.concurrent.FutureTask;

public class FutureRunnable<V>
    extends FutureTask<V>
    implements RFuture<V, RuntimeException>
{
    public FutureRunnable(Runnable runnable, V result) {
        super(runnable, result);
    }
}
