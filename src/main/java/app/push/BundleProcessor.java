package app.push;

import android.content.Context;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapInstanceConfig;

import notification.TaskHandler;

/**
 * An interface for processing incoming push notification bundles.
 */
public interface BundleProcessor {

    /**
     * Processes the incoming push notification bundle.
     *
     * @param context  The Android Context associated with this operation.
     * @param extras   The Bundle containing push notification data.
     * @param previous The result to build on.
     * @param config   The clevertap configuration for the account
     * @return the resulting task result
     */
    TaskHandler.TaskResult process(Context context, Bundle extras, TaskHandler.TaskResult previous, CleverTapInstanceConfig config);
}
