/*
 * Holds an image orientation as a rotation in degrees plus horizontal and vertical mirror flags,
 * and converts between that form and ExifOrientation values. The enum constructor sets at most one
 * mirror flag and never sets the vertical flag together with a rotation. toExifOrientation accepts
 * any flag combination and folds it back to one of the eight enum values. The fields are public
 * and mutable, so callers can adjust rotation or flips and convert again.
 */
package il.co.eltevik.lupagroupa.editor;

import androidx.annotation.NonNull;

import il.co.eltevik.image.ExifOrientation;

public class ExifRotation {
    /**
     * Expected to be 0, 90, 180 or 270; toExifOrientation sends any other value, such as -90 or
     * 360, to its 270 branch.
     */
    public int rotationDegrees;
    public boolean mirrorHorizontal;
    public boolean mirrorVertical;

    public ExifRotation(final int rotationDegrees, final boolean mirrorHorizontal, final boolean mirrorVertical) {
        this.rotationDegrees = rotationDegrees;
        this.mirrorHorizontal = mirrorHorizontal;
        this.mirrorVertical = mirrorVertical;
    }

    /**
     * Each enum value maps to one rotation and flip pair; for example MIRROR_HORIZONTAL_90 becomes
     * 90 degrees with a horizontal flip.
     */
    public ExifRotation(@NonNull ExifOrientation orientation) {
        switch (orientation) {
            case ROTATE_90:
                this.rotationDegrees = 90;
                this.mirrorHorizontal = false;
                this.mirrorVertical = false;
                break;
            case MIRROR_HORIZONTAL_90:
                this.rotationDegrees = 90;
                this.mirrorHorizontal = true;
                this.mirrorVertical = false;
                break;
            case ROTATE_180:
                this.rotationDegrees = 180;
                this.mirrorHorizontal = false;
                this.mirrorVertical = false;
                break;
            case MIRROR_VERTICAL:
                this.rotationDegrees = 0;
                this.mirrorHorizontal = false;
                this.mirrorVertical = true;
                break;
            case ROTATE_270:
                this.rotationDegrees = 270;
                this.mirrorHorizontal = false;
                this.mirrorVertical = false;
                break;
            case MIRROR_HORIZONTAL_270:
                this.rotationDegrees = 270;
                this.mirrorHorizontal = true;
                this.mirrorVertical = false;
                break;
            case MIRROR_HORIZONTAL:
                this.rotationDegrees = 0;
                this.mirrorHorizontal = true;
                this.mirrorVertical = false;
                break;
            case JPEG_NORMAL:
            // JPEG_NORMAL and any value not listed above give no rotation and no flips.
            default:
                this.rotationDegrees = 0;
                this.mirrorHorizontal = false;
                this.mirrorVertical = false;
        }

    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    /**
     * Flipping both ways equals a 180 degree turn, so both flags together add 180 to the rotation
     * before the lookup: 0 with both flips gives ROTATE_180, and 90 with both gives ROTATE_270.
     */
    public ExifOrientation toExifOrientation() {
        if (rotationDegrees == 0) {
            if (mirrorHorizontal && mirrorVertical) {
                return ExifOrientation.ROTATE_180;
            } else if (mirrorHorizontal) {
                return ExifOrientation.MIRROR_HORIZONTAL;
            } else if (mirrorVertical) {
                return ExifOrientation.MIRROR_VERTICAL;
            }
            return ExifOrientation.JPEG_NORMAL;
        } else if (rotationDegrees == 90) {
            if (mirrorHorizontal && mirrorVertical) {
                return ExifOrientation.ROTATE_270;
            } else if (mirrorHorizontal) {
                return ExifOrientation.MIRROR_HORIZONTAL_90;
            } else if (mirrorVertical) {
                // A vertical flip with a 90 degree turn is reported as MIRROR_HORIZONTAL_270, and
                // the 270 branch does the reverse.
                return ExifOrientation.MIRROR_HORIZONTAL_270;
            }
            return ExifOrientation.ROTATE_90;
        } else if (rotationDegrees == 180) {
            if (mirrorHorizontal && mirrorVertical) {
                return ExifOrientation.JPEG_NORMAL;
            } else if (mirrorHorizontal) {
                // At 180 a single flip changes axis: a horizontal flip plus a half turn is a
                // vertical flip, so the horizontal flag returns MIRROR_VERTICAL.
                return ExifOrientation.MIRROR_VERTICAL;
            } else if (mirrorVertical) {
                return ExifOrientation.MIRROR_HORIZONTAL;
            }
            return ExifOrientation.ROTATE_180;
        } else {
            if (mirrorHorizontal && mirrorVertical) {
                return ExifOrientation.ROTATE_90;
            } else if (mirrorHorizontal) {
                return ExifOrientation.MIRROR_HORIZONTAL_270;
            } else if (mirrorVertical) {
                return ExifOrientation.MIRROR_HORIZONTAL_90;
            }
            return ExifOrientation.ROTATE_270;
        }
    }

    public boolean isMirrorHorizontal() {
        return mirrorHorizontal;
    }

    public boolean isMirrorVertical() {
        return mirrorVertical;
    }

}
