package net.callanor.quranmp3;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The local binder that AudioService and AudioCacheService return from onBind. Clients in the same
 * process read the service from serviceReference. The reference is weak, so a binder kept by a
 * client does not keep a destroyed service.
 */
public class AudioServiceBinder<S extends Service> extends Binder {
    final WeakReference<S> serviceReference;

    AudioServiceBinder(S service) {
        // Only a weak reference is held, so get() returns null once the service is collected, and
        // clients must check for that.
        this.serviceReference = new WeakReference<>(service);
    }
}
