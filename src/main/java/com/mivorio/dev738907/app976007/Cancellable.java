/*
 * Lets one thread stop work running on another; the work checks isCancelled between steps.
 */
package com.mivorio.dev738907.app976007;

/**
 * Work that another thread can stop, such as a save or a load of a cache map.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
