/*
 * Receives either a persisted installation entry or an exception. The handlers in this package
 * return true once they have completed their task.
 */
package installations.state;

import com.google.firebase.installations.local.PersistedInstallationEntry;

public interface PersistedStateHandler {

    boolean onStateReceived(PersistedInstallationEntry persistedState);

    boolean onException(Exception exception);
}
