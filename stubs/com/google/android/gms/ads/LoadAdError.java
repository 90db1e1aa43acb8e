// Stand-in for Google Mobile Ads (AdMob) com.google.android.gms.ads.LoadAdError: why an ad failed to load.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain, AdError cause) {
        super(code, message, domain, cause);
    }
}
