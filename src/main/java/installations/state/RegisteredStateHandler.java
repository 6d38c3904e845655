package installations.state;

import com.google.firebase.installations.local.PersistedInstallationEntry;

import tasks.TaskCompleter;

public class RegisteredStateHandler implements PersistedStateHandler {

    public final InstallationsUtils validator;
    public final TaskCompleter<InstallationTokenResult> completer;

    public RegisteredStateHandler(InstallationsUtils validator, TaskCompleter<InstallationTokenResult> completer) {
        this.validator = validator;
        this.completer = completer;
    }

    @Override
    public boolean onStateReceived(PersistedInstallationEntry persistedState) {
        // Leaves the task open when k() is false or the token is expired or near expiry, so a
        // later state can complete it.
        if (!persistedState.k() || validator.isAuthTokenExpired(persistedState)) {
            return false;
        }
        // The token, expiration and creation values come from b(), c() and h() of the entry.
        completer.setResult(
                InstallationTokenResult.builder()
                        .setToken(persistedState.b())
                        .setTokenExpirationTimestamp(persistedState.c())
                        .setTokenCreationTimestamp(persistedState.h())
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
