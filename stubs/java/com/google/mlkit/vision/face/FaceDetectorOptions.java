package com.google.mlkit.vision.face;

/**
 * Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection, which no registry here
 * serves); the stand-in detector has no modes, so the builder only chains.
 */
public class FaceDetectorOptions {

    public static class Builder {
        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder setLandmarkMode(int mode) {
            return this;
        }

        public Builder setClassificationMode(int mode) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
