// Stand-in for ML Kit com.google.mlkit.vision.face.FaceDetection: makes face detectors (OpenCV Haar cascades underneath).
package com.google.mlkit.vision.face;

public class FaceDetection {
    private FaceDetection() {}

    public static FaceDetector getClient() {
        return getClient(new FaceDetectorOptions.Builder().build());
    }

    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new OpenCvFaceDetector(options);
    }
}
