/*
 * A one-way flag: once cancel has been called, isCancelled stays true. There is no reset, so each
 * piece of work needs a new flag.
 */
package com.mivorio.dev738907.app976007;

/**
 * Set from one thread and read by the work running on another, so the flag is volatile.
 */
public class CancellationFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
