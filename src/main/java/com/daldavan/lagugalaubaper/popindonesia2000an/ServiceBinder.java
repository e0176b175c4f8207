package com.daldavan.lagugalaubaper.popindonesia2000an;

import android.os.Binder;

/**
 * Returned by onBind, so that a client bound in this process can call the service directly.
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
