// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.MobileAds: initialization, reported on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;
import java.util.Map;

/**
 * Unlike the real SDK, no adapter starts: a posted main-thread task records one always-READY
 * status, so getInitializationStatus stays null until that task has run.
 */
public class MobileAds {
    private static InitializationStatus status;

    private MobileAds() {}

    public static void initialize(Context context) {
        initialize(context, null);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null.");
        }
        final long start = SystemClock.elapsedRealtime();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (status == null) {
                final int latency = (int) (SystemClock.elapsedRealtime() - start);
                AdapterStatus ready = new AdapterStatus() {
                    @Override public State getInitializationState() { return State.READY; }
                    @Override public String getDescription() { return "Ready"; }
                    @Override public int getLatency() { return latency; }
                };
                Map<String, AdapterStatus> map = Collections.singletonMap(MobileAds.class.getName(), ready);
                status = () -> map;
            }
            if (listener != null) {
                listener.onInitializationComplete(status);
            }
        });
    }

    public static InitializationStatus getInitializationStatus() {
        return status;
    }
}
