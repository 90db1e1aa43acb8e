/*
 * Static wrappers that pass their arguments straight through to Android framework calls. They
 * build MediaCodec performance points, set an AudioAttributes capture policy, and set or clear the
 * NotificationManager's notification delegate. The wrapped framework methods were added in API
 * level 29.
 */
package com.zalnotor.dfstudio.galberio0.jobs;

import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.MediaCodecInfo;

public abstract class ApiCompatHelper {
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint defaultPerformancePoint() {
        // Default point: 1280 by 720 pixels at 60 frames per second.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint performancePoint(int i6, int i7, int i8) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i6, i7, i8);
    }

    public static void noOp() {
    }

    public static void setGmsNotificationDelegate(NotificationManager notificationManager) {
        // Hands notification posting to the Google Play services package;
        // clearNotificationDelegate undoes this by passing null.
        notificationManager.setNotificationDelegate("com.google.android.gms");
    }

    public static void setCapturePolicy(AudioAttributes.Builder builder, int i6) {
        builder.setAllowedCapturePolicy(i6);
    }

    public static void clearNotificationDelegate(NotificationManager notificationManager) {
        notificationManager.setNotificationDelegate(null);
    }
}
