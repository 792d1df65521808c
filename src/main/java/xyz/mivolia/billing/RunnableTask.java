/*
 * Holds one result: done stores a value and marks completion, throwing if it is called again, and
 * get loops on the volatile status until done has run, then returns the value.
 */
package xyz.mivolia.billing;

public class RunnableTask {
    private static final int STATUS_COMPLETING = 0;
    private static final int STATUS_COMPLETED = 1;

    private volatile int status = -1;
    private Object result;

    public void done(Object aResult) {
        if (status == STATUS_COMPLETED) {
            throw new IllegalStateException();
        }
        result = aResult;
        status = STATUS_COMPLETED;
    }

    public Object get() {
        while (status != STATUS_COMPLETED) {
            if (status == STATUS_COMPLETING)
                Thread.yield();
        }
        return result;
    }
}
