package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection, which no registry here
 * serves). There is no detection model here: every image completes with no faces found.
 */
public class FaceDetector implements Closeable {
    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(new ArrayList<Face>());
    }

    @Override
    public void close() {
    }
}
