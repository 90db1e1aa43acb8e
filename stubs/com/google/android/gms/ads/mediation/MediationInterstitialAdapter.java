// Stand-in for Google Mobile Ads com.google.android.gms.ads.mediation.MediationInterstitialAdapter (declaration only: no mediation runs here).
package com.google.android.gms.ads.mediation;

public interface MediationInterstitialAdapter {
}
