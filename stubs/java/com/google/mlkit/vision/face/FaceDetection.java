package com.google.mlkit.vision.face;

/**
 * Stand-in for ML Kit's FaceDetection entry point (com.google.mlkit:face-detection, which no
 * registry here serves).
 */
public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
