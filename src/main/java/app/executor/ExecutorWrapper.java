/*
 * Returns the given Executor wrapped in a new DelegatingExecutor on each call.
 */
package app.executor;

import java.util.concurrent.Executor;

public abstract class ExecutorWrapper {

    public static Executor wrapExecutor(Executor executor) {
        return new DelegatingExecutor(executor);
    }
}
