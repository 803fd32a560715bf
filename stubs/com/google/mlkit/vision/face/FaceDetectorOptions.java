package com.google.mlkit.vision.face;

/**
 * STAND-IN for ML Kit's face detector options. Only the classification mode changes what the
 * stand-in detector reports (eye openness); the other settings are kept and have no effect.
 */
public class FaceDetectorOptions {
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    final int classificationMode;

    private FaceDetectorOptions(int classificationMode) {
        this.classificationMode = classificationMode;
    }

    public static class Builder {
        private int classificationMode = CLASSIFICATION_MODE_NONE;

        public Builder setClassificationMode(int mode) {
            classificationMode = mode;
            return this;
        }

        /**
         * Dropped here, like performance mode and tracking below; ML Kit's builder keeps all three
         * for its detector to use.
         */
        public Builder setLandmarkMode(int mode) {
            return this;
        }

        public Builder setPerformanceMode(int mode) {
            return this;
        }

        public Builder enableTracking() {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(classificationMode);
        }
    }
}
