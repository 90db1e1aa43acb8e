/*
 * Receives the result of an interstitial ad load. On success it attaches an AppInitTask
 * full-screen callback and passes the ad to AppState.progressLiveData. In both outcomes
 * AppState.ready is set to false.
 */
package com.zalnotor.dfstudio.utils

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialAdLoader : InterstitialAdLoadCallback() {
    //--------------METHODS IMPLEMENTATIONS------------------------
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // The advert failed to load; clear the loading flag.
        AppState.ready = false
    }
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        // Attach the full screen callback and publish the loaded advert.
        interstitialAd.setFullScreenContentCallback(AppInitTask(0))
        AppState.progressLiveData.setValue(interstitialAd)
        // Loading has finished.
        AppState.ready = false
    }
}
