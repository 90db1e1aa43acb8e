// Stand-in for ML Kit com.google.mlkit.vision.face.Face: a found face's box, head angles, landmarks and contours.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Face {
    private final Rect boundingBox;
    private final Integer trackingId;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final float headEulerAngleZ;
    private final Map<Integer, FaceLandmark> landmarks;
    private final Map<Integer, FaceContour> contours;

    Face(Rect boundingBox, Integer trackingId, float headEulerAngleX, float headEulerAngleY, float headEulerAngleZ,
         Map<Integer, FaceLandmark> landmarks, Map<Integer, FaceContour> contours) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.headEulerAngleZ = headEulerAngleZ;
        this.landmarks = landmarks;
        this.contours = contours;
    }

    public Rect getBoundingBox() { return boundingBox; }

    /** Null unless the detector tracks faces. */
    public Integer getTrackingId() { return trackingId; }

    public float getHeadEulerAngleX() { return headEulerAngleX; }

    public float getHeadEulerAngleY() { return headEulerAngleY; }

    /** The face's turn within the image plane, counter-clockwise positive, in degrees. */
    public float getHeadEulerAngleZ() { return headEulerAngleZ; }

    /** Null unless classification is on (this detector classifies nothing). */
    public Float getSmilingProbability() { return null; }

    public Float getLeftEyeOpenProbability() { return null; }

    public Float getRightEyeOpenProbability() { return null; }

    /** Null when landmarks are off or this landmark wasn't placed. */
    public FaceLandmark getLandmark(int landmarkType) { return landmarks.get(landmarkType); }

    public List<FaceLandmark> getAllLandmarks() { return new ArrayList<>(landmarks.values()); }

    /** Null when contours are off or this face isn't the most prominent one. */
    public FaceContour getContour(int contourType) { return contours.get(contourType); }

    public List<FaceContour> getAllContours() { return new ArrayList<>(contours.values()); }

    @Override
    public String toString() {
        return "Face{boundingBox=" + boundingBox + ", trackingId=" + trackingId + ", headEulerAngleZ=" + headEulerAngleZ
                + ", landmarks=" + landmarks.keySet() + ", contours=" + contours.keySet() + "}";
    }
}
