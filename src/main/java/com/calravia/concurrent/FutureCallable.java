/*
 * FutureTask running an RCallable, typed as an RFuture so the callable's exception type E travels
 * with it.
 */
package com.calravia.concurrent;

import java.util.concurrent.FutureTask;

public class FutureCallable<V, E extends Exception>
    extends FutureTask<V>
    implements RFuture<V, E>
{
    public FutureCallable(RCallable<V, E> callable) {
        super(callable);
    }

}
