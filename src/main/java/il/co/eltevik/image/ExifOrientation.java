/*
 * Lists nine image orientations, each carrying a string code identical to its constant name, with
 * lookups by code and a check for the orientations that exchange width and height. findByCode
 * scans the constants in declaration order for an exact, case-sensitive match, and the other
 * static methods add default and null handling on top.
 */
package il.co.eltevik.image;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Optional;

public enum ExifOrientation
{
    NOTUSED (               "NOTUSED"),
    JPEG_NORMAL (           "JPEG_NORMAL"),
    MIRROR_HORIZONTAL (     "MIRROR_HORIZONTAL"),
    ROTATE_180 (            "ROTATE_180"),
    MIRROR_VERTICAL (       "MIRROR_VERTICAL"),
    MIRROR_HORIZONTAL_270 ( "MIRROR_HORIZONTAL_270"),
    ROTATE_90 (             "ROTATE_90"),
    MIRROR_HORIZONTAL_90 (  "MIRROR_HORIZONTAL_90"),
    ROTATE_270 (            "ROTATE_270");

    public final String code;

    ExifOrientation(String code)
    {
        this.code = code;
    }

    /**
     * Returns a new array on each call, in the same order as values().
     */
    public static ExifOrientation[] getAll()
    {
        return new ExifOrientation[] { NOTUSED, JPEG_NORMAL, MIRROR_HORIZONTAL, ROTATE_180, MIRROR_VERTICAL, MIRROR_HORIZONTAL_270, ROTATE_90, MIRROR_HORIZONTAL_90, ROTATE_270 };
    }

    /**
     * The default is returned as given, so a null default yields null.
     */
    public static ExifOrientation fromCodeOrDefault(String code, ExifOrientation orientation)
    {
        return findByCode(code).orElse(orientation);
    }

    public static Optional<ExifOrientation> findByCode(String code)
    {
        // TextUtils.equals treats two nulls as equal, but no constant has a null code, so a null
        // code finds nothing.
        return Arrays.stream(ExifOrientation.values()).filter(exifOrientation -> TextUtils.equals(code, exifOrientation.code)).findFirst();
    }

    public static boolean swapsDimensionsOf(ExifOrientation exifOrientation)
    {
        return exifOrientation != null && exifOrientation.swapsDimensions();
    }

    public boolean swapsDimensions()
    {
        // True only for these four constants; NOTUSED and the other four give false.
        return (this == MIRROR_HORIZONTAL_270 || this == ROTATE_90 || this == MIRROR_HORIZONTAL_90 || this == ROTATE_270);
    }
}
