package com.dorvavex.danladikm;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands to its clients: it holds a reference to the service. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
