package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.util.List;

/**
 * STAND-IN for ML Kit's face detector (see {@link FaceDetection}).
 */
public interface FaceDetector {
    Task<List<Face>> process(InputImage image);

    void close();
}
