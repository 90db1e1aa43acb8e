/*
 * Handles a Firestore query of a user's rewarded-ad records, storing the record count as the
 * activity's facesetCount. At or above facesetLimit, the unlock button reads a no-ad text and
 * refreshing stops. Below the limit, the button is disabled while UnlockRewardedAdLoadCallback
 * loads an ad, or is re-enabled if an ad is already cached. The fragment is then asked to show it.
 */
package app.renrara.jobs

import android.widget.Button

import app.login.IdRegistry

import com.zalnotor.dfstudio.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.QuerySnapshot

/**
 * fragment and userId are public so UnlockRewardedAdLoadCallback can reach the same fragment and
 * user after the asynchronous load.
 */
class RewardedAdQueryListener<TResult> (val fragment: RenraraFragment, val userId: String): OnCompleteListener<QuerySnapshot> {

    override fun onComplete(userRewardedAdRefQuery: Task<QuerySnapshot>) {
        // A null result or document list counts as 0 records.
        val rewardedAds = userRewardedAdRefQuery.result?.documents
        fragment.studioMasterActivity.facesetCount = rewardedAds?.size ?: 0

        // Example: with facesetLimit 3 and 3 records, this branch returns before any ad is loaded
        // or shown.
        if (fragment.studioMasterActivity.facesetCount >= fragment.studioMasterActivity.facesetLimit) {
            fragment.isRefreshing = false
            if (fragment.view?.findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds) != null) {
                // If the string resource lookup throws, a literal fallback text is set instead.
                try {
                    fragment.requireView()
                        .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text =
                        fragment.getString(R.string.store_button_text_no_ad)
                } catch (_: Exception) {
                    fragment.requireView()
                        .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text = "No Ads"
                }
            }
            return
        }
        // The button is disabled while an ad is pending, so it cannot be pressed before one
        // exists.
        if (fragment.view
                ?.findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds) != null
        ) {
            try {
                fragment.requireView()
                    .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text =
                    fragment.getString(R.string.store_button_text_loading_ad)
            } catch (_: Exception) {
                fragment.requireView()
                    .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text =
                    "Loading Ads..."
            }
            fragment.requireView()
                .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).isEnabled = false
        }
        // An ad already held by the activity is reused. A load starts only when none is cached,
        // and its callback enables the button or reports failure.
        if (fragment.studioMasterActivity.rewardedAd == null) {
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(
                fragment.studioMasterActivity,
                fragment.studioMasterActivity.adUnitId,
                adRequest,
                UnlockRewardedAdLoadCallback(this)
            )
        } else {
            if (fragment.view
                    ?.findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds) != null
            ) {
                try {
                    fragment.requireView()
                        .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text =
                        fragment.getString(R.string.store_button_text_watch_ad)
                } catch (_: Exception) {
                    fragment.requireView()
                        .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).text =
                        "Watch Ad"
                }
                fragment.requireView()
                    .findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).isEnabled = true
            }
        }
        // Reached both when an ad was cached and right after a load was started. In the latter
        // case the load callback also calls showRewardedAd on success.
        fragment.showRewardedAd(userId)
    }
}
