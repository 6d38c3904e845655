package il.co.eltevik.lupagroupa.gallery;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.image.Size2;
import il.co.eltevik.lupagroupa.MainActivity;

/**
 * Gallery helpers: the phone gallery's read permissions and the rules an image must meet for the
 * product being filled (videos are never taken; images under the product's minimum size are taken
 * with a warning).
 */
public final class GalleryUtils {

    private GalleryUtils() {
    }

    public enum AccessKind {
        NONE,
        PARTIAL,
        FULL
    }

    /**
     * The permissions to ask for the phone gallery on this Android version.
     */
    public static String[] getPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED };
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };
        }
        return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    /**
     * FULL when the whole gallery may be read, PARTIAL when the user picked some items only
     * (Android 14), NONE otherwise.
     */
    public static AccessKind getAccessKind(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (granted(context, Manifest.permission.READ_MEDIA_IMAGES)) {
                return AccessKind.FULL;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    && granted(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                return AccessKind.PARTIAL;
            }
            return AccessKind.NONE;
        }
        return granted(context, Manifest.permission.READ_EXTERNAL_STORAGE) ? AccessKind.FULL : AccessKind.NONE;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * What the current product asks of an image: its minimum size (width x height, 0 = any).
     */
    public static final class Constraints {

        public enum Status {
            OK(true, true),
            SMALL(false, true),
            VIDEO(false, false);

            private final boolean acceptable;
            private final boolean allowed;

            Status(boolean acceptable, boolean allowed) {
                this.acceptable = acceptable;
                this.allowed = allowed;
            }

            /** True when the image is fit for the product as it is. */
            public boolean isAcceptable() {
                return acceptable;
            }

            /** True when the image may be selected (perhaps with a warning). */
            public boolean isAllowed() {
                return allowed;
            }
        }

        public final int minWidth;
        public final int minHeight;

        public Constraints(int minWidth, int minHeight) {
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        /**
         * Tiles take the tile product's minimum, calendars the calendar's, albums the upload setting.
         */
        public static Constraints create(GalleryParameters parameters, MainActivity activity) {
            GalleryMode mode = parameters.getGalleryMode();
            if (mode == GalleryMode.TILES && parameters.getTilesParameters() != null) {
                int min = parameters.getTilesParameters().getMinImageSize();
                return new Constraints(min, min);
            }
            if (mode == GalleryMode.MULTI_MONTHS || mode == GalleryMode.SINGLE_MONTH || mode == GalleryMode.SINGLE_DAY) {
                Size2 min = activity.getUploadQueue().getMinImageSize();
                return new Constraints(min.getWidth(), min.getHeight());
            }
            int min = activity.getLupaApplication().getSettings().uploadImageMinSize.getValue();
            return new Constraints(min, min);
        }

        public Status check(GalleryImage image) {
            String contentType = image.getContentType();
            if (contentType != null && contentType.startsWith("video")) {
                return Status.VIDEO;
            }
            Size2 size = image.getImageSize();
            if (size != null && size.getWidth() > 0 && size.getHeight() > 0) {
                // The image may be used turned, so its short side is held to the short minimum.
                int shortSide = Math.min(size.getWidth(), size.getHeight());
                int longSide = Math.max(size.getWidth(), size.getHeight());
                if (shortSide < Math.min(minWidth, minHeight) || longSide < Math.max(minWidth, minHeight)) {
                    return Status.SMALL;
                }
            }
            return Status.OK;
        }
    }
}
