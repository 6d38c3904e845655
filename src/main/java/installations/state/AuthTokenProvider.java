/*
 * Supplies the installation auth token, with an optional forced refresh, and the installation ID,
 * each as a Task.
 */
package installations.state;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

public interface AuthTokenProvider {
    @NonNull
    Task<InstallationTokenResult> fetchAuthToken(boolean forceRefresh);

    @NonNull
    Task<String> getId();
}
