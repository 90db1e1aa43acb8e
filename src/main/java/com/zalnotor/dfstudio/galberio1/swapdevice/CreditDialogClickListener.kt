/*
 * One dialog listener whose target and extra change meaning with kind. Kind 0 holds a
 * V6SwapImageOnlineFragment and a source File and starts a credit-paid image swap. Kind 1 holds a
 * RewardedAd and a V6SwapOnlineFragment and shows that ad. Any other kind holds a
 * V6TrainOnlineFragment and the user id String and creates the training job.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.android.gms.ads.rewarded.RewardedAd
import java.io.File
import kotlinx.coroutines.launch

/**
 * Argument types are not checked at construction, so a mismatch with kind surfaces as a
 * ClassCastException only when the button is clicked.
 */
class CreditDialogClickListener(val target: Any, val extra: Any, val model: FaceModel, val kind: Int) : android.content.DialogInterface.OnClickListener{

    /**
     * Puts the fragment into target and the file into extra with kind 0, matching the casts in the
     * kind 0 branch.
     */
    constructor(fragment: V6SwapImageOnlineFragment, model: FaceModel, srcFile: File) : this(fragment, srcFile, model, 0)

    override fun onClick(di: DialogInterface, i: Int) {
        val faceModel = model
        val extraArg = extra
        val targetArg = target
        when (kind) {
            0 -> {
                val fragment = targetArg as V6SwapImageOnlineFragment
                val file = extraArg as File
                fragment.viewModel.showProgress("", true)
                fragment.lifecycleScope.launch {
                    startImageSwapWithCredits(fragment, faceModel, file)
                }
            }
            1 -> {
                val context = extraArg as V6SwapOnlineFragment
                (targetArg as RewardedAd).show(context.requireActivity(), FileDownloadHandler(0, context, faceModel))
            }
            else -> {
                val context = targetArg as V6TrainOnlineFragment
                // Progress is shown before the training job is created.
                context.viewModel.showProgress("", true)
                val jobId = extraArg as String
                context.viewModel.trainingJobViewModel.createTrainingJob(jobId, faceModel)
            }
        }
    }

}
