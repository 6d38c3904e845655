/*
 * Stands in for a ClientSettings that becomes available later through a DeferredProvider. The
 * delegate field first holds that provider and is swapped for the real ClientSettings when
 * whenAvailable fires. logEvent and setUserProperty are dropped until then. registerListener
 * instead returns a DeferredEventHandle that buffers event names under its own lock and flushes
 * them once the real handle exists. The remaining methods do nothing or return zero or an empty
 * list.
 */
package app.analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import client.ClientSettings;
import deferred.DeferredProvider;

public class DeferredAnalytics implements ClientSettings {
    /**
     * Holds the DeferredProvider until the callback runs, then the ClientSettings; it is volatile
     * so other threads see the swap.
     */
    public volatile Object delegate;

    public static class DeferredEventHandle implements ClientSettings.EventHandle {

        /**
         * Sentinel compared against delegate; while delegate equals it, both the availability
         * callback and registerEventNames return without acting.
         */
        public static final Object CLEARED = new Object();

        /**
         * Null until the real handle is registered, then that handle.
         */
        public volatile Object delegate;
        /**
         * Names received before the real handle exists; it is read and written only under this
         * handle's lock.
         */
        public Set<String>                 pendingNames = new HashSet<>();

        public DeferredEventHandle(String name, ClientSettings.EventListener options, DeferredProvider<ClientSettings> deferEventProvider) {
            deferEventProvider.whenAvailable(deferredProvider -> {
                if (delegate == CLEARED) return;

                // The delegate is published before the lock is taken, so later registerEventNames
                // calls bypass the buffer, and anything buffered earlier is flushed below under
                // the same lock.
                ClientSettings.EventHandle eventHandle = deferredProvider.get().registerListener(name, options);
                delegate = eventHandle;

                synchronized (DeferredEventHandle.this) {
                    if (!pendingNames.isEmpty()) {
                        eventHandle.registerEventNames(pendingNames);
                        pendingNames = new HashSet<>();
                    }
                }
            });
        }

        @Override
        public void registerEventNames(@NonNull Set<String> conditionNames) {
            // A single volatile read, so every check below acts on one consistent value.
            Object delegateCopy = delegate;
            if (delegateCopy == CLEARED) return;
            if (delegateCopy != null) {
                ((ClientSettings.EventHandle) delegateCopy).registerEventNames(conditionNames);
            } else {
                synchronized (this) {
                    // Re-read under the lock, since the flush may have run since the first read.
                    delegateCopy = delegate;
                    if (delegateCopy == CLEARED) return;
                    if (delegateCopy != null) {
                        ((ClientSettings.EventHandle) delegateCopy).registerEventNames(conditionNames);
                        return;
                    }
                    // There is still no real handle, so the names are buffered; for example, {"a"}
                    // now and {"b"} later reach the real handle as one {"a","b"} call when the
                    // callback flushes.
                    pendingNames.addAll(conditionNames);
                }
            }
        }
    }

    public DeferredAnalytics(DeferredProvider<ClientSettings> deferredAnalytics) {
        // Starts as the provider itself; registerListener relies on this to cast back to
        // DeferredProvider while delegate is not yet a ClientSettings.
        delegate = deferredAnalytics;

        deferredAnalytics.whenAvailable(p -> {
            delegate = p.get();
        });
    }

    public final ClientSettings getDelegate() {
        Object delegateCopy = this.delegate;

        if (delegateCopy instanceof ClientSettings) {
            return (ClientSettings) delegateCopy;
        }
        // Null means only the provider is stored so far, which callers treat as not ready.
        return null;
    }

    @Override
    public void setConditionalUserProperty(@NonNull ClientSettings.ConditionalUserProperty listener) {
    }

    @Override
    public void logEvent(@NonNull String origin, @NonNull String name, @NonNull Bundle conditionalUserProperty) {
        // Events logged before the delegate is available are discarded, not queued.
        ClientSettings delegate = getDelegate();
        if (delegate != null) {
            delegate.logEvent(origin, name, conditionalUserProperty);
        }
    }

    @Override
    public void clearConditionalUserProperty(@NonNull String origin, String name, Bundle conditionalUserProperty) {
    }

    @Override
    public int getMaxUserProperties(@NonNull String conditionalUserProperty) {
        return 0;
    }

    @Override
    @NonNull
    public ClientSettings.EventHandle registerListener(@NonNull String origin, @NonNull ClientSettings.EventListener callback) {
        Object delegateCopy = this.delegate;
        if (delegateCopy instanceof ClientSettings) {
            return ((ClientSettings) delegateCopy).registerListener(origin, callback);
        } else {
            //noinspection unchecked
            DeferredProvider<ClientSettings> defer = (DeferredProvider<ClientSettings>) delegateCopy;
            return new DeferredEventHandle(origin, callback, defer);
        }
    }

    @Override
    @NonNull
    public List<ClientSettings.ConditionalUserProperty> getConditionalUserProperties(@NonNull String origin, String prefix) {
        return Collections.emptyList();
    }

    @Override
    public void setUserProperty(@NonNull String origin, @NonNull String name, @NonNull Object value) {
        // As with logEvent, a property set before the delegate arrives is lost.
        ClientSettings delegate = getDelegate();
        if (delegate != null) {
            delegate.setUserProperty(origin, name, value);
        }
    }
}
