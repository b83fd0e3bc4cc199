/*
 * Future tagged with the exception type E its task may throw, letting Futures rethrow failures as
 * E.
 */
package com.calravia.concurrent;

import java.util.concurrent.Future;

public interface RFuture<V, E extends Exception> extends Future<V> {

}
