/*
 * Encodes objects to protobuf bytes using per-class encoder tables that are fixed at build time.
 * The Builder collects object encoders, directly or through a Configurator, and build copies its
 * maps into a new ProtoEncoder. Each encodeTo call creates a fresh ProtobufDataEncoderContext over
 * the given stream from the two tables and the fallback encoder.
 */
package app.encoding;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.proto.ProtobufDataEncoderContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import config.Configurator;
import config.EncoderConfig;
import encoders.ObjectEncoder;
import encoders.ValueEncoder;

public class ProtoEncoder {

    public final Map<Class<?>, ObjectEncoder<?>> objectEncoders;
    public final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    public final ObjectEncoder<Object> fallbackEncoder;

    public ProtoEncoder(Map<Class<?>, ObjectEncoder<?>> objectEncoders,
                        Map<Class<?>, ValueEncoder<?>> valueEncoders,
                        ObjectEncoder<Object> fallbackEncoder) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void encodeTo(@NonNull Object o, @NonNull OutputStream stream) throws IOException {
        new ProtobufDataEncoderContext(stream, objectEncoders, valueEncoders, fallbackEncoder)
                .t(o);
    }

    @NonNull
    public byte[] encodeToBytes(@NonNull Object o) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Writing to a ByteArrayOutputStream does not throw IOException, so the catch is
            // empty, while an EncodingException is unchecked and still propagates.
            encodeTo(o, out);
        } catch (IOException e) {
            // Ignore, with ByteArrayOutputStream error should never occur
        }
        return out.toByteArray();
    }

    public static final class Builder implements EncoderConfig<Builder> {
        /**
         * This is the default when no other fallback is set: encoding an unregistered class fails
         * with an EncodingException naming that class.
         */
        public static final ObjectEncoder<Object> FALLBACK =
                (obj, context) -> {
                    throw new EncodingException(
                            "Couldn't find encoder for type " + obj.getClass().getCanonicalName());
                };

        public final Map<Class<?>, ObjectEncoder<?>> objectEncoders = new HashMap<>();
        public final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();

        public ObjectEncoder<Object> fallbackEncoder = FALLBACK;

        public ProtoEncoder build() {
            // Copying the maps means encoders registered on the builder afterwards do not reach an
            // encoder that was already built.
            return new ProtoEncoder(new HashMap<>(objectEncoders), new HashMap<>(valueEncoders), fallbackEncoder);
        }

        @NonNull
        public Builder configure(@NonNull Configurator configurator) {
            configurator.configure(this);
            return this;
        }

        @Override
        @NonNull
        public <U> Builder registerEncoder(@NonNull Class<U> clazz,
                                           @NonNull ObjectEncoder<? super U> encoder) {
            objectEncoders.put(clazz, encoder);
            // Registering an object encoder removes any value encoder for the same class, so the
            // later registration wins.
            valueEncoders.remove(clazz);
            return this;
        }
    }
}
