/*
 * Turns image bytes into bitmaps and encoded JPEGs while carrying EXIF metadata along. resizeImage
 * and decodeBytes emit ExifBitmap values. cropImageAsync and encodeFaces compress to JPEG; when
 * usePng is true they also copy the source EXIF into the new bytes with the new pixel size and
 * name the result through buildDateTime. The metadata helpers log failures and fall back to null
 * or to the unchanged bytes instead of throwing. Each Observable does its work at subscription;
 * only cropImageAsync sets its own scheduler.
 */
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

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.fieldtypes.FieldType;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoShort;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputField;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class ImageGenerator {
    /**
     * formatTimestamp, readExif and writeExif only forward to buildDateTime, parseExif and
     * writeExifDimensions.
     */
    public static String formatTimestamp(long timestamp, final String exifString) {
        return buildDateTime(timestamp, exifString);
    }

    public static TiffImageMetadata readExif(final byte[] data) {
        return parseExif(data);
    }

    public static byte[] writeExif(final byte[] data, final TiffImageMetadata exif, final Size2 size2) {
        return writeExifDimensions(data, exif, size2);
    }

    /**
     * Returns the first tag present among DateTimeOriginal, DateTimeDigitized and the TIFF
     * DateTime, as a string. The result is null when exif is null, when none of these tags exist,
     * or when reading throws.
     */
    public static String getExifDate(final TiffImageMetadata exif) {
        String exifString = null;
        if (exif != null) {
            try {
                TiffField dateTimeOriginal = exif.findField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
                if (dateTimeOriginal == null) {
                    dateTimeOriginal = exif.findField(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
                    if (dateTimeOriginal == null) {
                        dateTimeOriginal = exif.findField(TiffTagConstants.TIFF_TAG_DATE_TIME);
                    }
                }
                if (dateTimeOriginal != null) {
                    exifString = dateTimeOriginal.getStringValue();
                }
            } catch (Exception e) {
                Loggy.warnThrowable("ImageGenerateTask", "get exif create date", e);
            }
        }
        return exifString;
    }

    public static TiffImageMetadata parseExif(final byte[] data) {
        TiffImageMetadata metadata = null;
        try {
            // Metadata that is not JPEG metadata makes the cast throw, and the catch turns that,
            // like any parse error, into a null result.
            JpegImageMetadata exifContainer = (JpegImageMetadata) Imaging.getMetadata(data);
            if (exifContainer != null) {
                metadata = exifContainer.getExif();
            }
        }
        catch (Exception ex) {
            Loggy.errorThrowable("ImageGenerateTask", "getEXIF", ex);
        }
        return metadata;
    }

    /**
     * Rewrites the EXIF block of data from metadata, with the orientation removed and the pixel
     * dimensions set to size2. Returns data unchanged when metadata is null or any step throws.
     */
    public static byte[] writeExifDimensions(final byte[] data, final TiffImageMetadata metadata, final Size2 size2) {
        if (metadata != null) {
            try {
                final int width = size2.getWidth();
                final int height = size2.getHeight();

                final TiffOutputSet outputSet = metadata.getOutputSet();
                final TiffOutputDirectory exifDirectory = outputSet.getOrCreateRootDirectory();
                final TiffOutputDirectory subExifDirectory = outputSet.getOrCreateExifDirectory();
                final TiffOutputDirectory gpsDirectory = outputSet.getGPSDirectory();
                final TiffOutputDirectory interopDirectory = outputSet.getInteroperabilityDirectory();

                // With the orientation tag gone, viewers show the new pixels as stored instead of
                // rotating them again.
                exifDirectory.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);

                final TagInfoShort tagPixelXDimension = new TagInfoShort("PixelXDimension", 40962,
                        TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);
                // The cast to short keeps only the low 16 bits of the width. Any existing field is
                // removed before add, so only the new value remains.
                final byte[] valueWidth = tagPixelXDimension.encodeValue(outputSet.byteOrder, (short)width);
                subExifDirectory.removeField(tagPixelXDimension);
                subExifDirectory.add(new TiffOutputField(tagPixelXDimension,
                        FieldType.SHORT, valueWidth.length, valueWidth));

                final TagInfoShort tagPixelYDimension = new TagInfoShort("PixelYDimension", 40963,
                        TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);
                final byte[] valueHeight = tagPixelYDimension.encodeValue(outputSet.byteOrder, (short)height);
                subExifDirectory.removeField(tagPixelYDimension);
                subExifDirectory.add(new TiffOutputField(tagPixelYDimension,
                        FieldType.SHORT, valueHeight.length, valueHeight));

                // Only the root, EXIF, GPS and interoperability directories are copied into the
                // fresh set, so no other directory of the original is written.
                final TiffOutputSet updatedOutputSet = new TiffOutputSet();
                updatedOutputSet.addDirectory(exifDirectory);
                updatedOutputSet.addDirectory(subExifDirectory);
                if (gpsDirectory != null) {
                    updatedOutputSet.addDirectory(gpsDirectory);
                }
                if (interopDirectory != null) {
                    updatedOutputSet.addDirectory(interopDirectory);
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final ExifRewriter ern = new ExifRewriter();

                // Replaces the EXIF segment of the JPEG bytes without recompressing the image
                // data.
                ern.updateExifMetadataLossless(data, bos, updatedOutputSet);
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
     * maxSize is the target for the shorter side. Example: 4000x3000 with maxSize 1080 is
     * landscape and gives 1440x1080; 3000x4000 gives 1080x1440, and a square gives maxSize on both
     * sides. Scaling, and then rotation, happen before the EXIF is read from the original bytes.
     */
    public static Observable<ExifBitmap> resizeImage(final LoadedImage originalImage, final int maxSize, final int minimalSize) {
        return Observable.create(new ObservableOnSubscribe<ExifBitmap>() {
            @Override
            public void subscribe(final ObservableEmitter<ExifBitmap> emitter) throws Exception {
                final byte[] data = originalImage.getBytes();
                final Size2 size = originalImage.getSize();

                final int width = size.getWidth();
                final int height = size.getHeight();
                final float rotation = originalImage.getRotation(); // image rotation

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

                // The decoded size is not assumed to equal the target, which is why an exact
                // rescale may follow.
                Bitmap bitmap = ImageUtility.decodeBitmap(data, width, height, targetWidth, targetHeight, true);
                // Disposal is checked between the costly steps, and each check ends the stream
                // quietly with onComplete.
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }

                // When the shorter side is below minimalSize, the bitmap keeps its decoded size
                // instead of being scaled to the target.
                if (minDimension >= minimalSize) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                }
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }

                // Rotation comes after scaling because the targets were computed from the
                // unrotated width and height.
                if (rotation != 0) {
                    bitmap = new ImageUtility().rotate(bitmap, rotation);
                }

                // Extract the Exif data
                final TiffImageMetadata metadata = readExif(data);

                emitter.onNext(new ExifBitmap(bitmap, metadata));
                emitter.onComplete();
            }
        });
    }

    /**
     * Decodes at full size with no limit and no rotation; decodeByteArray returns null for bytes
     * it cannot read, and that null is wrapped and emitted.
     */
    public static Observable<ExifBitmap> decodeBytes(final byte[] data) {
        return Observable.create(new ObservableOnSubscribe<ExifBitmap>() {
            @Override
            public void subscribe(final ObservableEmitter<ExifBitmap> emitter) throws Exception {
                final Bitmap bitmap = android.graphics.BitmapFactory.decodeByteArray(data, 0, data.length);

                // Extract the Exif data
                final TiffImageMetadata metadata = readExif(data);

                emitter.onNext(new ExifBitmap(bitmap, metadata));
                emitter.onComplete();
            }
        });
    }

    /**
     * Runs on the Schedulers.computation() scheduler.
     */
    public static Observable<EncodedImage> cropImage(final byte[] data, final CropImageData cropData, final int quality, final long timestampUTC, boolean usePng) {
        return cropImageAsync(data, cropData, quality, timestampUTC, usePng, Schedulers.computation());
    }

    /**
     * Decodes the crop region through cropData, scales it to getRequiredSize(), then compresses it
     * as JPEG at the given quality. When usePng is true it also copies the source EXIF with that
     * size and builds a name from timestampUTC. The bytes are JPEG in both branches.
     */
    public static Observable<EncodedImage> cropImageAsync(final byte[] data, final CropImageData cropData, final int quality, final long timestampUTC, final boolean usePng, final Scheduler scheduler) {
        return Observable.create(new ObservableOnSubscribe<EncodedImage>() {
            @Override
            public void subscribe(final ObservableEmitter<EncodedImage> emitter) throws Exception {
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }
                final Bitmap cropBitmap = cropData.decodeCropped(data, null);
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }

                // perform final resize + compression
                final Size2 imageSize = cropData.getRequiredSize();
                // The same required size is used here and for the EXIF dimensions, so the written
                // pixel size matches the pixels.
                final Bitmap bitmap = Bitmap.createScaledBitmap(cropBitmap, imageSize.getWidth(), imageSize.getHeight(), true);
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }

                byte[] imageData = baos.toByteArray();
                baos.close();

                // Stays null unless usePng is true, which gives the EncodedImage a null name.
                String finalFileName = null;

                if (usePng) {
                    // EXIF comes from the original data, because the bytes from compress carry
                    // none of the source metadata.
                    final TiffImageMetadata metadata = readExif(data);

                    // write EXIF
                    byte[] finalWriteData = writeExif(imageData, metadata, cropData.getRequiredSize());

                    String exifString = getExifDate(metadata);
                    finalFileName = formatTimestamp(timestampUTC, exifString);
                    imageData = finalWriteData;
                }

                emitter.onNext(new EncodedImage(imageData, finalFileName));
                emitter.onComplete();
            }
        }).subscribeOn(scheduler);
    }

    /**
     * @param eventTimeUtc UNIX UTC time
     * @param exifTime EXIF-Formatted time yyyy:MM:dd HH:mm:ss
     */
    public static String buildDateTime(final long eventTimeUtc, String exifTime) {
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

                    // A positive value means the EXIF clock is ahead of the event time.
                    long mils = exifDateTime.getTime() - eventTimeUtc;

                    // Integer division truncates toward zero, so a gap of up to 12h59m still
                    // counts as 12 and passes the check.
                    long hoursOffset = mils/(1000 * 60 * 60);
                    if (hoursOffset <= 12 && hoursOffset >= -12){
                        int minutes = (int)(mils/(1000*60));
                        float roundingFactor = 10.f;
                        // Math.round on the float quotient snaps the offset to the nearest 10
                        // minutes, absorbing small differences between the camera clock and the
                        // event time.
                        minutes = Math.round(minutes/roundingFactor) * 10;
                        int offsetMils = (int)TimeUnit.MINUTES.toMillis(minutes);
                        // The zone exists only to format this offset; the output uses Z, which
                        // prints it like +0300.
                        TimeZone localZone = new SimpleTimeZone(offsetMils, "");
                        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
                        sdf.setTimeZone(localZone);
                        dt = sdf.format(eventTimeUtc);
                    } else {
                        // An offset outside ±12 hours is logged, and the UTC string is kept.
                        Loggy.error("ImageGenerateTask", "error time zone offset " + hoursOffset + " " + dt + " " + exifDateTime.toString());
                    }
                }
            }
        }
        return dt;
    }

    /**
     * Compresses the FacesResult bitmap to JPEG at quality; when usePng is true it writes that
     * result's EXIF with the bitmap's own size and builds a name. It then emits the bytes, size,
     * faces and name as a LabeledImage.
     */
    public static Observable<LabeledImage> encodeFaces(final FacesResult result, final int quality, final long timestampUTC, final boolean usePng) {
        return Observable.create(new ObservableOnSubscribe<LabeledImage>() {
            @Override
            public void subscribe(final ObservableEmitter<LabeledImage> emitter) throws Exception {
                final Bitmap bitmap = result.getBitmap();

                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                byte[] imageData = baos.toByteArray();
                // The size is taken from the bitmap that was compressed, so the EXIF dimensions
                // and the reported size match the encoded pixels.
                final Size2 size2 = new Size2(bitmap.getWidth(), bitmap.getHeight());
                baos.close();

                // Disposal is checked only after compression; unlike cropImageAsync, there is no
                // check before the work begins.
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }

                String finalFileName = null;

                if (usePng) {
                    final TiffImageMetadata metadata = result.getExif();

                    // write EXIF
                    byte[] finalWriteData = writeExif(imageData, metadata, size2);

                    String exifString = getExifDate(metadata);
                    finalFileName = formatTimestamp(timestampUTC, exifString);
                    imageData = finalWriteData;
                }

                // The size is passed as a new Size2 with the same values.
                emitter.onNext(new LabeledImage(imageData, new Size2(size2.getWidth(), size2.getHeight()), 0, result.getFaces(), finalFileName));
                emitter.onComplete();
            }
        });
    }
}
