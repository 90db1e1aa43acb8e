/*
 * Receives the result of a rewarded ad load for one signed-in user. On success the ad is
 * configured and passed to AppState.statusLiveData, and in both outcomes AppState.initialized ends
 * false.
 */
package com.zalnotor.dfstudio.utils

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.firebase.auth.FirebaseUser

class RewardedAdLoader(val session: FirebaseUser) : RewardedAdLoadCallback() {
    //--------------METHODS IMPLEMENTATIONS------------------------
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        // The advert failed to load; clear the loading flag.
        AppState.initialized = false
    }
    override fun onAdLoaded(rewardedAd: RewardedAd)
    {
        // Bind the reward verification to the user id, attach the full screen
        // callback and publish the loaded advert.
            val s = ServerSideVerificationOptions.Builder()
            // The user's uid is sent with the server-side verification options, so reward
            // callbacks to the server can be tied to that account.
            s.setUserId(session.uid)
            rewardedAd.setServerSideVerificationOptions(s.build())
            rewardedAd.setFullScreenContentCallback(AppInitTask(1))
            // The ad is handed on only after the verification options and full-screen callback are
            // attached, so any code that shows it gets a fully configured ad.
            AppState.statusLiveData.setValue(rewardedAd)
        // Loading has finished.
        AppState.initialized = false
    }
}
