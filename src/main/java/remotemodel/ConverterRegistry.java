package remotemodel;

import androidx.annotation.NonNull;

import com.google.firebase.inject.Provider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A registry of converters from specific subclasses of {@link RemoteModel}.
 */
public class ConverterRegistry {

    /**
     * Keyed by the exact class, so a subclass of a registered class finds no converter here.
     */
    public final Map<Class<? extends RemoteModel>, Provider> converters = new HashMap<>();

    /** Initialize this converter registry with the given map registrations. */
    public ConverterRegistry(@NonNull Set<Registration> setOfRegistrations) {
        // A later registration for the same class replaces an earlier one. Since Set iteration
        // order is not fixed, which duplicate survives is not fixed either.
        for (Registration registration : setOfRegistrations) {
            converters.put(registration.getRemoteClass(), registration.getConverter());
        }
    }

    /** A class representing the registration of a converter for, a RemoteModel subclass. */
    public static class Registration {

        public final Provider converter;
        public final Class<? extends RemoteModel> remoteClass;

        /**
         * The type parameter limits remoteClass to subclasses of RemoteModel.
         */
        public <RemoteT extends RemoteModel> Registration(
                @NonNull Class<RemoteT> remoteClass,
                @NonNull Provider<Object> converter) {
            this.remoteClass = remoteClass;
            this.converter = converter;
        }

        public final Provider getConverter() {
            return converter;
        }

        public final Class<? extends RemoteModel> getRemoteClass() {
            return remoteClass;
        }
    }
}
