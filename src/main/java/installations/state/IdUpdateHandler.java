package installations.state;

import com.google.firebase.installations.local.PersistedInstallationEntry;

import tasks.TaskCompleter;

public class IdUpdateHandler implements PersistedStateHandler {

    public final TaskCompleter<String> completer;

    public IdUpdateHandler(TaskCompleter<String> completer) {
        this.completer = completer;
    }

    @Override
    public boolean onStateReceived(PersistedInstallationEntry persistedState) {

        // Any of l(), k() or i() being true completes the ID task with d().
        if (persistedState.l() || persistedState.k() || persistedState.i()) {
            completer.trySetResult(persistedState.d());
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
