package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection, which no registry here serves): a
 * detected face; only the members the app reads.
 */
public class Face {
    private final Rect boundingBox = new Rect();

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleY() {
        return 0f;
    }

    public float getHeadEulerAngleZ() {
        return 0f;
    }

    public Float getLeftEyeOpenProbability() {
        return null;
    }

    public Float getRightEyeOpenProbability() {
        return null;
    }

    public Float getSmilingProbability() {
        return null;
    }

    public FaceLandmark getLandmark(int landmarkType) {
        return null;
    }
}
