// Stand-in for Google Mobile Ads com.google.android.gms.ads.mediation.MediationInterstitialListener (declaration only: no mediation runs here).
package com.google.android.gms.ads.mediation;

public interface MediationInterstitialListener {
    void onAdClosed(MediationInterstitialAdapter adapter);

    void onAdOpened(MediationInterstitialAdapter adapter);
}
