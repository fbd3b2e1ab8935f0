/*
 * A Binder for local binding that returns the service object it was built with, typed as T, so a
 * client in the same process can call the service directly.
 */
package com.mivorio.dev738907.app976007;

import android.os.Binder;

/**
 * Hands the bound service itself to a caller in the same process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
