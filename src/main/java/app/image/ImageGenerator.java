package app.image;

import android.graphics.Bitmap;

import il.co.eltevik.image.CropImageData;
import il.co.eltevik.lupagroupa.Loggy;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;

public class ImageGenerator {
    public static String formatTimestamp(long timestamp, final String exifString) {
        return buildDateTime(timestamp, exifString);
    }

    public static zq.i_2 readExif(final byte[] data) {
        return parseExif(data);
    }

    public static byte[] writeExif(final byte[] data, final zq.i_2 exif, final Size2 size2) {
        return writeExifDimensions(data, exif, size2);
    }

    /**
     * Tags are tried in order and the first present one wins. A null exif or any failure yields
     * null.
     */
    public static String getExifDate(final zq.i_2 exif) {
        String exifString = null;
        if (exif != null) {
            try {
                zq.f_2 dateTimeOriginal = exif.e(ar.s_2.M);
                if (dateTimeOriginal == null) {
                    dateTimeOriginal = exif.e(ar.f_2.e0);
                    if (dateTimeOriginal == null) {
                        dateTimeOriginal = exif.e(ar.f_2.f0);
                    }
                }
                if (dateTimeOriginal != null) {
                    exifString = dateTimeOriginal.m();
                }
            } catch (Exception e) {
                Loggy.warnThrowable("ImageGenerateTask", "get exif create date", e);
            }
        }
        return exifString;
    }

    public static zq.i_2 parseExif(final byte[] data) {
        zq.i_2 metadata = null;
        try {
            // A parse result of another type throws here and is caught, so callers only see null.
            rq.b_2 exifContainer = (rq.b_2) iq.g_2.e(data);
            if (exifContainer != null) {
                metadata = exifContainer.b();
            }
        }
        catch (Exception ex) {
            Loggy.errorThrowable("ImageGenerateTask", "getEXIF", ex);
        }
        return metadata;
    }

    /**
     * On null metadata or any failure, the input bytes are returned unchanged.
     */
    public static byte[] writeExifDimensions(final byte[] data, final zq.i_2 metadata, final Size2 size2) {
        if (metadata != null) {
            try {
                final int width = size2.getWidth();
                final int height = size2.getHeight();

                final dr.l_2 outputSet = metadata.h();
                final dr.i_2 exifDirectory = outputSet.k();
                final dr.i_2 subExifDirectory = outputSet.j();
                final dr.i_2 gpsDirectory = outputSet.h();
                final dr.i_2 interopDirectory = outputSet.i();

                // Removed from the root directory before the directories are copied into the new
                // set.
                exifDirectory.n(ar.s_2.q);

                final cr.x_2 tagPixelXDimension = new cr.x_2("PixelXDimension", 40962,
                        TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);
                final byte[] valueWidth = tagPixelXDimension.e(outputSet.a, (short)width);
                // Removing the tag first keeps only one PixelXDimension entry.
                subExifDirectory.n(tagPixelXDimension);
                subExifDirectory.g(new dr.j_2(tagPixelXDimension,
                        br.a_2.f, valueWidth.length, valueWidth));

                final cr.x_2 tagPixelYDimension = new cr.x_2("PixelYDimension", 40963,
                        TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);
                final byte[] valueHeight = tagPixelYDimension.e(outputSet.a, (short)height);
                subExifDirectory.n(tagPixelYDimension);
                subExifDirectory.g(new dr.j_2(tagPixelYDimension,
                        br.a_2.f, valueHeight.length, valueHeight));

                // Only these four directories are carried over; any other directory in the source
                // output set is dropped.
                final dr.l_2 updatedOutputSet = new dr.l_2();
                updatedOutputSet.a(exifDirectory);
                updatedOutputSet.a(subExifDirectory);
                if (gpsDirectory != null) {
                    updatedOutputSet.a(gpsDirectory);
                }
                if (interopDirectory != null) {
                    updatedOutputSet.a(interopDirectory);
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final ExifRewriter ern = new ExifRewriter();

                ern.o(data, bos, updatedOutputSet);
                byte[] finalData = bos.toByteArray();
                bos.close();

                return finalData;
            } catch (Exception e) {
                Loggy.errorThrowable("ImageGenerateTask", "setEXIF", e);
            }
        }
        return data;
    }

    /**
     * The shorter side is targeted to maxSize and the longer side is scaled to keep the aspect
     * ratio. 4000x3000 with maxSize 1000 gives 1333x1000; 3000x4000 gives 1000x1333.
     */
    public static ln.i_2<ExifBitmap> resizeImage(final LoadedImage originalImage, final int maxSize, final int minimalSize) {
        return km.a_2.a(new ln.k_2<ExifBitmap>() {
            @Override
            public void a(final ln.j_2<ExifBitmap> emitter) throws Exception {
                final byte[] data = originalImage.getData();
                final Size2 size = originalImage.getSize();

                final int width = size.getWidth();
                final int height = size.getHeight();
                final float rotation = originalImage.getScale(); // image rotation

                final int minDimension = Math.min(width, height);

                int targetMaxSide = maxSize, targetWidth, targetHeight;

                if (width > height) {
                   // landscape
                    targetWidth = Math.round(width * (float) targetMaxSide / height);
                    targetHeight = targetMaxSide;
                } else {
                   // portrait or square
                    targetWidth = targetMaxSide;
                    targetHeight = Math.round(height * (float) targetMaxSide / width);
                }

                Bitmap bitmap = ImageUtility.decodeBitmap(data, width, height, targetWidth, targetHeight, true);
                // Cancellation is checked after each costly step and completes without emitting.
                if (emitter.e()) {
                    emitter.onComplete();
                    return;
                }

                // Images whose shorter side is below minimalSize keep whatever size the decode
                // produced.
                if (minDimension >= minimalSize) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                }
                if (emitter.e()) {
                    emitter.onComplete();
                    return;
                }

                if (rotation != 0) {
                    bitmap = new ImageUtility().rotate(bitmap, rotation);
                }

                // Extract the Exif data
                final zq.i_2 metadata = readExif(data);

                emitter.onNext(new ExifBitmap(bitmap, metadata));
                emitter.onComplete();
            }
        });
    }

    public static ln.i_2<ExifBitmap> decodeBytes(final byte[] data) {
        return km.a_2.a(new ln.k_2<ExifBitmap>() {
            @Override
            public void a(final ln.j_2<ExifBitmap> emitter) throws Exception {
                // decodeByteArray returns null for undecodable data, which is then passed on
                // inside ExifBitmap.
                final Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);

                // Extract the Exif data
                final zq.i_2 metadata = readExif(data);

                emitter.onNext(new ExifBitmap(bitmap, metadata));
                emitter.onComplete();
            }
        });
    }

    /**
     * Runs on the vn.a_2.a() scheduler.
     */
    public static ln.i_2<EncodedImage> cropImage(final byte[] data, final CropImageData cropData, final int quality, final long timestampUTC, boolean usePng) {
        return cropImageAsync(data, cropData, quality, timestampUTC, usePng, vn.a_2.a());
    }

    public static ln.i_2<EncodedImage> cropImageAsync(final byte[] data, final CropImageData cropData, final int quality, final long timestampUTC, final boolean usePng, final ln.n_2 scheduler) {
        return km.a_2.a(new ln.k_2<EncodedImage>() {
            @Override
            public void a(final ln.j_2<EncodedImage> emitter) throws Exception {
                // Each costly step is followed by a cancellation check that completes without
                // emitting a value.
                if (emitter.e()) {
                    emitter.onComplete();
                    return;
                }
                final Bitmap cropBitmap = cropData.decodeCropped(data, null);
                if (emitter.e()) {
                    emitter.onComplete();
                    return;
                }

                // perform final resize + compression
                final Size2 imageSize = cropData.getRequiredSize();
                final Bitmap bitmap = Bitmap.createScaledBitmap(cropBitmap, imageSize.getWidth(), imageSize.getHeight(), true);
                if (emitter.e()) {
                    emitter.onComplete();
                    return;
                }

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Output is always JPEG at the given quality.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                if (emitter.e()) {
                    emitter.onComplete();
                    return;
                }

                byte[] imageData = baos.toByteArray();
                baos.close();

                String finalFileName = null;

                // Only in this branch are EXIF dimensions written and a file name built; otherwise
                // name stays null.
                if (usePng) {
                    final zq.i_2 metadata = readExif(data);

                    // write EXIF
                    byte[] finalWriteData = writeExif(imageData, metadata, cropData.getRequiredSize());

                    String exifString = getExifDate(metadata);
                    finalFileName = formatTimestamp(timestampUTC, exifString);
                    imageData = finalWriteData;
                }

                emitter.onNext(new EncodedImage(imageData, finalFileName));
                emitter.onComplete();
            }
        }).H(scheduler);
    }

    /**
     * @param eventTimeUtc UNIX UTC time
     * @param exifTime EXIF-Formatted time yyyy:MM:dd HH:mm:ss
     */
    public static String buildDateTime(final long eventTimeUtc, String exifTime) {
        // A zero timestamp yields null. Otherwise the default is UTC with a literal Z.
        String dt = null;
        if (eventTimeUtc != 0) {
            final TimeZone utc = TimeZone.getTimeZone("UTC");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
            sdf.setTimeZone(utc);
            dt = sdf.format(eventTimeUtc);
            if (exifTime != null){
                Date exifDateTime = null;
                final SimpleDateFormat exifSdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ENGLISH);
                exifSdf.setTimeZone(utc);
                try {
                    exifDateTime = exifSdf.parse(exifTime);
                } catch (ParseException e) {
                    Loggy.errorThrowable("ImageGenerateTask", "parse exif date", e);
                }
                if (exifDateTime != null) {

                    // The EXIF time is parsed as UTC, so the difference approximates the camera's
                    // zone offset. Event 10:00:00Z with EXIF 13:02:00 gives 182 minutes, which
                    // rounds to 180 and prints ...T13:00:00.000+0300.
                    long mils = exifDateTime.getTime() - eventTimeUtc;

                    // Integer division truncates toward zero, so offsets up to 12h59m still pass
                    // the +/-12 check.
                    long hoursOffset = mils/(1000 * 60 * 60);
                    if (hoursOffset <= 12 && hoursOffset >= -12){
                        int minutes = (int)(mils/(1000*60));
                        float roundingFactor = 10.f;
                        // Rounds to the nearest 10 minutes, with halves rounded up: -185 becomes
                        // -180.
                        minutes = (int)(Math.round(minutes/roundingFactor) * 10);
                        int offsetMils = (int)TimeUnit.MINUTES.toMillis(minutes);
                        TimeZone localZone = new SimpleTimeZone(offsetMils, "");
                        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                        sdf.setTimeZone(localZone);
                        dt = sdf.format(eventTimeUtc);
                    } else {
                        // Out-of-range offsets keep the UTC string.
                        Loggy.error("ImageGenerateTask", "error time zone offset " + hoursOffset + " " + dt + " " + exifDateTime.toString());
                    }
                }
            }
        }
        return dt;
    }

    /**
     * Re-encodes the detection bitmap as JPEG; the recorded size is that of the bitmap, not of the
     * source.
     */
    public static ln.i_2<LabeledImage> encodeFaces(final FacesResult result, final int quality, final long timestampUTC, final boolean usePng) {
        return km.a_2.a(new ln.k_2<LabeledImage>() {
            @Override
            public void a(final ln.j_2<LabeledImage> emitter) throws Exception {
                final Bitmap bitmap = result.getBitmap();

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                byte[] imageData = baos.toByteArray();
                final Size2 size2 = new Size2(bitmap.getWidth(), bitmap.getHeight());
                baos.close();

                // Checked only after compression, so cancellation still pays for the encode.
                if (emitter.e()) {
                    emitter.onComplete();
                    return;
                }

                String finalFileName = null;

                if (usePng) {
                    final zq.i_2 metadata = result.getExif();

                    // write EXIF
                    byte[] finalWriteData = writeExif(imageData, metadata, size2);

                    String exifString = getExifDate(metadata);
                    finalFileName = formatTimestamp(timestampUTC, exifString);
                    imageData = finalWriteData;
                }

                emitter.onNext(new LabeledImage(imageData, new Size2(size2.getWidth(), size2.getHeight()), 0, result.getFaces(), finalFileName));
                emitter.onComplete();
            }
        });
    }
}
