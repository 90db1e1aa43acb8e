// Stand-in for ML Kit com.google.mlkit.vision.face.FaceDetectorOptions and its Builder: what a face detector looks for.
package com.google.mlkit.vision.face;

import java.util.Objects;
import java.util.concurrent.Executor;

public class FaceDetectorOptions {
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CONTOUR_MODE_NONE = 1;
    public static final int CONTOUR_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int PERFORMANCE_MODE_ACCURATE = 2;

    final int landmarkMode;
    final int contourMode;
    /**
     * This mode is stored and counted in equals and hashCode, yet Face in these stubs always
     * returns null for the smiling and eye-open probabilities, unlike ML Kit, where
     * CLASSIFICATION_MODE_ALL fills them in.
     */
    final int classificationMode;
    final int performanceMode;
    final boolean trackingEnabled;
    final float minFaceSize;
    final Executor executor;

    private FaceDetectorOptions(Builder builder) {
        landmarkMode = builder.landmarkMode;
        contourMode = builder.contourMode;
        classificationMode = builder.classificationMode;
        performanceMode = builder.performanceMode;
        trackingEnabled = builder.trackingEnabled;
        minFaceSize = builder.minFaceSize;
        executor = builder.executor;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof FaceDetectorOptions)) return false;
        FaceDetectorOptions o = (FaceDetectorOptions) other;
        return landmarkMode == o.landmarkMode && contourMode == o.contourMode && classificationMode == o.classificationMode
                && performanceMode == o.performanceMode && trackingEnabled == o.trackingEnabled
                && Float.compare(minFaceSize, o.minFaceSize) == 0 && Objects.equals(executor, o.executor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(landmarkMode, contourMode, classificationMode, performanceMode, trackingEnabled, minFaceSize, executor);
    }

    public static class Builder {
        private int landmarkMode = LANDMARK_MODE_NONE;
        private int contourMode = CONTOUR_MODE_NONE;
        private int classificationMode = CLASSIFICATION_MODE_NONE;
        private int performanceMode = PERFORMANCE_MODE_FAST;
        private boolean trackingEnabled;
        private float minFaceSize = 0.1f;
        private Executor executor;

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setContourMode(int contourMode) {
            this.contourMode = contourMode;
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public Builder setPerformanceMode(int performanceMode) {
            this.performanceMode = performanceMode;
            return this;
        }

        public Builder enableTracking() {
            this.trackingEnabled = true;
            return this;
        }

        /** The smallest face to find, as its width over the image's width. */
        public Builder setMinFaceSize(float minFaceSize) {
            this.minFaceSize = minFaceSize;
            return this;
        }

        public Builder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
