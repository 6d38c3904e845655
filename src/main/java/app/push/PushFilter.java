package app.push;

import android.content.Context;
import android.os.Bundle;

import payload.PushPayload;

/**
 * Holds two separate checks. One works on raw Bundle extras with a string source, the other on a
 * named channel with its parsed payload. Each returns false to skip the message.
 */
public interface PushFilter {

    /**
     * Determines whether the given push message should be handled.
     *
     * @param context The Android Context associated with this operation.
     * @param extras  The Bundle containing push notification data.
     * @param source  The source of the push message.
     * @return true if the message should be processed by this handler, false to skip it.
     */
    boolean shouldHandle(Context context, Bundle extras, String source);

    /**
     * Determines whether this handler can process the given push channel.
     *
     * @param context     The Android Context associated with this operation.
     * @param pushChannel The name of the push channel or notification type.
     * @param payload     The push notification payload.
     * @return true if this handler can process the message, false to skip it.
     */
    boolean shouldHandleChannel(Context context, String pushChannel, PushPayload payload);
}
