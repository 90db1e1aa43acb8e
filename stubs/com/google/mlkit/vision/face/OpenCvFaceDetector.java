// Stand-in for ML Kit's face detector implementation: hands each image on to OpenCV's Haar cascades (Debian's opencv-data).
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Stand-in for ML Kit's face detector implementation: hands each image on to OpenCV's Haar cascades (Debian's
 * opencv-data); faces are boxed as OpenCV finds them, eyes come from the eye cascade, and the other landmarks
 * and contours are placed plainly within the box. Settings (system properties): mlkit.face.cascade,
 * mlkit.eye.cascade (cascade XML files).
 */
final class OpenCvFaceDetector implements FaceDetector {
    static final String FACE_CASCADE_PROPERTY = "mlkit.face.cascade";
    static final String EYE_CASCADE_PROPERTY = "mlkit.eye.cascade";
    private static final String CASCADE_DIR = "/usr/share/opencv4/haarcascades/";

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "mlkit-face");
        thread.setDaemon(true);
        return thread;
    });
    private static boolean openCvLoaded;

    private final FaceDetectorOptions options;
    private final AtomicInteger nextTrackingId = new AtomicInteger();
    private CascadeClassifier faceCascade;
    private CascadeClassifier eyeCascade;
    private volatile boolean closed;

    OpenCvFaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    private static synchronized void loadOpenCv() {
        if (!openCvLoaded) {
            nu.pattern.OpenCV.loadLocally();
            openCvLoaded = true;
        }
    }

    private static CascadeClassifier cascade(String property, String fileName) {
        String path = System.getProperty(property, CASCADE_DIR + fileName);
        if (!new File(path).isFile()) {
            throw new IllegalStateException("Haar cascade not found: " + path + " (install opencv-data or set " + property + ")");
        }
        CascadeClassifier classifier = new CascadeClassifier(path);
        if (classifier.empty()) {
            throw new IllegalStateException("Haar cascade could not be read: " + path);
        }
        return classifier;
    }

    @Override
    public Task<List<Face>> process(InputImage image) {
        TaskCompletionSource<List<Face>> source = new TaskCompletionSource<>();
        Executor executor = options.executor != null ? options.executor : BACKGROUND;
        executor.execute(() -> {
            try {
                if (closed) {
                    throw new IllegalStateException("This detector is already closed!");
                }
                source.setResult(detect(image));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    @Override
    public void close() {
        closed = true;
    }

    private synchronized List<Face> detect(InputImage image) {
        loadOpenCv();
        if (faceCascade == null) {
            faceCascade = cascade(FACE_CASCADE_PROPERTY, "haarcascade_frontalface_default.xml");
        }
        // The classification mode is never read, so no face gets smiling or eye-open
        // probabilities, unlike ML Kit with CLASSIFICATION_MODE_ALL.
        boolean wantLandmarks = options.landmarkMode == FaceDetectorOptions.LANDMARK_MODE_ALL;
        boolean wantContours = options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL;
        if ((wantLandmarks || wantContours) && eyeCascade == null) {
            eyeCascade = cascade(EYE_CASCADE_PROPERTY, "haarcascade_eye.xml");
        }

        Mat gray = uprightGray(image);
        Imgproc.equalizeHist(gray, gray);
        int minSide = Math.max(1, Math.round(options.minFaceSize * gray.cols()));
        // Unlike ML Kit, the performance mode here only changes the cascade's scale step: 1.05 for
        // accurate and 1.1 for fast, so accurate mode tries more face sizes.
        double scaleFactor = options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE ? 1.05 : 1.1;
        MatOfRect found = new MatOfRect();
        faceCascade.detectMultiScale(gray, found, scaleFactor, 4, 0, new Size(minSide, minSide), new Size());
        List<org.opencv.core.Rect> boxes = new ArrayList<>(Arrays.asList(found.toArray()));
        // The most prominent (largest) face comes first; only it gets contours, as with ML Kit.
        boxes.sort(Comparator.comparingInt((org.opencv.core.Rect r) -> r.width * r.height).reversed());

        List<Face> faces = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            org.opencv.core.Rect box = boxes.get(i);
            PointF[] eyes = (wantLandmarks || wantContours) ? findEyes(gray, box) : null;
            faces.add(buildFace(box, eyes, wantLandmarks, wantContours && i == 0));
        }
        gray.release();
        found.release();
        return faces;
    }

    /** The image as one grey channel, turned by its rotation so the faces stand upright. */
    private static Mat uprightGray(InputImage image) {
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] grey = new byte[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xff;
            int g = (p >> 8) & 0xff;
            int b = p & 0xff;
            grey[i] = (byte) ((299 * r + 587 * g + 114 * b) / 1000);
        }
        Mat mat = new Mat(height, width, CvType.CV_8UC1);
        mat.put(0, 0, grey);
        int turn;
        switch (image.getRotationDegrees()) {
            case 90: turn = Core.ROTATE_90_CLOCKWISE; break;
            case 180: turn = Core.ROTATE_180; break;
            case 270: turn = Core.ROTATE_90_COUNTERCLOCKWISE; break;
            default: return mat;
        }
        Mat turned = new Mat();
        Core.rotate(mat, turned, turn);
        mat.release();
        return turned;
    }

    /** The eye centres: [0] the subject's right eye (image left), [1] the subject's left eye (image right); null where none was found. */
    private PointF[] findEyes(Mat gray, org.opencv.core.Rect box) {
        int top = box.y + box.height / 6;
        int bandHeight = box.height * 2 / 5;
        Mat band = gray.submat(new org.opencv.core.Rect(box.x, top, box.width, bandHeight));
        MatOfRect found = new MatOfRect();
        int minSide = Math.max(1, box.width / 8);
        eyeCascade.detectMultiScale(band, found, 1.1, 3, 0, new Size(minSide, minSide), new Size(box.width / 2.0, bandHeight));
        PointF[] eyes = new PointF[2];
        int[] area = new int[2];
        for (org.opencv.core.Rect eye : found.toArray()) {
            float cx = box.x + eye.x + eye.width / 2f;
            float cy = top + eye.y + eye.height / 2f;
            int side = cx < box.x + box.width / 2f ? 0 : 1;
            if (eye.width * eye.height > area[side]) {
                area[side] = eye.width * eye.height;
                eyes[side] = new PointF(cx, cy);
            }
        }
        band.release();
        found.release();
        return eyes;
    }

    private Face buildFace(org.opencv.core.Rect cvBox, PointF[] eyes, boolean wantLandmarks, boolean wantContours) {
        final float x = cvBox.x, y = cvBox.y, w = cvBox.width, h = cvBox.height;
        final float cx = x + w / 2f, cy = y + h / 2f;
        // Where the eye cascade finds no eye, the eye is set at a fixed spot in the box rather
        // than found on the face as ML Kit does.
        PointF rightEye = eyes != null && eyes[0] != null ? eyes[0] : new PointF(x + 0.3f * w, y + 0.38f * h);
        PointF leftEye = eyes != null && eyes[1] != null ? eyes[1] : new PointF(x + 0.7f * w, y + 0.38f * h);
        // The eye line's slope gives the turn in the image plane (counter-clockwise positive).
        double tilt = Math.atan2(leftEye.y - rightEye.y, leftEye.x - rightEye.x);
        float angleZ = (float) -Math.toDegrees(tilt);
        final double cos = Math.cos(tilt), sin = Math.sin(tilt);
        // A point placed in the upright box (fractions of its width and height), turned with the face.
        Placer at = (fx, fy) -> {
            double dx = (x + fx * w) - cx, dy = (y + fy * h) - cy;
            return new PointF((float) (cx + dx * cos - dy * sin), (float) (cy + dx * sin + dy * cos));
        };

        Map<Integer, FaceLandmark> landmarks = new HashMap<>();
        if (wantLandmarks) {
            landmarks.put(FaceLandmark.LEFT_EYE, new FaceLandmark(FaceLandmark.LEFT_EYE, new PointF(leftEye.x, leftEye.y)));
            landmarks.put(FaceLandmark.RIGHT_EYE, new FaceLandmark(FaceLandmark.RIGHT_EYE, new PointF(rightEye.x, rightEye.y)));
            // The nose, mouth, cheek and ear landmarks are fixed fractions of the box, turned by
            // the eye-line tilt, rather than points found in the image as ML Kit finds them.
            landmarks.put(FaceLandmark.NOSE_BASE, new FaceLandmark(FaceLandmark.NOSE_BASE, at.place(0.5f, 0.68f)));
            landmarks.put(FaceLandmark.MOUTH_LEFT, new FaceLandmark(FaceLandmark.MOUTH_LEFT, at.place(0.7f, 0.82f)));
            landmarks.put(FaceLandmark.MOUTH_RIGHT, new FaceLandmark(FaceLandmark.MOUTH_RIGHT, at.place(0.3f, 0.82f)));
            landmarks.put(FaceLandmark.MOUTH_BOTTOM, new FaceLandmark(FaceLandmark.MOUTH_BOTTOM, at.place(0.5f, 0.88f)));
            landmarks.put(FaceLandmark.LEFT_CHEEK, new FaceLandmark(FaceLandmark.LEFT_CHEEK, at.place(0.78f, 0.65f)));
            landmarks.put(FaceLandmark.RIGHT_CHEEK, new FaceLandmark(FaceLandmark.RIGHT_CHEEK, at.place(0.22f, 0.65f)));
            landmarks.put(FaceLandmark.LEFT_EAR, new FaceLandmark(FaceLandmark.LEFT_EAR, at.place(1f, 0.45f)));
            landmarks.put(FaceLandmark.RIGHT_EAR, new FaceLandmark(FaceLandmark.RIGHT_EAR, at.place(0f, 0.45f)));
        }

        Map<Integer, FaceContour> contours = new HashMap<>();
        if (wantContours) {
            // The face oval: 36 points round the ellipse in the box, clockwise from the top.
            contours.put(FaceContour.FACE, new FaceContour(FaceContour.FACE, ellipse(at, 0.5f, 0.5f, 0.5f, 0.5f, 36)));
            contours.put(FaceContour.LEFT_EYE, new FaceContour(FaceContour.LEFT_EYE, eyeOutline(leftEye, w, h, tilt)));
            contours.put(FaceContour.RIGHT_EYE, new FaceContour(FaceContour.RIGHT_EYE, eyeOutline(rightEye, w, h, tilt)));
            contours.put(FaceContour.LEFT_EYEBROW_TOP, new FaceContour(FaceContour.LEFT_EYEBROW_TOP, line(at, 0.57f, 0.83f, 0.24f, 0.26f, 5)));
            contours.put(FaceContour.LEFT_EYEBROW_BOTTOM, new FaceContour(FaceContour.LEFT_EYEBROW_BOTTOM, line(at, 0.57f, 0.83f, 0.28f, 0.30f, 5)));
            contours.put(FaceContour.RIGHT_EYEBROW_TOP, new FaceContour(FaceContour.RIGHT_EYEBROW_TOP, line(at, 0.17f, 0.43f, 0.26f, 0.24f, 5)));
            contours.put(FaceContour.RIGHT_EYEBROW_BOTTOM, new FaceContour(FaceContour.RIGHT_EYEBROW_BOTTOM, line(at, 0.17f, 0.43f, 0.30f, 0.28f, 5)));
            contours.put(FaceContour.NOSE_BRIDGE, new FaceContour(FaceContour.NOSE_BRIDGE, line(at, 0.5f, 0.5f, 0.40f, 0.62f, 2)));
            List<PointF> noseBottom = new ArrayList<>();
            noseBottom.add(at.place(0.41f, 0.66f));
            noseBottom.add(at.place(0.5f, 0.68f));
            noseBottom.add(at.place(0.59f, 0.66f));
            contours.put(FaceContour.NOSE_BOTTOM, new FaceContour(FaceContour.NOSE_BOTTOM, noseBottom));
            // The lips: the outer line runs left to right over the top and back right to left under the bottom.
            contours.put(FaceContour.UPPER_LIP_TOP, new FaceContour(FaceContour.UPPER_LIP_TOP, arc(at, 0.3f, 0.7f, 0.82f, -0.05f, 11, false)));
            contours.put(FaceContour.UPPER_LIP_BOTTOM, new FaceContour(FaceContour.UPPER_LIP_BOTTOM, arc(at, 0.32f, 0.68f, 0.82f, -0.01f, 9, true)));
            contours.put(FaceContour.LOWER_LIP_TOP, new FaceContour(FaceContour.LOWER_LIP_TOP, arc(at, 0.32f, 0.68f, 0.82f, 0.01f, 9, false)));
            contours.put(FaceContour.LOWER_LIP_BOTTOM, new FaceContour(FaceContour.LOWER_LIP_BOTTOM, arc(at, 0.32f, 0.68f, 0.82f, 0.06f, 9, true)));
            List<PointF> leftCheek = new ArrayList<>();
            leftCheek.add(at.place(0.78f, 0.65f));
            contours.put(FaceContour.LEFT_CHEEK, new FaceContour(FaceContour.LEFT_CHEEK, leftCheek));
            List<PointF> rightCheek = new ArrayList<>();
            rightCheek.add(at.place(0.22f, 0.65f));
            contours.put(FaceContour.RIGHT_CHEEK, new FaceContour(FaceContour.RIGHT_CHEEK, rightCheek));
        }

        // Each face gets a new id on every call, so the same person never keeps an id from one
        // image to the next, unlike ML Kit's tracking, which keeps it while the face stays in
        // view.
        Integer trackingId = options.trackingEnabled ? nextTrackingId.getAndIncrement() : null;
        Rect bounds = new Rect(cvBox.x, cvBox.y, cvBox.x + cvBox.width, cvBox.y + cvBox.height);
        // Head angles X and Y are always 0 here, where ML Kit estimates how far the head turns up
        // or down and left or right.
        return new Face(bounds, trackingId, 0f, 0f, angleZ, landmarks, contours);
    }

    private interface Placer {
        PointF place(float fx, float fy);
    }

    private static List<PointF> ellipse(Placer at, float fcx, float fcy, float frx, float fry, int count) {
        List<PointF> points = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            double a = -Math.PI / 2 + 2 * Math.PI * k / count;
            points.add(at.place((float) (fcx + frx * Math.cos(a)), (float) (fcy + fry * Math.sin(a))));
        }
        return points;
    }

    /** 16 points round an eye, clockwise from its image-left corner, turned with the face. */
    private static List<PointF> eyeOutline(PointF centre, float w, float h, double tilt) {
        List<PointF> points = new ArrayList<>();
        double rx = 0.11 * w, ry = 0.045 * h, cos = Math.cos(tilt), sin = Math.sin(tilt);
        for (int k = 0; k < 16; k++) {
            double a = Math.PI + 2 * Math.PI * k / 16;
            double dx = rx * Math.cos(a), dy = ry * Math.sin(a);
            points.add(new PointF((float) (centre.x + dx * cos - dy * sin), (float) (centre.y + dx * sin + dy * cos)));
        }
        return points;
    }

    private static List<PointF> line(Placer at, float fx0, float fx1, float fy0, float fy1, int count) {
        List<PointF> points = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            float t = count == 1 ? 0f : k / (float) (count - 1);
            points.add(at.place(fx0 + (fx1 - fx0) * t, fy0 + (fy1 - fy0) * t));
        }
        return points;
    }

    /** Points from corner to corner along a bow of the given depth (fraction of the box height); rightToLeft reverses them. */
    private static List<PointF> arc(Placer at, float fx0, float fx1, float fy, float depth, int count, boolean rightToLeft) {
        List<PointF> points = new ArrayList<>();
        for (int k = 0; k < count; k++) {
            float t = k / (float) (count - 1);
            if (rightToLeft) t = 1f - t;
            points.add(at.place(fx0 + (fx1 - fx0) * t, (float) (fy + depth * Math.sin(Math.PI * t))));
        }
        return points;
    }
}
