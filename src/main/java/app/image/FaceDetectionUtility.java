/*
 * Finds faces in bitmaps with ML Kit and turns them into LupaFace objects carrying the bounding
 * box, head angles, probabilities and any landmarks found. Large input is first reduced so its
 * shorter side is about 960 pixels, either by scaleDown or by ImageUtility.decodeBitmap for JPEG
 * bytes. The factor between source and reduced pixels travels with the bitmap in PreparedImage
 * until toLupaFaces passes it to each face's scale call. detectFacesAsync wraps a single detector
 * task in an Observable. detectFacesFromImage and detectFacesFromJpeg prepare the bitmap on the
 * computation scheduler, then start detection after switching to the main thread.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import il.co.eltevik.image.FaceMark;
import il.co.eltevik.image.LupaFace;
import il.co.eltevik.lupagroupa.Loggy;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class FaceDetectionUtility {
    // shared detector configuration
    public static FaceDetectorOptions faceDetectionOptions = new FaceDetectorOptions.Builder()
            .setPerformanceMode(2)
            .setLandmarkMode(2)
            .setClassificationMode(2)
            .build();

    /**
     * Fixed byte limit returned to callers; no method in this class consults it.
     */
    public static long getCroppedMaxBytes() {
        return 7372800L;
    }

    /**
     * Emits exactly one face list and then completes, or emits the detector's error. When
     * emitter.isDisposed() is already true, it completes without running detection.
     */
    public static Observable<ArrayList<LupaFace>> detectFacesAsync(final Bitmap bitmap, final float scale) {
        // Nothing runs until subscription, and each subscription performs its own detection with
        // its own detector.
        return Observable.create(new ObservableOnSubscribe<ArrayList<LupaFace>>() {
            @Override
            public void subscribe(final ObservableEmitter<ArrayList<LupaFace>> emitter) throws Exception {
                // Taken before the disposal check, so the logged duration covers wrapping the
                // bitmap and the detector's whole asynchronous run.
                final long startTime = System.currentTimeMillis();
                if (emitter.isDisposed()) {
                    emitter.onComplete();
                    return;
                }
                // Rotation 0 tells ML Kit the pixels are already upright, so callers must rotate
                // beforehand, as detectFacesFromJpeg does.
                final InputImage image = InputImage.fromBitmap(bitmap, 0);
                // This subscription owns the detector; both the success and the failure listener
                // close it, so it is released however the task ends.
                final FaceDetector detector = getDetector();
                // The Task listeners are added without an executor, so Tasks runs them on the main
                // thread and the emitter signals from there.
                detector
                        .process(image)
                        .addOnSuccessListener(
                                new OnSuccessListener<List<Face>>() {
                                    @Override
                                    public void onSuccess(List<Face> faces) {
                                        final long time = System.currentTimeMillis() - startTime;
                                        Loggy.debug("FaceDetectionUtility", "time=" + time);
                                        // Conversion and scaling happen before onNext, so
                                        // subscribers receive finished LupaFace objects in a
                                        // single list, followed immediately by completion.
                                        ArrayList<LupaFace> result = convertFaces(faces, scale);
                                        detector.close();
                                        emitter.onNext(result);
                                        emitter.onComplete();
                                    }})
                        .addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        detector.close();
                                        // A failed task reaches subscribers only as onError
                                        // carrying ML Kit's exception; no empty list is emitted
                                        // first.
                                        emitter.onError(e);
                                    }
                                }
                        );
            }
        });
    }

    /**
     * Produces one LupaFace per Face, in input order; an empty list gives an empty result. Each
     * face starts from the bounding box's left, top, width and height, then receives the head
     * Euler Y and Z angles and the three probabilities. Landmarks are copied one by one, and scale
     * is applied last, so it sees the box and every mark already set.
     */
    public static ArrayList<LupaFace> toLupaFaces(final List<Face> faces, float scale) {
        ArrayList<LupaFace> result = new ArrayList<LupaFace>(faces.size());

        for (final Face annotation : faces) {
            Rect boundingBox = annotation.getBoundingBox();
            LupaFace face = new LupaFace(boundingBox.left, boundingBox.top, boundingBox.width(), boundingBox.height());

            face.setEuler(annotation.getHeadEulerAngleY(), annotation.getHeadEulerAngleZ());
            face.setProbabilities(annotation.getLeftEyeOpenProbability(),
                                    annotation.getRightEyeOpenProbability(), annotation.getSmilingProbability());

            // getLandmark returns null when that landmark was not found, and the matching setter
            // is then skipped, so any mark on a LupaFace may be absent.
            FaceLandmark leftEar = annotation.getLandmark(3);
            if (leftEar != null) {
                final PointF position = leftEar.getPosition();
                // The int casts truncate fractional landmark positions toward zero.
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setLeftEar(mark);
            }
            FaceLandmark rightEar = annotation.getLandmark(9);
            if (rightEar != null) {
                final PointF position = rightEar.getPosition();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setRightEar(mark);
            }
            FaceLandmark leftMouth = annotation.getLandmark(5);
            if (leftMouth != null) {
                final PointF position = leftMouth.getPosition();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setLeftMouth(mark);
            }
            FaceLandmark rightMouth = annotation.getLandmark(11);
            if (rightMouth != null) {
                final PointF position = rightMouth.getPosition();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setRightMouth(mark);
            }
            FaceLandmark bottomMouth = annotation.getLandmark(0);
            if (bottomMouth != null) {
                final PointF position = bottomMouth.getPosition();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setBottomMouth(mark);
            }
            FaceLandmark leftCheek = annotation.getLandmark(1);
            if (leftCheek != null) {
                final PointF position = leftCheek.getPosition();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setLeftCheek(mark);
            }
            FaceLandmark rightCheek = annotation.getLandmark(7);
            if (rightCheek != null) {
                final PointF position = rightCheek.getPosition();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setRightCheek(mark);
            }
            FaceLandmark leftEye = annotation.getLandmark(4);
            if (leftEye != null) {
                final PointF position = leftEye.getPosition();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setLeftEye(mark);
            }
            FaceLandmark rightEye = annotation.getLandmark(10);
            if (rightEye != null) {
                final PointF position = rightEye.getPosition();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setRightEye(mark);
            }
            FaceLandmark noseBase = annotation.getLandmark(6);
            if (noseBase != null) {
                final PointF position = noseBase.getPosition();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setNoseBase(mark);
            }

            // Positions are still in the detected bitmap's pixels here; the scale from
            // PreparedImage is applied once per face after all marks are in place.
            face.scale(scale);
            result.add(face);
        }

        return result;
    }

    /**
     * Asks FaceDetection.getClient for a detector built with the shared options; whoever calls
     * this is responsible for closing the result.
     */
    public static FaceDetector getDetector() {
        return FaceDetection.getClient(faceDetectionOptions);
    }

    /**
     * The bitmap handed to the detector and the ratio of source size to detected size: 1 when
     * nothing was reduced, otherwise greater than 1.
     */
    public static class PreparedImage {
        public Bitmap bitmap;
        public float scale;

        public PreparedImage(Bitmap bitmap, float scale) {
            this.bitmap = bitmap;
            this.scale = scale;
        }
    }

    /**
     * These three methods only forward to scaleDown, detectFacesAsync and toLupaFaces, and are the
     * names the pipelines below call.
     */
    public static PreparedImage prepareInput(Bitmap inputBitmap) {
        return scaleDown(inputBitmap);
    }

    public static Observable<ArrayList<LupaFace>> detectFaces(Bitmap inputBitmap, float scale) {
        return detectFacesAsync(inputBitmap, scale);
    }

    public static ArrayList<LupaFace> convertFaces(List<Face> faces, float scale) {
        return toLupaFaces(faces, scale);
    }

    /**
     * Reduces only when the shorter side exceeds 960; otherwise the same Bitmap is returned with
     * scale 1. Example: 4000x3000 gives minSize 3000, scale 3000/960 = 3.125, and a new 1280x960
     * bitmap.
     */
    public static PreparedImage scaleDown(Bitmap inputBitmap) {
        float scale = 1.f;
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        int minSize = Math.min(width, height);

        if (minSize > 960) {
            scale = minSize / 960.f;

            // Compound division by a float converts back to int by truncation, so a side that
            // divides unevenly is rounded down.
            width /= scale;
            height /= scale;

            // A new filtered bitmap is created and the input bitmap is left as it was.
            inputBitmap = Bitmap.createScaledBitmap(inputBitmap, width, height, true);
        }
        return new PreparedImage(inputBitmap, scale);
    }

    /**
     * Scaling runs after the first observeOn(...) switch and detection after the second. The result keeps
     * the caller's original ExifBitmap, not the scaled copy.
     */
    public static Observable<FacesResult> detectFacesFromImage(final ExifBitmap image) {
        // getBitmap is read when detectFacesFromImage is called, not at subscription, so later
        // changes to image.bitmap do not reach this chain.
        Observable<Bitmap> bitmapSingle = Observable.just(image.getBitmap());
        return bitmapSingle
                .observeOn(Schedulers.computation())
                .map(new Function<Bitmap, PreparedImage>() {
                    @Override
                    public PreparedImage apply(Bitmap bitmap) throws Exception {
                        // Runs on a computation thread, keeping the potentially large
                        // createScaledBitmap off the main thread.
                        return prepareInput(bitmap);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<PreparedImage, ObservableSource<ArrayList<LupaFace>>>() {
                    @Override
                    public ObservableSource<ArrayList<LupaFace>> apply(PreparedImage preparedImage) throws Exception {
                        // Subscribed after the switch to the main thread, so the ML Kit task is
                        // started from there with the reduced bitmap and its scale.
                        return detectFaces(preparedImage.bitmap, preparedImage.scale);
                    }
                })
                .map(new Function<ArrayList<LupaFace>, FacesResult>() {
                    @Override
                    public FacesResult apply(ArrayList<LupaFace> faces) throws Exception {
                        // Wraps each face list with the caller's ExifBitmap; since
                        // detectFacesAsync emits once, this chain emits one FacesResult.
                        return new FacesResult(image, faces);
                    }
                });
    }

    /*
        Decodes a downscaled bitmap, rotates it if needed and runs face detection on it
     */
    public static Observable<ArrayList<LupaFace>> detectFacesFromJpeg(final byte data[], final int width, final int height, final float rotation, final boolean skipDetection) {
        if (!skipDetection) {
            return Observable.just(new ArrayList<LupaFace>());
        }
        // Decoding happens in this source, which is subscribed on the computation scheduler below,
        // so it never runs on the caller's thread.
        return Observable.create(new ObservableOnSubscribe<PreparedImage>() {
            @Override
            public void subscribe(final ObservableEmitter<PreparedImage> emitter) throws Exception {
                Loggy.verbose("FaceDetectionUtility", "Original Image Width = " + width);
                Loggy.verbose("FaceDetectionUtility", "Original Image Height = " + height);

                // Asks for a decode near 960x960 from the stated source dimensions; a null result
                // becomes an onError instead of a later NullPointerException.
                Bitmap bitmap = ImageUtility.decodeBitmap(data, width, height, 960, 960, true);
                if (bitmap == null) {
                    emitter.onError(new Exception("fail to decode"));
                } else {
                    // Ratio of the given source width to the decoded width, taken before rotation
                    // so a quarter turn cannot swap which side is measured. Example: width 4000
                    // decoded to 1000 wide gives scale 4.
                    float scale = ((float) width) / ((float) bitmap.getWidth());

                    // Rotating only for a nonzero angle avoids creating a copy of an already
                    // upright bitmap.
                    if (rotation != 0) {
                        bitmap = new ImageUtility().rotate(bitmap, rotation);
                    }

                    Loggy.verbose("FaceDetectionUtility", "rotatedBitmap Width = " + bitmap.getWidth());
                    Loggy.verbose("FaceDetectionUtility", "rotatedBitmap Height = " + bitmap.getHeight());

                    emitter.onNext(new PreparedImage(bitmap, scale));
                    emitter.onComplete();
                }
            }
        })
        .subscribeOn(Schedulers.computation())
        .observeOn(AndroidSchedulers.mainThread())
        .flatMap(new Function<PreparedImage, ObservableSource<ArrayList<LupaFace>>>() {
        @Override
        public ObservableSource<ArrayList<LupaFace>> apply(PreparedImage preparedImage) throws Exception {
            // Detection starts after observeOn(mainThread), while decoding and rotation stay on
            // the computation thread.
            return detectFaces(preparedImage.bitmap, preparedImage.scale);
        }
    });
    }

    /**
     * Calls close on whatever getDetector returns; the detectors used by detectFacesAsync are
     * closed by that method's own listeners.
     */
    public static void closeDetector() {
        getDetector().close();
    }
}
