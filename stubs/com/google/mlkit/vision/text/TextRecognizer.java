package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

/**
 * STAND-IN for ML Kit's text recognizer (see {@link TextRecognition}).
 */
public interface TextRecognizer {
    Task<Text> process(InputImage image);

    void close();
}
