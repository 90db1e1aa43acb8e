/*
 * Completes the rewarded-ad load started by RewardedAdQueryListener, updating the unlock button
 * and the activity's cached ad from the outcome. On failure, the button shows a no-ad text and is
 * disabled, the cache is cleared and refreshing stops. On success, the button shows a watch text
 * and is enabled, the ad is cached and the fragment is asked to show it.
 */
package app.renrara.jobs

import android.widget.Button

import app.login.IdRegistry

import com.zalnotor.dfstudio.R
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import app.renrara.jobs.RewardedAdLoadCallback

/**
 * queryListener supplies the fragment and user id captured when the query finished.
 */
class UnlockRewardedAdLoadCallback(val queryListener: RewardedAdQueryListener<*>): RewardedAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // The button is touched only while the fragment's view exists, since requireView throws
        // once the view is gone.
        if (queryListener.fragment.view?.findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds) != null) {
            try {
                queryListener.fragment.requireView()
                    .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text =
                    queryListener.fragment.getString(R.string.store_button_text_no_ad)
            } catch (_: Exception) {
                queryListener.fragment.requireView()
                    .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text = "No Ads"
            }
            queryListener.fragment.requireView()
                .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).isEnabled = false
        }
        // With the cache cleared, the next query completion starts a fresh load.
        queryListener.fragment.studioMasterActivity.rewardedAd = null
        queryListener.fragment.isRefreshing = false
    }

    override fun onAdLoaded(ad: RewardedAd) {
        if (queryListener.fragment.view
                ?.findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds) != null
        ) {
            try {
                queryListener.fragment.requireView()
                    .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text =
                    queryListener.fragment.getString(R.string.store_button_text_watch_ad)
            } catch (_: Exception) {
                queryListener.fragment.requireView()
                    .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text = "Watch Ad"
            }
            queryListener.fragment.requireView()
                .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).isEnabled = true
        }
        // Once stored, the ad lets a later query completion reuse it instead of loading again.
        queryListener.fragment.studioMasterActivity.rewardedAd = ad
        queryListener.fragment.showRewardedAd(queryListener.userId)
    }
}
