package com.dorbeno.util;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Result holder completed once, by setResult or setException. get blocks until then and rethrows
 * a failure wrapped in ExecutionException.
 */
public abstract class AbstractFuture {

    private boolean done;
    private Object result;
    private Throwable exception;

    public final synchronized boolean isDone() {
        return done;
    }

    protected final synchronized void setResult(Object value) {
        if (!done) {
            result = value;
            done = true;
            notifyAll();
        }
    }

    protected final synchronized void setException(Throwable t) {
        if (!done) {
            exception = t;
            done = true;
            notifyAll();
        }
    }

    /**
     * Waits until done or the timeout passes. A timeout of zero or less does not wait.
     */
    synchronized void waitFor(long timeout, TimeUnit unit) throws InterruptedException {
        long end = System.currentTimeMillis() + unit.toMillis(timeout);
        long left = end - System.currentTimeMillis();
        while (!done && timeout > 0 && left > 0) {
            wait(left);
            left = end - System.currentTimeMillis();
        }
    }

    public final Object get() throws InterruptedException, ExecutionException {
        waitFor(Long.MAX_VALUE / 2, TimeUnit.MILLISECONDS);
        synchronized (this) {
            if (exception != null) {
                throw new ExecutionException(exception);
            }
            return result;
        }
    }
}
