/*
 * Reward callback for the image-swap ad. Once a reward is earned it logs an analytics event keyed
 * by the user id, sets the isChecking flag, shows progress, and launches startImageSwapAfterReward
 * on the fragment's lifecycle scope.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import java.io.File
import kotlinx.coroutines.launch

class RewardedAdListener(val fragment: V6SwapImageOnlineFragment, val model: FaceModel, val srcFile: File) :
    OnUserEarnedRewardListener {
    override fun onUserEarnedReward(reward: RewardItem) {
        val owner = fragment
        val file = srcFile
        reward.type
        reward.amount
        // Analytics failures are swallowed, so the swap still starts.
        try{
            val bundle = Bundle()
            bundle.putString("rewardedAdForSwapImageOnline", owner.viewModel.userId)
            owner.viewModel.analytics.logEvent("swapImageOnline", bundle)
        }
        catch (error: Exception){

        }
        // With this flag set, later taps in SwapOnlineClickListener's image branch skip the ad and
        // call startImageSwap directly.
        owner.viewModel.faceSetManager.isChecking = true
        owner.viewModel.showProgress("", true)
        owner.lifecycleScope.launch {
            startImageSwapAfterReward(owner, model, file)
        }
    }
}
