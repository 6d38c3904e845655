/*
 * Static and instance helpers for Android bitmaps: sample-size calculation, cropping and region
 * decoding, EXIF rotation lookup, MIME type checks, colour filtering, MediaStore thumbnails, and
 * reading images from file paths or "content:" URIs. Paths starting with "content:" are opened
 * through the ContentResolver and everything else is treated as a file path. Decoding that
 * downsamples (decodeSampledBitmap, decodeBitmap, decodeBitmapOrThrow) relies on
 * calculateInSampleSize, fed with the source dimensions. Most failures are logged through Loggy
 * and turned into null, 0 or a 0x0 size rather than thrown; readBytes and decodeBitmapOrThrow are
 * the exceptions.
 */
package app.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import il.co.eltevik.lupagroupa.Loggy;
import app.util.ByteUtil;
import media.cache.FileManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;

public class ImageUtility {
    /**
     * Returns a power-of-two sample size that leaves both halved source dimensions at or below the
     * request, doubled once more unless existOnMinimumOnly is set. Example: 4000x3000 with a
     * 500x500 request gives halves 2000x1500, the loop stops at 4 (500 and 375 no longer exceed
     * 500), so the result is 4, or 8 when existOnMinimumOnly is false. A source no larger than the
     * request gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight, boolean existOnMinimumOnly) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Comparing the halved sizes means the loop stops one step early, so with
            // existOnMinimumOnly the decoded image stays at or above the requested size.
            while ((halfHeight / inSampleSize) > reqHeight
                    || (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            if (!existOnMinimumOnly) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Draws a bitmap that has alpha onto a solid backing color.
     * Bitmaps without alpha are returned as they are.
     */
    public static Bitmap flattenAlpha(Bitmap bmp, int backingColor) {
        // Only bitmaps with alpha are copied; the caller gets the same instance back otherwise.
        if (!bmp.hasAlpha()) {
            return bmp;
        }
        Bitmap out = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The backing colour is filled first so the source's transparent pixels show it after the
        // draw.
        out.eraseColor(backingColor);
        new Canvas(out).drawBitmap(bmp, 0, 0, null);
        return out;
    }

    /**
     * Crops src to the aspect ratio of aspectRatio and decodes the region, downsampled toward
     * aspectRatio's pixel size; returns null if the JPEG re-encode or region decode throws
     * IOException.
     */
    public static Bitmap cropToAspect(Bitmap src, Point center, Size2 aspectRatio) {
        int width = aspectRatio.getWidth();
        int height = aspectRatio.getHeight();
        final int bmpWidth = src.getWidth();
        final int bmpHeight = src.getHeight();

        final float newAspectRatio = width / (float) height;
        // A source wider than the target ratio is narrowed to ratio x source height; otherwise the
        // full width is kept, and height follows from width. Example: 1000x500 source, target
        // 400x300, width becomes 666 and height 300*666/400 = 499.
        if (bmpWidth / (float) bmpHeight > newAspectRatio) {
            width = (int) (newAspectRatio * bmpHeight);
        } else {
            width = bmpWidth;
        }
        height = height * width / aspectRatio.getWidth();
        // Region with the target aspect ratio, offset by the given point
        final float startX = (bmpWidth / 2f - width / 2f)
                - ((bmpWidth - width) / 2f - center.x);
        final float startY = (bmpHeight / 2f - height / 2f)
                - ((bmpHeight - height) / 2f - center.y);
        final int x = Math.max((int) startX, 0);
        final int y = Math.max((int) startY, 0);
        final int x2 = Math.min((int) (startX + width), bmpWidth);
        final int y2 = Math.min((int) (startY + height), bmpHeight);
        final Rect rect = new Rect(x, y, x2, y2);

        int sample = 1;
        // Doubles until one region dimension no longer exceeds the target, then steps back once,
        // leaving the largest power of two at which both still exceed it. For the 666x499 region
        // and a 400x300 target the loop reaches 2 and falls back to 1.
        while ((width / sample) > aspectRatio.getWidth()
                && (height / (float) sample) > aspectRatio.getHeight()) {
            sample *= 2;
        }
        if (sample > 1)
            sample /= 2;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // BitmapRegionDecoder needs encoded data, so the bitmap is re-encoded as JPEG at
            // quality 85; the crop is therefore lossy and loses any alpha.
            src.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            final byte[] imageBuffer = baos.toByteArray();
            baos.close();
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageBuffer, 0,
                    imageBuffer.length, false);

            Bitmap bmp = decoder.decodeRegion(rect, options);
            // The decoder is used once, so it is released right after the region is read.
            decoder.recycle();
            return bmp;
        } catch (IOException e) {
            Loggy.debug("ImageUtility", e.getMessage());
        }
        return null;
    }

    /**
     * Same re-encode and region decode as cropToAspect, at full resolution, for an explicit
     * rectangle.
     */
    public static Bitmap decodeRegion(Bitmap src, Rect rect) {
        try {
            // An empty rectangle returns null before any encoding work is done.
            if (rect.width() == 0 || rect.height() == 0)
                return null;
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            src.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            final byte[] imageBuffer = baos.toByteArray();
            baos.close();
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageBuffer, 0,
                    imageBuffer.length, false);

            Bitmap bmp = decoder.decodeRegion(rect, options);
            decoder.recycle();
            return bmp;
        } catch (IOException e) {
            Loggy.debug("ImageUtility", e.getMessage());
        }
        return null;
    }

    /**
     * Decodes an encoded buffer downsampled toward width x height, or null when decoding throws.
     */
    public static Bitmap decodeBitmap(byte[] buffer, int originalWidth, int originalHeight,
                                      int width, int height, boolean existOnMinimumOnly) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The caller supplies the source size, so the sample size is computed without a
        // bounds-only decode pass.
        options.outWidth = originalWidth;
        options.outHeight = originalHeight;
        options.inSampleSize = calculateInSampleSize(options, width, height,
                existOnMinimumOnly);
        final Rect window = new Rect();
        window.set(0, 0, originalWidth, originalHeight);
        try {
            final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0,
                    buffer.length, options);
            return bitmap;
        } catch (Exception e) {
            Loggy.error("ImageUtility", "decodeBitmap fail to load " + e.getMessage());
        }
        return null;
    }

    /**
     * Same as decodeBitmap but always uses the extra halving (existOnMinimumOnly false) and
     * reports a null decode as an exception instead of returning null.
     */
    public static Bitmap decodeBitmapOrThrow(byte[] buffer, int originalWidth, int originalHeight,
                                             int width, int height) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = originalWidth;
        options.outHeight = originalHeight;
        options.inSampleSize = calculateInSampleSize(options, width, height, false);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0,
                buffer.length, options);
        if (bitmap == null) {
            throw new Exception("bitmap decode error");
        }
        return bitmap;
    }

    /**
     * Reads the EXIF orientation from an encoded JPEG buffer and returns it in degrees.
     */
    public static float getImageRotation(byte[] buffer) {
        try {
            JpegImageMetadata metadata = (JpegImageMetadata) Imaging.getMetadata(buffer);
            if (metadata != null) {
                TagInfo orientationTag = TiffTagConstants.TIFF_TAG_ORIENTATION;
                Object o = orientationTag.getValue(metadata.findEXIFValueWithExactMatch(orientationTag));
                // Any exception, including a failed cast when the metadata is not JPEG metadata or
                // a missing orientation tag, lands in the catch and yields 0.
                return orientationToDegree((short) o);
            }
        } catch (Exception e) {
            Loggy.warn("ImageUtility", "ImageUtility.getImageRotation rotation is empty or cannot be gotten: " + e.getMessage());
        }

        return 0;
    }

    public static List<String> imageMimeTypes = Arrays.asList("image/jpeg", "image/png",
            "image/bmp", "image/gif", "image/dng", "image/x-adobe-dng", "image/webp",
            "image/x-ms-bmp", "image/x-bmp", "image/avif");

    /**
     * Compares case-insensitively against imageMimeTypes, then accepts HEIF and HEIC only on API
     * 28 and above.
     */
    public static boolean isImageMimeType(String mimeType) {
        for (String mime : imageMimeTypes) {
            if (mimeType.equalsIgnoreCase(mime))
                return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                (mimeType.equalsIgnoreCase("image/heif") ||
                        mimeType.equalsIgnoreCase("image/heic"))) {
            return true;
        }
        return false;
    }

    public static boolean isVideoMimeType(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * Only the three pure rotations are mapped; normal, mirrored and transposed orientations and
     * unknown values all return 0.
     */
    public static float orientationToDegree(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
        }
        return 0;
    }

    /**
     * Draws src into a new ARGB_8888 bitmap of the same size through a paint carrying the filter;
     * src itself is left unchanged.
     */
    public Bitmap applyColorFilter(Bitmap src, ColorFilter filter) {
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, paint);
        return result;
    }

    public Bitmap applyColorMatrix(Bitmap src, ColorMatrix m) {
        return applyColorFilter(src, new ColorMatrixColorFilter(m));
    }

    public Bitmap toGrayscale(Bitmap src) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes colour, leaving only luminance.
        matrix.setSaturation(0);
        return applyColorMatrix(src, matrix);
    }

    /**
     * Asks MediaStore for the MINI_KIND thumbnail of the given image id.
     */
    public Bitmap getImageThumbnail(long mediaID, Context context) {
        ContentResolver cr = context.getContentResolver();
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                cr, mediaID,
                MediaStore.Images.Thumbnails.MINI_KIND,
                null);
        return bitmap;
    }

    public Bitmap getVideoThumbnail(long mediaID, Context context) {
        ContentResolver cr = context.getContentResolver();
        Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                cr, mediaID,
                MediaStore.Video.Thumbnails.MINI_KIND,
                null);
        return bitmap;
    }

    /**
     * Reads the EXIF orientation from a "content:" URI or a file path and converts it to degrees;
     * any IOException leaves the result at 0.
     */
    public float getImageRotationFromPath(Context context, String imagePath) {
        float rotation = 0;
        ExifInterface exifInterface = null;
        ParcelFileDescriptor pfd = null;
        Uri contentUri = Uri.parse(imagePath);
        try {
            if (imagePath.startsWith("content:")) {
                pfd = context.getContentResolver().openFileDescriptor(contentUri, "r");
                if (pfd != null) {
                    exifInterface = new ExifInterface(pfd.getFileDescriptor());
                }
            } else {
                exifInterface = new ExifInterface(imagePath);
            }

            if (exifInterface != null) {
                // A missing orientation tag defaults to normal, which maps to 0 degrees.
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                rotation = orientationToDegree(orientation);
            }
        } catch (IOException e) {
            Loggy.error("ImageUtility", "getImageRotation " + e.getMessage());
        } finally {
            // The descriptor is closed in finally so it is released whether or not the EXIF read
            // succeeds.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Loggy.error("ImageUtility", "getImageRotation " + e.getMessage());
                }
            }
        }
        return rotation;
    }

    /**
     * Returns the full image bytes, or null when the resolver gives no descriptor; I/O errors
     * propagate to the caller.
     */
    public byte[] readBytes(Context context, String imagePath) throws IOException {
        byte[] buffer = null;
        if (imagePath.startsWith("content:")) {
            ParcelFileDescriptor pfd = null;
            FileInputStream fis = null;
            Uri contentUri = Uri.parse(imagePath);
            try {
                pfd = context.getContentResolver()
                        .openFileDescriptor(contentUri, "r");
                if (pfd == null) {
                    return null;
                }
                fis = new FileInputStream(pfd.getFileDescriptor());
                buffer = ByteUtil.readAllBytes(fis);
            } finally {
                // The stream is closed before the descriptor it wraps.
                if (fis != null) fis.close();
                if (pfd != null) pfd.close();
            }
        } else {
            FileManager fileManager = new FileManager(context);
            buffer = fileManager.readBinaryFile(imagePath);
        }
        return buffer;
    }

    /**
     * Reads only the image bounds (inJustDecodeBounds) so no pixels are allocated; a content URI
     * that cannot be opened yields 0x0.
     */
    public Size2 getImageOriginSize(Context context, String imagePath) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int originalWidth = 0;
        int originalHeight = 0;
        Uri contentUri = Uri.parse(imagePath);
        if (imagePath.startsWith("content:")) {
            try {
                ParcelFileDescriptor pfd =
                        context.getContentResolver().openFileDescriptor(contentUri, "r");
                if (pfd != null) {
                    BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),
                            null, options);
                    originalWidth = options.outWidth;
                    originalHeight = options.outHeight;
                    pfd.close();
                }
            } catch (IOException e) {
                Loggy.errorThrowable("ImageUtility", "getImageOriginSize", e);
            }

        } else {
            BitmapFactory.decodeFile(imagePath, options);
            originalWidth = options.outWidth;
            originalHeight = options.outHeight;
        }
        return new Size2(originalWidth, originalHeight);
    }

    /**
     * Like getImageOriginSize but reads the bounds from an input stream opened on a URI;
     * try-with-resources closes the stream and any exception leaves 0x0.
     */
    public Size2 getImageOriginSizeFromUri(Context context, Uri contentUri) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int originalWidth = 0;
        int originalHeight = 0;
        try (InputStream inputStream =
                     context.getContentResolver()
                             .openInputStream(contentUri)) {
            BitmapFactory.decodeStream(inputStream, null, options);
            originalWidth = options.outWidth;
            originalHeight = options.outHeight;
        } catch (Exception e) {
            Loggy.errorThrowable("ImageUtility", "getImageOriginSizeFromUri", e);
        }
        return new Size2(originalWidth, originalHeight);
    }

    /**
     * Decodes the image at a file path or content URI, downsampled to about
     * {@code reqWidth} x {@code reqHeight}.
     */
    public Bitmap decodeSampledBitmap(Context context, String imagePath,
                                      int reqWidth, int reqHeight,
                                      boolean existOnMinimumOnly) {
        // Only a "content:" path opens a descriptor; for a file path pfd stays null and that is
        // what selects the file branches below.
        ParcelFileDescriptor pfd = null;
        Uri contentUri = Uri.parse(imagePath);
        if (imagePath.startsWith("content:")) {
            try {
                pfd = context.getContentResolver()
                        .openFileDescriptor(contentUri, "r");
            } catch (Exception e) {
                Loggy.errorThrowable("ImageUtility", "decodeSampledBitmap", e);
            }
            if (pfd == null) {
                return null;
            }
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the bounds so calculateInSampleSize can work from the real source
        // size.
        options.inJustDecodeBounds = true;

        if (pfd != null) {
            BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),
                    null, options);
        } else {
            BitmapFactory.decodeFile(imagePath, options);
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight,
                existOnMinimumOnly);
        // Second pass decodes pixels with the computed sample size; the same descriptor serves
        // both passes and is closed after the second.
        options.inJustDecodeBounds = false;

        Bitmap result = null;
        if (pfd != null) {
            result = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(),
                    null, options);
            try {
                pfd.close();
            } catch (IOException e) {
                Loggy.errorThrowable("ImageUtility", "decodeSampledBitmap", e);
            }
        } else {
            result = BitmapFactory.decodeFile(imagePath, options);
        }
        return result;
    }

    /**
     * Rotates about the origin through a matrix with bilinear filtering; Bitmap.createBitmap
     * places the rotated result in a new bitmap.
     */
    public Bitmap rotate(Bitmap originalBitmap, float rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(originalBitmap, 0, 0,
                originalBitmap.getWidth(), originalBitmap.getHeight(),
                matrix, true);
    }

    public Bitmap flip(Bitmap bitmap, boolean horizontal, boolean vertical) {
        float scaleX = horizontal ? -1 : 1;
        float scaleY = vertical ? -1 : 1;
        float centerX = bitmap.getWidth() / 2f;
        float centerY = bitmap.getHeight() / 2f;
        Matrix matrix = new Matrix();
        // Scaling by -1 about the centre mirrors the image in place along the chosen axes; with
        // neither flag set the scale is identity.
        matrix.postScale(scaleX, scaleY, centerX, centerY);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                matrix, true);
    }

}
