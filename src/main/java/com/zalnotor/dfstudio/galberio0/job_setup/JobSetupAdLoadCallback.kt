/*
 * Receives the result of an InterstitialAd load and stores it on the owning screen. Kind 0 expects a
 * JobSetup and writes its pagerAdapter field; any other kind expects a FacesetJob and writes its
 * interstitialAd field.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob

class JobSetupAdLoadCallback(
    private val owner: AppCompatActivity,
    private val kind: Int
) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        when (kind) {
            0 -> {
                val ad = interstitialAd
                // owner must match kind, or this cast throws ClassCastException.
                val setup = owner as JobSetup

                setup.pagerAdapter = ad
            }
            else -> {
                val ad = interstitialAd
                val job = owner as FacesetJob

                job.interstitialAd = ad
            }
        }
    }

    /**
     * On failure the stored reference becomes null, so the owner drops any earlier loaded object
     * instead of keeping a stale one.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        when (kind) {
            0 -> {
                val setup = owner as JobSetup

                setup.pagerAdapter = null
            }
            else -> {
                val job = owner as FacesetJob

                job.interstitialAd = null
            }
        }
    }
}
