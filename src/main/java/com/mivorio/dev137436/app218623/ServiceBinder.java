/*
 * Holds the service through a WeakReference, so the binder does not keep it alive;
 * serviceRef.get() returns null once the service is collected.
 */
package com.mivorio.dev137436.app218623;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; they take the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        this.serviceRef = new WeakReference<>(service);
    }
}
