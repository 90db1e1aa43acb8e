/*
 * Handles a failed Play services task in one of three ways chosen by kind, and casts owner to the
 * screen that kind expects. Kind 0 loads again, kind 1 marks credits as an error, and any other
 * kind calls into the faceset tab.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.tasks.OnFailureListener

class JobSetupFailureListener(
    private val owner: Any,
    private val kind: Int
) : OnFailureListener {

    override fun onFailure(e: Exception) {
        when (kind) {
            0 -> {
                val setup = owner as JobSetup

                setup.adView.loadAd(AdRequest.Builder().build())



                // The new load reports through JobSetupAdLoadCallback kind 0, which stores the
                // loaded object in setup.pagerAdapter or sets it to null on failure.
                InterstitialAd.load(
                    setup,
                    setup.adUnitId,
                    AdRequest.Builder().build(),
                    JobSetupAdLoadCallback(setup, 0))

                // This uses whatever pagerAdapter holds at this moment; if it is null, no callback
                // is attached.
                setup.pagerAdapter?.setFullScreenContentCallback(JobSetupFullScreenCallback(setup, 0))
            }
            1 -> {
                val setup = owner as JobSetup

                // With stepIndex back at 0, JobSetupTextWatcher keeps the unlock button disabled whenever
                // minCountFaceset is above zero.
                setup.stepIndex = 0
                setup.binding.textViewCredits.text = "Credits: Error"
            }
            else -> {
                val faceset = owner as JobSetupTabFaceset

                faceset.viewModel.setLoading(false)
            }
        }
    }
}
