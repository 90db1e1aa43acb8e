// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.interstitial.InterstitialAd: loads at once; a shown ad is dismissed at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Unlike the real SDK, no ad is requested or displayed: load succeeds for any non-empty unit id
 * and fails only on a missing one.
 */
public abstract class InterstitialAd {
    private static final String DOMAIN = "com.google.android.gms.ads";

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean immersiveMode;
    private boolean shown;

    InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Loads an ad for the unit; the callback hears on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback) {
        if (context == null || adRequest == null || loadCallback == null) {
            throw new NullPointerException("Context, AdRequest and load callback must not be null.");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                loadCallback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST,
                        "Invalid request: the ad unit ID must be set.", DOMAIN, null));
            } else {
                loadCallback.onAdLoaded(new InterstitialAd(adUnitId) {});
            }
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setImmersiveMode(boolean immersiveMode) { this.immersiveMode = immersiveMode; }

    /** Shows the ad: it reports shown and impression, then its dismissal, on the main thread. An ad shows once. */
    public void show(Activity activity) {
        final boolean reused = shown;
        shown = true;
        // The activity and immersive mode are ignored, and the three events fire back to back with
        // nothing on screen.
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback == null) {
                return;
            }
            if (reused) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown.", DOMAIN));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
