// Stand-in for Google Mobile Ads com.google.ads.mediation.AbstractAdViewAdapter (declaration only: no mediation runs here).
package com.google.ads.mediation;

import com.google.android.gms.ads.mediation.MediationInterstitialAdapter;

public abstract class AbstractAdViewAdapter implements MediationInterstitialAdapter {
}
