package il.co.eltevik.lupagroupa.editor;

import android.graphics.Matrix;
import android.graphics.RectF;

public class PageTransforms {

    /**
     * Size of the item box for a rotation given in degrees. A 90 or 270 orientation swaps the
     * axes. Rotation 30° on 100 by 50: sin is 0.5 and cos about 0.866, giving about 111.6 by 93.3.
     */
    public static PageItemSize computeItemSize(double rotation, ExifRotation orientation, double fullWidth, double fullHeight) {
        // The sign of the rotation does not change the size.
        double r = Math.abs(rotation) * Math.PI / 180;

        double s = Math.abs(Math.sin(r));
        double c = Math.abs(Math.cos(r));
        double hx = fullHeight * s;
        double wx = fullWidth * s;

        // A null orientation is treated like 0.
        if ((orientation == null) || (orientation.getRotationDegrees() == 0) || (orientation.getRotationDegrees() == 180)) {
            return new PageItemSize(hx + fullWidth * c, wx + fullHeight * c);
        } else {
            return new PageItemSize(wx + fullHeight * c, hx + fullWidth * c);
        }
    }

    // Flips, rotates and maps the item into the coordinates of the given rect; null for empty sizes
    public static Matrix buildTransform(double rotation, ExifRotation orientation, PageItemPercentRect rect, double fullWidth, double fullHeight) {
        // rect must not be null. Non-positive sizes yield null instead of a matrix.
        if ((fullWidth <= 0) || (fullHeight <= 0) || (rect.getHeight() <= 0) || (rect.getWidth() <= 0)) {
            return null;
        }
        final Matrix transform = new Matrix();

        PageItemSize itemSize;
        if (orientation != null) {
            if (orientation.isMirrorHorizontal() || orientation.isMirrorVertical()) {
                // Flips about the centre so the image stays in place.
                transform.postScale(orientation.isMirrorHorizontal() ?  -1 : 1, orientation.isMirrorVertical() ? -1 : 1,
                        (float) (fullWidth / 2), (float) (fullHeight / 2));
            }

            double totalRotation = orientation.getRotationDegrees() + rotation;
            if (totalRotation != 0) {
                transform.postRotate((float) totalRotation);
            }

            // Rotation is about the origin. Shifting by the mapped top-left brings the rotated
            // frame back to non-negative coordinates.
            if (!transform.isIdentity()) {
                // Compute image boundaries after rotation
                RectF frameMapped = new RectF(0, 0, (float) fullWidth, (float) fullHeight);
                RectF frameOriginal = new RectF();
                transform.mapRect(frameOriginal, frameMapped);
                // Translate top,left to zero
                transform.postTranslate(-frameOriginal.left, -frameOriginal.top);
            }

            itemSize = computeItemSize(rotation, orientation, fullWidth, fullHeight);

        } else {
            // Without an orientation there is no flip, and the rotation argument is not applied.
            itemSize = new PageItemSize(fullWidth, fullHeight);
        }

        // Compute bounds of the destination rect
        PageItemRect pir = rect.toRect(itemSize);

        float xoff = (float) pir.getX();
        float yoff = (float) pir.getY();
        transform.postTranslate(-xoff, -yoff);
        // The destination width maps to 1, so a width of 200 gives a scale of 0.005. The same
        // factor on both axes keeps the aspect ratio.
        float scale = (float) (1.0 / pir.getWidth());
        transform.postScale(scale, scale);
        return transform;
    }
}
