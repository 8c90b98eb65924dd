package com.ixtato.soolkingbebeallonovandro;

import android.os.Binder;

/**
 * Hands the bound service to its client.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Every getService call returns this same instance, so all clients share it.
     */
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
