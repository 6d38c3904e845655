package androidx.media3.common;

import android.net.Uri;

/**
 * Stand-in for media3's MediaItem (androidx.media3:media3-common, which no registry here serves);
 * only the member the app calls.
 */
public final class MediaItem {
    public final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(Uri uri) {
        return new MediaItem(uri);
    }
}
