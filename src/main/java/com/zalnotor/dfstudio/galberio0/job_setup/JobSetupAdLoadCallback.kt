/*
 * Receives the result of a p2.a_2 load and stores it on the owning screen. Kind 0 expects a
 * JobSetup and writes its pagerAdapter field; any other kind expects a FacesetJob and writes its
 * interstitialAd field.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob

class JobSetupAdLoadCallback(
    private val owner: h.j,
    private val kind: Int
) : p2.b_2() {

    override fun onAdLoaded(interstitialAd: Any?) {
        when (kind) {
            0 -> {
                val ad = interstitialAd as p2.a_2
                // owner must match kind, or this cast throws ClassCastException.
                val setup = owner as JobSetup

                setup.pagerAdapter = ad
            }
            else -> {
                val ad = interstitialAd as p2.a_2
                val job = owner as FacesetJob

                job.interstitialAd = ad
            }
        }
    }

    /**
     * On failure the stored reference becomes null, so the owner drops any earlier loaded object
     * instead of keeping a stale one.
     */
    override fun onAdFailedToLoad(loadAdError: c2.k_2) {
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
