/*
 * Tracks a binding to a service in the same process that returns a LocalBinder. It keeps a bound
 * flag and the service reference, runs the optional bind callback on connect, and calls the
 * disconnect listener on disconnect. The builder sets the flag from bindService's result before
 * the connect callback arrives. Callers then use getService or doIfBound, which give nothing until
 * the service has actually connected.
 */
package org.ixsaro.jandroid.utils;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class LocalServiceConnection<S extends Service> implements ServiceConnection {
    private final Context context;
    /**
     * Package-private so LocalServiceConnectionBuilder can store bindService's result. Volatile so
     * reads on other threads see the latest value.
     */
    volatile boolean bound;

    private volatile S service;
    private final ServiceOperation<S> onBindCall;
    private final ServiceDisconnectedListener serviceDisconnectedListener;

    LocalServiceConnection(
            final Context context,
            @Nullable final ServiceOperation onBindCall,
            @Nullable final ServiceDisconnectedListener serviceDisconnectedListener) {
        this.context = context;
        this.onBindCall = onBindCall;
        this.serviceDisconnectedListener = serviceDisconnectedListener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        // The cast requires the service's onBind to return a LocalBinder; any other binder throws
        // ClassCastException here.
        service = ((LocalBinder<S>) iBinder).getService();
        bound = true;
        if (onBindCall != null) {
            onBindCall.doWork(service);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        bound = false;
        service = null;
        if (serviceDisconnectedListener != null) {
            serviceDisconnectedListener.serviceDisconnected();
        }
    }

    @Nullable
    public S getService() {
        // Returns null between bindService and the connect callback, and after any disconnect or
        // unbind.
        return bound ? service : null;
    }

    public boolean isBound() {
        return bound;
    }

    public boolean doIfBound(final @NonNull ServiceOperation<S> listener) {
        // Copied to a local so that a disconnect clearing the field after the check cannot pass
        // null to the listener.
        final S tmpService = this.service;
        if (bound && tmpService != null) {
            listener.doWork(tmpService);
            return true;
        }
        return false;
    }

    /**
     * Unbinds whatever the bound flag says, then clears it. unbindIfBound is the guarded variant.
     */
    public void unbindService() {
        context.unbindService(this);
        this.bound = false;
        this.service = null;
    }

    @Override
    public void onBindingDied(ComponentName name) {
        // A dead binding is released at most once, through the same guard as a manual unbind.
        unbindIfBound();
    }

    public void unbindIfBound() {

        // The flag is cleared here, in unbindService and on disconnect, so a second call does
        // nothing.
        if (bound) {
            this.context.unbindService(this);
            this.bound = false;
            this.service = null;
        }
    }

    //region -------------------------- INNER CLASSES ---------------------------------------------

    public interface ServiceOperation<S extends Service> {
        void doWork(@NonNull S service);
    }

    public interface ServiceDisconnectedListener {
        void serviceDisconnected();
    }

    //endregion -----------------------------------------------------------------------------------
}
