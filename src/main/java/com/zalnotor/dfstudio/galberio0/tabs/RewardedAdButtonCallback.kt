/*
 * Receives the result of a rewarded-ad load. On success it stores the ad on studioMasterActivity,
 * enables the optional button as Watch Ad and calls setRewardAdUserId with the job type. On
 * failure it clears the stored ad, disables the button as No Ads and clears adRequestInFlight.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.widget.Button
import com.zalnotor.dfstudio.R
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdButtonCallback(
    private val button: Button?,
    private val owner: Renrara,
    private val jobType: String
) : RewardedAdLoadCallback() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        button?.let {
            try {
                // If getString throws, the literal label is used instead.
                it.text = owner.getString(R.string.noads)
            } catch (e: Exception) {
                it.text = "No Ads"
            }
            it.isEnabled = false
        }
        // The stored ad is cleared even when the button is null, so UnlockClickListener then
        // reports "Ad not ready".
        owner.studioMasterActivity!!.rewardedAd = null
        owner.adRequestInFlight = false
    }

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        button?.let {
            try {
                it.text = owner.getString(R.string.watchads)
            } catch (e: Exception) {
                it.text = "Watch Ad"
            }
            it.isEnabled = true
        }
        owner.studioMasterActivity!!.rewardedAd = rewardedAd
        owner.setRewardAdUserId(jobType)
    }
}
