/*
 * Adapts a ProtobufDataEncoderContext for encoders that write a single value into one field. reset
 * must be called before each use to set the field and the inline flag and to clear hasValue. Each
 * encode method then allows exactly one value and forwards it together with the current field.
 */
package app.encoding;

import androidx.annotation.NonNull;

import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.proto.ProtobufDataEncoderContext;

import java.io.IOException;

import encoders.FieldDescriptor;
import encoders.ValueEncoderContext;

public class ProtoValueEncoderContext implements ValueEncoderContext {
    public final ProtobufDataEncoderContext encoder;
    /**
     * True once a value has been written since the last reset.
     */
    public boolean hasValue = false;
    public FieldDescriptor currentField;
    public boolean inline = false;
    public ProtoValueEncoderContext(ProtobufDataEncoderContext encoder) {
        this.encoder = encoder;
    }

    public final void ensureSingleValue() {
        if (hasValue) {
            // A second encode call before the next reset fails with this exception.
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        hasValue = true;
    }

    public void reset(FieldDescriptor field, boolean inline) {
        hasValue = false;
        currentField = field;
        this.inline = inline;
    }

    @NonNull
    @Override
    public ValueEncoderContext encodeString(String value) throws IOException {
        ensureSingleValue();
        encoder.o(currentField, value, inline);
        return this;
    }

    @NonNull
    @Override
    public ValueEncoderContext encodeBoolean(boolean value) throws IOException {
        ensureSingleValue();
        encoder.l(currentField, value, inline);
        return this;
    }
}
