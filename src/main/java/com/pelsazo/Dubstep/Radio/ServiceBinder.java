/*
 * A generic binder that holds nothing but a weak reference to its service. A client calls
 * serviceRef.get() and must handle null once the service has been garbage-collected.
 */
package com.pelsazo.Dubstep.Radio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. Clients read the service through serviceRef; the
 * reference is weak, so a binder kept by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
