/*
 * getService returns the object given at construction, so a client in the same process can call
 * the service directly.
 */
package com.fenraro.martin;

import android.os.Binder;

// Hands a bound service to clients in the same process
//*******************************************************
public class CacheBinder<T> extends Binder {

    private final T service;

    public CacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return(service);
    }
}
