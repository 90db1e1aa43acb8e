// Stand-in for Google Mobile Ads com.google.ads.mediation.admob.AdMobAdapter: the adapter class whose name keys AdMob's network extras (declaration only).
package com.google.ads.mediation.admob;

import com.google.ads.mediation.AbstractAdViewAdapter;

public final class AdMobAdapter extends AbstractAdViewAdapter {
}
