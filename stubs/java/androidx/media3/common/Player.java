package androidx.media3.common;

/**
 * Stand-in for media3's Player (androidx.media3:media3-common, which no registry here serves); only
 * the members the app calls.
 */
public interface Player {
    int REPEAT_MODE_ONE = 1;

    interface Listener {
        default void onRenderedFirstFrame() {
        }
    }

    void addListener(Listener listener);

    void setMediaItem(MediaItem mediaItem);

    void setRepeatMode(int repeatMode);

    void prepare();

    void play();

    void release();
}
