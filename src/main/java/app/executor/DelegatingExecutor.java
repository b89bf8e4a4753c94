package app.executor;

import java.util.concurrent.Executor;

/**
 * Hands each command to the wrapped executor and shows nothing else of it (no shutdown, no
 * queue), so a caller given the wrapper can only execute.
 */
final class DelegatingExecutor implements Executor {
    private final Executor executor;

    DelegatingExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
