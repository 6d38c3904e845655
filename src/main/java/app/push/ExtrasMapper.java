/*
 * Turns a non-null payload of type T into an Android Bundle.
 */
package app.push;

import android.os.Bundle;

import androidx.annotation.NonNull;

public interface ExtrasMapper<T> {
    Bundle toBundle(@NonNull T payload);
}
