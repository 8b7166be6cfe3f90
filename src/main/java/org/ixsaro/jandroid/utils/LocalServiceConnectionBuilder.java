/*
 * Collects an optional bind callback and an optional disconnect listener, then creates a
 * LocalServiceConnection. buildAndBind also starts the binding for the given service class. The
 * add methods return the builder for chaining. Each stores a single listener, so a second call
 * replaces the first.
 */
package org.ixsaro.jandroid.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

public class LocalServiceConnectionBuilder<S extends Service> {
    private final Context context;
    private final Class<S> serviceClass;
    private LocalServiceConnection.ServiceDisconnectedListener serviceDisconnectedListener;
    private LocalServiceConnection.ServiceOperation<S> onBindListener;

    public LocalServiceConnectionBuilder(final Context context, final Class<S> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    public LocalServiceConnectionBuilder<S> addOnBindListener(final LocalServiceConnection.ServiceOperation<S> serviceOperation) {
        this.onBindListener = serviceOperation;
        return this;
    }

    public LocalServiceConnectionBuilder<S> addOnDisconnectListener(final LocalServiceConnection.ServiceDisconnectedListener serviceDisconnectedListener) {
        this.serviceDisconnectedListener = serviceDisconnectedListener;
        return this;
    }

    public LocalServiceConnection<S> build() {
        // Only creates the connection; the caller must bind it, or use buildAndBind.
        return new LocalServiceConnection<>(this.context, this.onBindListener, this.serviceDisconnectedListener);
    }

    public LocalServiceConnection<S> buildAndBind(int flags) {
        final LocalServiceConnection<S> serviceConnection = build();

        final Intent serviceIntent = new Intent(this.context, this.serviceClass);
        // bound reflects whether the bind request was accepted, not whether the service has
        // connected yet.
        serviceConnection.bound = this.context.bindService(serviceIntent, serviceConnection, flags);
        return serviceConnection;
    }

    public LocalServiceConnection<S> buildAndBind() {
        // BIND_AUTO_CREATE makes the system create the service if it is not already running.
        return buildAndBind(Context.BIND_AUTO_CREATE);
    }
}
