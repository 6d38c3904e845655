package installations.state;

import com.google.firebase.installations.local.PersistedInstallationEntry;

import com.google.android.gms.tasks.TaskCompletionSource;

public class IdUpdateHandler implements PersistedStateHandler {

    public final TaskCompletionSource<String> completer;

    public IdUpdateHandler(TaskCompletionSource<String> completer) {
        this.completer = completer;
    }

    @Override
    public boolean onStateReceived(PersistedInstallationEntry persistedState) {

        // An unregistered, registered or errored state completes the ID task with the installation ID.
        if (persistedState.isUnregistered() || persistedState.isRegistered() || persistedState.isErrored()) {
            completer.trySetResult(persistedState.getFirebaseInstallationId());
            return true;
        }

        // Otherwise the handler stays open for a later state.
        return false;
    }

    @Override
    public boolean onException(Exception exception) {
        // Exceptions do not complete the ID task.
        return false;
    }
}
