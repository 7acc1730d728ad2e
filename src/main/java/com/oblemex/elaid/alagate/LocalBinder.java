package com.oblemex.elaid.alagate;

import android.os.Binder;

/**
 * The binder that a bound client of a local service gets back from onBind, holding the service.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Handed only to clients in the same process, which call getService directly.
     */
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the service that the client is bound to
     */
    public T getService() {
        return service;
    }
}
