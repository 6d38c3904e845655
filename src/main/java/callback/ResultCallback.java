/*
 * Receives a SnifferResult along with the key of its request.
 */
package callback;

import androidx.annotation.NonNull;

import sniffer.SnifferResult;

public interface ResultCallback {
    void onResult(@NonNull String requestKey, @NonNull SnifferResult snifferResult);
}
