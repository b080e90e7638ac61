package com.mivorio.dev546104.app954432;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself, held weakly so that the binder doesn't keep it alive. */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
