/*
 * Server response envelope read through Gson field names: error code, message, error details and a
 * payload that may arrive under one of three keys. getPayload returns the first non-null of those
 * keys. validate checks errorCode first, then checks for a payload unless requiresPayloadCheck is
 * turned off. isSuccess runs the same checks with a validator that collects no messages.
 */
package app.net.response;

import android.text.TextUtils;

import il.co.eltevik.protocol.common.ProtocolErrorCustomMessage;

import java.util.ArrayList;
import java.util.function.Supplier;

import com.google.gson.annotations.SerializedName;

/** Base class for server responses */
public class ProtocolResponse<T> {

    /**
     * check returns expr unchanged; on failure it records the supplier's text, but only when this
     * validator collects messages and the text is not empty.
     */
    public static class Validator {

        /**
         * Its messages list is null, so message suppliers are never called.
         */
        public static final Validator SILENT = new Validator(false);

        public final ArrayList<String> messages;

        public Validator() {
            this(true);
        }

        public Validator(boolean generateMessages) {
            messages = generateMessages ? new ArrayList<>() : null;
        }

        /**
         * The supplier runs only on a failed check and only when messages are being collected.
         */
        public boolean check(boolean expr, Supplier<String> message) {
            if (!expr) {
                if (messages != null && message != null) {
                    var messageText = message.get();

                    if (!TextUtils.isEmpty(messageText)) {
                        messages.add(messageText);
                    }
                }

                return false;
            }

            return true;
        }
    }

    @SerializedName("errorCode")
    private int errorCode;

    @SerializedName("Error")
    private String errorMessage;

    @SerializedName("payload")
    private T payload;

    @SerializedName("Response")
    private T response;

    @SerializedName("payLoad")
    private T legacyPayload;

    @SerializedName("errorDetails")
    private ProtocolErrorCustomMessage errorDetails;

    public ProtocolErrorCustomMessage getErrorDetails() {
        return errorDetails;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** Payload from the "payload", "payLoad" or "Response" key, in that order */
    public T getPayload() {
        if (payload != null) {
            return payload;
        }

        if (legacyPayload != null) {
            return legacyPayload;
        }

        return response;
    }

    public boolean isSuccess() {
        return validate(Validator.SILENT);
    }

    public boolean requiresPayloadCheck() {
        return true;
    }

    /**
     * Stops at the first failed check, so at most one message is added per call: errorCode 5 adds
     * "errorCode = 5 != 0" and skips the payload check.
     */
    public boolean validate(Validator validator) {
        if (!validator.check(errorCode == 0, () ->
                "errorCode = " + errorCode + " != 0")) {
            return false;
        }

        // Passes when any payload key is non-null or when the subclass does not require a payload.
        if (!validator.check(getPayload() != null || !requiresPayloadCheck(), () ->
                "no payload")) {
            return false;
        }

        return true;
    }
}
