/*
 * Static holder for app-wide state that lives for the whole process. It holds three LiveData
 * objects plus fields for the Application, the AdRequest, three ad unit ids, two more strings and
 * two flags.
 * statusLiveData and progressLiveData start with a null value, and the plain fields start as null
 * or false.
 */
package com.zalnotor.dfstudio.utils;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.ads.AdRequest;

public abstract class AppState {
    public static final MutableLiveData statusLiveData = new MutableLiveData(null);
    public static final MutableLiveData progressLiveData = new MutableLiveData(null);
    /** The loaded RewardedAd and InterstitialAd under the names the swap pages read them by. */
    @SuppressWarnings("unchecked")
    public static final MutableLiveData<com.google.android.gms.ads.rewarded.RewardedAd> rewardedAd = statusLiveData;
    @SuppressWarnings("unchecked")
    public static final MutableLiveData<com.google.android.gms.ads.interstitial.InterstitialAd> interstitialAd = progressLiveData;
    public static final MutableLiveData resultLiveData = new MutableLiveData();
    public static AdRequest engine;
    public static Application app;
    public static boolean initialized;
    public static String label;
    public static String primaryAdUnitId;
    public static String secondaryAdUnitId;
    public static String tertiaryAdUnitId;
    public static boolean ready;
    public static String watchObjectHint;
}
