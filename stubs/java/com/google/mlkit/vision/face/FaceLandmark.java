package com.google.mlkit.vision.face;

import android.graphics.PointF;

/**
 * Stand-in for ML Kit's FaceLandmark (com.google.mlkit:face-detection, which no registry here
 * serves); only the member the app reads.
 */
public class FaceLandmark {
    private final PointF position = new PointF();

    public PointF getPosition() {
        return position;
    }
}
