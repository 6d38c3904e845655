package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

/**
 * Stand-in for media3's ExoPlayer (androidx.media3:media3-exoplayer, which no registry here serves).
 * There is no decoder here: the player takes its item and commands and never renders a frame.
 */
public class ExoPlayer implements Player {

    public static final class Builder {
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    @Override
    public void addListener(Listener listener) {
    }

    @Override
    public void setMediaItem(MediaItem mediaItem) {
    }

    @Override
    public void setRepeatMode(int repeatMode) {
    }

    @Override
    public void prepare() {
    }

    @Override
    public void play() {
    }

    @Override
    public void release() {
    }
}
