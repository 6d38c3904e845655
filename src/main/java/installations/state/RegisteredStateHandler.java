package installations.state;

import com.google.firebase.installations.local.PersistedInstallationEntry;

import com.google.android.gms.tasks.TaskCompletionSource;

public class RegisteredStateHandler implements PersistedStateHandler {

    public final InstallationsUtils validator;
    public final TaskCompletionSource<InstallationTokenResult> completer;

    public RegisteredStateHandler(InstallationsUtils validator, TaskCompletionSource<InstallationTokenResult> completer) {
        this.validator = validator;
        this.completer = completer;
    }

    @Override
    public boolean onStateReceived(PersistedInstallationEntry persistedState) {
        // Leaves the task open when the entry is not registered or the token is expired or near expiry, so a
        // later state can complete it.
        if (!persistedState.isRegistered() || validator.isAuthTokenExpired(persistedState)) {
            return false;
        }
        // The token, expiration and creation values come from the entry.
        completer.setResult(
                InstallationTokenResult.builder()
                        .setToken(persistedState.getAuthToken())
                        .setTokenExpirationTimestamp(persistedState.getExpiresInSecs())
                        .setTokenCreationTimestamp(persistedState.getTokenCreationEpochInSecs())
                        .build());

        // got correct value so complete the task.
        return true;
    }

    @Override
    public boolean onException(Exception exception) {
        // completer error so the occurred exception rethrows to task caller
        completer.setException(exception);
        return true;
    }
}
