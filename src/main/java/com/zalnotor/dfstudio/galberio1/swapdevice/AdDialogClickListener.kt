/*
 * Positive-button handler for the image-swap ad dialog. It shows the rewarded ad if one is
 * present, otherwise the interstitial, and otherwise a not-ready message. On the rewarded path the
 * swap is deferred to RewardedAdListener, which fires only once a reward is earned. On the
 * interstitial path the swap is launched right after show is called, without a reward step.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.DialogInterface
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import java.io.File
import kotlinx.coroutines.launch

class AdDialogClickListener(val rewardedAd: RewardedAd?, val fragment: V6SwapImageOnlineFragment, val interstitialAd: InterstitialAd?, val model: FaceModel, val srcFile: File) : android.content.DialogInterface.OnClickListener{
    override fun onClick(di: DialogInterface, i: Int) {
        val owner = fragment
        val file = srcFile
        val rewarded = rewardedAd
        val faceModel = model
        if (rewarded != null) {
            rewarded.show(owner.requireActivity(), RewardedAdListener(owner, faceModel, file))
        } else {
            val interstitial = interstitialAd
            if (interstitial != null) {
                interstitial.show(owner.requireActivity())
                // Analytics errors are caught, so logging can never stop the swap from starting.
                try{
                    val bundle = Bundle()
                    bundle.putString("InterAdForSwapImageOnline", owner.viewModel.userId)
                    owner.viewModel.analytics.logEvent("swapImageOnline", bundle)
                }
                catch (error: Exception){

                }
                // Progress is shown before the coroutine launches, so the indicator is already up
                // while startImageSwapAfterInterstitial runs.
                owner.viewModel.showProgress("", true)
                owner.lifecycleScope.launch {
                    startImageSwapAfterInterstitial(owner, faceModel, file)
                }
            } else {
                owner.viewModel.showMessage(owner.getString(R.string.ad_not_ready))
            }
        }
    }
}
