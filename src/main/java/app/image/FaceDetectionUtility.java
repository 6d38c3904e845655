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

/**
 * Face detection helpers. Face coordinates are produced on a downscaled bitmap and handed back
 * with the factor to the source size.
 */
public class FaceDetectionUtility {
    // shared detector configuration
    public static jk.e_2 faceDetectionOptions = new jk.e_2.a_2()
            .d(2)
            .c(2)
            .b(2)
            .a();

    public static long getCroppedMaxBytes() {
        return 7372800L;
    }

    /**
     * Emits exactly one face list and then completes, or emits the detector's error. When
     * emitter.e() is already true, it completes without running detection.
     */
    public static ln.i_2<ArrayList<LupaFace>> detectFacesAsync(final Bitmap bitmap, final float scale) {
        return km.a_2.a(new ln.k_2<ArrayList<LupaFace>>() {
            @Override
            public void a(final ln.j_2<ArrayList<LupaFace>> emitter) throws Exception {
                // Timed from subscription, so the logged time includes detector setup as well as
                // inference.
                final long startTime = System.currentTimeMillis();
                if (emitter.e()) {
                    emitter.onComplete();
                    return;
                }
                final hk.a_2 image = hk.a_2.a(bitmap, 0);
                getDetector()
                        .u0(image)
                        .h(
                                new vf.f_2<List<jk.a_2>>() {
                                    @Override
                                    public void a(List<jk.a_2> faces) {
                                        final long time = System.currentTimeMillis() - startTime;
                                        Loggy.debug("FaceDetectionUtility", "time=" + time);
                                        ArrayList<LupaFace> result = convertFaces(faces, scale);
                                        emitter.onNext(result);
                                        emitter.onComplete();
                                    }})
                        .e(
                                new vf.e_2() {
                                    @Override
                                    public void d(@NonNull Exception e) {
                                        emitter.onError(e);
                                    }
                                }
                        );
            }
        });
    }

    /**
     * Each landmark is optional; a missing one leaves its setter uncalled. Positions are truncated
     * toward zero by the int cast, so 12.9 becomes 12.
     */
    public static ArrayList<LupaFace> toLupaFaces(final List<jk.a_2> faces, float scale) {
        ArrayList<LupaFace> result = new ArrayList<LupaFace>(faces.size());

        for (final jk.a_2 annotation : faces) {
            Rect boundingBox = annotation.a();
            LupaFace face = new LupaFace(boundingBox.left, boundingBox.top, boundingBox.width(), boundingBox.height());

            face.setEuler(annotation.c(), annotation.d());
            face.setProbabilities(annotation.f(),
                                    annotation.g(), annotation.h());

            jk.f_2 leftEar = annotation.e(3);
            if (leftEar != null) {
                final PointF position = leftEar.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setLeftEar(mark);
            }
            jk.f_2 rightEar = annotation.e(9);
            if (rightEar != null) {
                final PointF position = rightEar.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setRightEar(mark);
            }
            jk.f_2 leftMouth = annotation.e(5);
            if (leftMouth != null) {
                final PointF position = leftMouth.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setLeftMouth(mark);
            }
            jk.f_2 rightMouth = annotation.e(11);
            if (rightMouth != null) {
                final PointF position = rightMouth.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setRightMouth(mark);
            }
            jk.f_2 bottomMouth = annotation.e(0);
            if (bottomMouth != null) {
                final PointF position = bottomMouth.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setBottomMouth(mark);
            }
            jk.f_2 leftCheek = annotation.e(1);
            if (leftCheek != null) {
                final PointF position = leftCheek.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setLeftCheek(mark);
            }
            jk.f_2 rightCheek = annotation.e(7);
            if (rightCheek != null) {
                final PointF position = rightCheek.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setLeftCheek(mark);
            }
            jk.f_2 leftEye = annotation.e(4);
            if (leftEye != null) {
                final PointF position = leftEye.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setLeftEye(mark);
            }
            jk.f_2 rightEye = annotation.e(10);
            if (rightEye != null) {
                final PointF position = rightEye.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setRightEye(mark);
            }
            jk.f_2 noseBase = annotation.e(6);
            if (noseBase != null) {
                final PointF position = noseBase.a();
                final FaceMark mark = new FaceMark((int) position.x, (int) position.y);
                face.setNoseBase(mark);
            }

            // Applied after all landmarks are set so the box and the marks go through the same
            // scale.
            face.scale(scale);
            result.add(face);
        }

        return result;
    }

    public static jk.d_2 getDetector() {
        return jk.c_2.a(faceDetectionOptions);
    }

    /**
     * Bitmap to detect on, plus the factor from its size back to the source size (always >= 1).
     */
    public static class PreparedImage {
        public Bitmap bitmap;
        public float scale;

        public PreparedImage(Bitmap bitmap, float scale) {
            this.bitmap = bitmap;
            this.scale = scale;
        }
    }

    public static PreparedImage prepareInput(Bitmap inputBitmap) {
        return scaleDown(inputBitmap);
    }

    public static ln.i_2<ArrayList<LupaFace>> detectFaces(Bitmap inputBitmap, float scale) {
        return detectFacesAsync(inputBitmap, scale);
    }

    public static ArrayList<LupaFace> convertFaces(List<jk.a_2> faces, float scale) {
        return toLupaFaces(faces, scale);
    }

    /**
     * Only images whose shorter side exceeds 960 are shrunk, so that side becomes 960. For
     * 4000x3000, scale = 3000/960 = 3.125, giving 1280x960. Smaller images are returned as is with
     * scale 1.
     */
    public static PreparedImage scaleDown(Bitmap inputBitmap) {
        float scale = 1.f;
        int width = inputBitmap.getWidth();
        int height = inputBitmap.getHeight();
        int minSize = Math.min(width, height);

        if (minSize > 960) {
            scale = minSize / 960.f;

            // The compound assignment truncates back to int, so odd ratios lose a fraction of a
            // pixel.
            width /= scale;
            height /= scale;

            inputBitmap = Bitmap.createScaledBitmap(inputBitmap, width, height, true);
        }
        return new PreparedImage(inputBitmap, scale);
    }

    /**
     * Scaling runs after the first u(...) switch and detection after the second. The result keeps
     * the caller's original ExifBitmap, not the scaled copy.
     */
    public static ln.i_2<FacesResult> detectFacesFromImage(final ExifBitmap image) {
        ln.i_2<Bitmap> bitmapSingle = ln.i_2.s(image.getBitmap());
        return bitmapSingle
                .u(vn.a_2.a())
                .t(new pn.e_2<Bitmap, PreparedImage>() {
                    @Override
                    public PreparedImage apply(Bitmap bitmap) throws Exception {
                        return prepareInput(bitmap);
                    }
                })
                .u(kn.b_2.d())
                .l(new pn.e_2<PreparedImage, ln.l_2<ArrayList<LupaFace>>>() {
                    @Override
                    public ln.l_2<ArrayList<LupaFace>> apply(PreparedImage preparedImage) throws Exception {
                        return detectFaces(preparedImage.bitmap, preparedImage.scale);
                    }
                })
                .t(new pn.e_2<ArrayList<LupaFace>, FacesResult>() {
                    @Override
                    public FacesResult apply(ArrayList<LupaFace> faces) throws Exception {
                        return new FacesResult(image, faces);
                    }
                });
    }

    /*
        Decodes a downscaled bitmap, rotates it if needed and runs face detection on it
     */
    public static ln.i_2<ArrayList<LupaFace>> detectFacesFromJpeg(final byte data[], final int width, final int height, final float rotation, final boolean skipDetection) {
        if (!skipDetection) {
            return ln.i_2.s(new ArrayList<LupaFace>());
        }
        return km.a_2.a(new ln.k_2<PreparedImage>() {
            @Override
            public void a(final ln.j_2<PreparedImage> emitter) throws Exception {
                Loggy.verbose("FaceDetectionUtility", "Original Image Width = " + width);
                Loggy.verbose("FaceDetectionUtility", "Original Image Height = " + height);

                // Decode is bounded to a 960x960 target. A null result turns into an error, and
                // nothing is emitted.
                Bitmap bitmap = ImageUtility.decodeBitmap(data, width, height, 960, 960, true);
                if (bitmap == null) {
                    emitter.onError(new Exception("fail to decode"));
                } else {
                    // Taken before rotating, so both widths refer to the unrotated image. A width
                    // of 4000 decoded to 1000 gives scale 4.0.
                    float scale = ((float) width) / ((float) bitmap.getWidth());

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
        .H(vn.a_2.a())
        .u(kn.b_2.d())
        .l(new pn.e_2<PreparedImage, ln.l_2<ArrayList<LupaFace>>>() {
        @Override
        public ln.l_2<ArrayList<LupaFace>> apply(PreparedImage preparedImage) throws Exception {
            return detectFaces(preparedImage.bitmap, preparedImage.scale);
        }
    });
    }

    public static void closeDetector() {
        getDetector().close();
    }
}
