/*
 * Lets a client in the same process reach a bound service through a weak reference. The client
 * must check get() for null, since the service may already be gone.
 */
package com.evretec.fire.alarm.sounds;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. A client in the same process reads the service
 * itself through serviceReference; the reference is weak so a held binder does not keep a
 * destroyed service alive.
 */
public class AudioBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
