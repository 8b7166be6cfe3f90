/*
 * Binder returned by an in-process service so that a client can reach the service object directly;
 * LocalServiceConnection casts to it on connect.
 */
package org.ixsaro.jandroid.utils;

import android.app.Service;
import android.os.Binder;

public class LocalBinder<S extends Service> extends Binder {
    private final S service;

    public LocalBinder(final S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
