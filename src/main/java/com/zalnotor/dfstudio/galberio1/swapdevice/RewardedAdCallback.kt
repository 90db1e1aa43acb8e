/*
 * Handles an earned rewarded-ad reward for online training. It logs an analytics event, marks the
 * training job view model as rewarded, and then either shows the supplied dialog or starts
 * training directly.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.AlertDialog
import android.os.Bundle
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

class RewardedAdCallback(
    val fragment: V6TrainOnlineFragment,
    val creditCost: Int,
    val alertDialog: AlertDialog,
    val modelName: String,
    val faceModel: FaceModel) : OnUserEarnedRewardListener {
    override fun onUserEarnedReward(rewardItem: RewardItem) {

        rewardItem.type
        rewardItem.amount

        // Analytics failures are swallowed so that logging cannot stop the reward handling below.
        try {
            val bundle  = Bundle()
            bundle.putString("rewardedAdForOnlineTraining", fragment.viewModel.userId)
            fragment.viewModel.analytics.logEvent(
                "onlineTraining",
                bundle)

        }catch (e:Exception){

        }

        fragment.viewModel.trainingJobViewModel.hasPendingSave = true

        // Only a cost from 1 to 999 shows the dialog. A cost of 50 shows it, while 0 or 1000
        // starts training at once.
        if (creditCost > 0 && creditCost < 1000){
            fragment.viewModel.showProgress("",false)
            alertDialog.show()
            alertDialog.window?.setBackgroundDrawableResource(2131099708)
        }else{
            fragment.viewModel.trainingJobViewModel.createTrainingJob(modelName, faceModel)
        }
        }


}
