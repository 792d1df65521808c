/*
 * Callback-style task whose call(RunnableTask) starts work that later reports through done.
 */
package xyz.mivolia.billing;

import java.util.concurrent.Callable;

public abstract class CallableTask implements Callable<Void> {
    @Override
    public Void call() {
        return null;
    }

    public abstract void call(RunnableTask task);
}
