package com.elratec.dangdutorgenmp3offline;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; a bound client gets the service back from it.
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
