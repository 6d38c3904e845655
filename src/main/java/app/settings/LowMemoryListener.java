package app.settings;

/**
 * Told when the app's state changes; true means the waited-for state has come.
 */
public interface LowMemoryListener {
    void onStateChanged(boolean lowMem);
}
