/*
 * A generic Binder that holds its service weakly; serviceRef.get() returns null once the service
 * has been collected, so clients must check it.
 */
package com.lorvedex.musikdjremix;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; clients get the service from serviceRef. The
 * reference is weak so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
