/*
 * Receives the rewarded ad that StudioMasterActivity requests in onCreate. The loaded ad is kept on
 * the activity for the Swap tab, and tied to the signed-in user once that tab has its view; a failed
 * load leaves no ad. Either way the activity's loading flag is cleared.
 */
package com.zalnotor.dfstudio.galberio0

import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.firebase.auth.FirebaseAuth

class RewardAdLoadCallback(
    private val activity: StudioMasterActivity,
    private val renrara: Renrara
) : RewardedAdLoadCallback() {

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        activity.rewardedAd = rewardedAd
        activity.isAdLoading = false
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid != null && renrara.view != null) {
            renrara.setRewardAdUserId(uid)
        }
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        activity.rewardedAd = null
        activity.isAdLoading = false
    }
}
