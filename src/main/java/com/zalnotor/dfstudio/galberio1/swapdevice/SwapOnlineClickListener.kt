/*
 * Validates a swap-online tap and then either starts the swap, asks for an ad, or asks to spend
 * credits. It handles image swaps when kind is 0 and video swaps for any other kind. Each branch
 * casts the held fragment to its expected type and runs a chain of guards. Each guard shows a
 * message through the view model and returns from onClick early. Only when every guard passes does
 * the selected radio option decide the path. The ad path can skip the ad entirely when a flag on
 * the view model is set, while the credit path compares the synced balance against a cost before
 * opening a confirmation.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.zalnotor.dfstudio.utils.AppState as AdMobUtils
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import java.io.File
import kotlinx.coroutines.launch

/**
 * The fragment must be a V6SwapImageOnlineFragment when kind is 0 and a V6SwapOnlineFragment
 * otherwise, or the cast inside onClick throws ClassCastException.
 */
class SwapOnlineClickListener(val kind: Int, val fragment: Fragment) : View.OnClickListener{
    override fun onClick(v: View) {
        when(kind){
            0 -> {
                val owner = fragment as V6SwapImageOnlineFragment
                // The run block's return leaves onClick itself, so no later check runs without a
                // selected model.
                val targetModel = owner.viewModel.selectedFaceModel.value ?: run {
                    owner.viewModel.showMessage(owner.getString(R.string.select_a_face_first))
                    return
                }
                // A model with zero iterations is rejected before any file or job checks run.
                if (targetModel.iterations == 0){
                    owner.viewModel.showMessage(owner.getString(R.string.face_training_required))
                    return
                }
                val imageFileName = owner.viewModel.faceSetManager.originalFileName
                if (!(imageFileName.isNotBlank() && imageFileName.isNotEmpty())){
                    owner.viewModel.showMessage("Select an image")
                    return
                }
                // The expected file sits in videoFilesDir under a fixed base name plus the
                // original extension. For example, "photo.jpg" gives
                // "source_image_swap_online.jpg", while a name with no dot such as "photo" gives
                // "source_image_swap_online.photo", because substringAfterLast returns the whole
                // string when no dot is found.
                val imageFile = File(owner.viewModel.faceSetManager.videoFilesDir, "source_image_swap_online." + imageFileName.substringAfterLast("."))
                if (!imageFile.exists()){
                    owner.viewModel.showMessage("Select an image")
                    return
                }
                // A null job list counts as 0, and the tap is blocked only when the list holds
                // more than 10 entries.
                if ((owner.viewModel.faceSetManager.jobsView.value?.size ?: 0) > 10){
                    owner.viewModel.showMessage(String.format("Reached max (%s) jobs. Please delete a job to continue", 10))
                    return
                }
                // With neither payment option checked, nothing further is evaluated.
                if (!owner.binding.adOptionRadio.isChecked && !owner.binding.creditsOptionRadio.isChecked){
                    owner.viewModel.showMessage("Select option to swap image")
                    return
                }
                // Credits are read once here, and a null balance fails the credit branch below.
                val credits = owner.viewModel.syncState.value
                if (owner.binding.adOptionRadio.isChecked) {
                    // RewardedAdListener sets isChecking after a reward is earned, so later taps
                    // skip the ad and start the swap directly. The swap runs in lifecycleScope,
                    // which is cancelled when the fragment's lifecycle is destroyed.
                    if (owner.viewModel.faceSetManager.isChecking) {
                        owner.viewModel.showProgress("", true)
                        owner.lifecycleScope.launch {
                            startImageSwap(owner, targetModel, imageFile)
                        }
                    } else {
                        val rewardedAd = AdMobUtils.rewardedAd.value
                        val interstitialAd = AdMobUtils.interstitialAd.value
                        // Either ad type is enough to continue, because AdDialogClickListener
                        // tries the rewarded ad first and falls back to the interstitial.
                        if (rewardedAd == null && interstitialAd == null) {
                            owner.viewModel.showMessage(owner.getString(R.string.ad_not_ready))
                        } else {
                            // Both ads are handed over even when one of them is null. The object
                            // built by b() is shown first, and only then is its window given the
                            // rounded background.
                            AlertDialog.Builder(owner.requireContext()).apply {
                                setTitle("Swap Online")
                                setMessage("View ad to swap image?")
                                h(
                                    AdDialogClickListener(rewardedAd, owner, interstitialAd, targetModel, imageFile)
                                )
                                g(
                                    DismissClickListener(4)
                                )
                            }.b().also { it.show() }.window?.setBackgroundDrawableResource(R.drawable.rounded_rectangle_bg)
                        }
                    }

                }
                else if (credits != null && credits >= 2) {
                    // This branch is reached only when the credits option is checked and the
                    // balance is at least 2. The fixed cost of 2 matches the number shown in the
                    // message.
                    AlertDialog.Builder(owner.requireContext()).apply {
                        setTitle("Swap Online")
                        setMessage(String.format("Swap image for %s credits", 2.toString()))
                        h(
                            CreditDialogClickListener(owner, targetModel, imageFile)
                        )
                        g(
                            DismissClickListener(4)
                        )
                    }.b().also { it.show() }.window?.setBackgroundDrawableResource(R.drawable.rounded_rectangle_bg)
                }
                else{
                    // This message also appears when the synced balance is null.
                    owner.viewModel.showMessage("Not enough credits")
                }
            }
            else -> {
                // The video branch needs a V6SwapOnlineFragment, and the cast throws for any other
                // fragment.
                val owner = fragment as V6SwapOnlineFragment
                // The media controller is hidden before any check runs, so it stays hidden even
                // when a guard returns early.
                owner.mediaController.hide()
                val targetModel = owner.viewModel.selectedFaceModel.value ?: run {
                    owner.viewModel.showMessage(owner.getString(R.string.select_a_face_first))
                    return
                }
                if (targetModel.iterations == 0){
                    owner.viewModel.showMessage("Online training required")
                    return
                }
                val videoFile = owner.viewModel.videoSwapSettings.getSourceFile()
                val videoFileName = owner.viewModel.videoSwapSettings.getSetting("file_name")
                // A video passes only if the file is non-null, exists on disk, and the stored
                // file_name is not blank.
                if (!(videoFile != null && videoFile.exists()) || !(videoFileName.isNotBlank() && videoFileName.isNotEmpty())){
                    owner.viewModel.showMessage("Select a video")
                    return
                }
                // Only a loadingData value of true blocks the tap; null and false both pass.
                if (owner.viewModel.videoSwapSettings.galbeRioConfig.loadingData.value == true){
                    owner.viewModel.showMessage("Processing video...")
                    return
                }
                if (!owner.viewModel.videoSwapSettings.isCropped()){
                    owner.viewModel.showMessage("Please process video")
                    return
                }
                // The video job limit counts entries in the downloader's queuePosition rather than
                // jobsView, and a null list counts as 0.
                if ((owner.viewModel.faceModelDownloader.swapJobs.value?.size ?: 0) > 10){
                    owner.viewModel.showMessage(String.format("Reached max (%s) jobs. Please delete a job to continue", 10))
                    return
                }
                // Both radio views are cast to RadioButton before their checked state is read.
                if (!(owner.binding.adOptionRadio as RadioButton).isChecked && !(owner.binding.creditsOptionRadio as RadioButton).isChecked){
                    owner.viewModel.showMessage(owner.getString(R.string.select_an_option))
                    return
                }
                owner.viewModel.videoSwapSettings.getSetting("start_seconds").toInt()
                owner.viewModel.videoSwapSettings.getSetting("fps")
                // The duration is parsed as whole seconds and feeds both dialog messages below.
                val vidLengthSeconds = owner.viewModel.videoSwapSettings.getSetting("duration").toInt()
                val credits = owner.viewModel.syncState.value
                // The same cost value is used for the balance check and for the credit dialog
                // text.
                val creditCost = owner.viewModel.faceModelDownloader.getQueueSpacing()
                if ((owner.binding.adOptionRadio as RadioButton).isChecked) {
                    // When isSyncing is set, no ad is shown and the video swap starts directly.
                    if (owner.viewModel.faceModelDownloader.isSyncing) {
                        owner.viewModel.showProgress("", true)
                        owner.lifecycleScope.launch {
                            startVideoSwap(owner, targetModel)
                        }
                    } else {
                        val rewardedAd = AdMobUtils.rewardedAd.value
                        // Unlike the image path, the video path accepts only a rewarded ad.
                        if (rewardedAd == null) {
                            owner.viewModel.showMessage(owner.getString(R.string.ad_not_ready))
                        } else {
                            // The ad message shows min(5, duration), so a 12 s video shows 5 and a
                            // 3 s video shows 3. Kind 1 makes CreditDialogClickListener show the
                            // rewarded ad itself.
                            AlertDialog.Builder(owner.requireContext()).apply {
                                setTitle("Swap Online")
                                setMessage(String.format(owner.getString(R.string.swap_online_message), Math.min(5, vidLengthSeconds).toString()))
                                h(
                                    CreditDialogClickListener(rewardedAd, owner, targetModel, 1)
                                )
                                g(
                                    DismissClickListener(4)
                                )
                            }.b().also { it.show() }.window?.setBackgroundDrawableResource(R.drawable.rounded_rectangle_bg)
                        }
                    }

                }
                else if (credits != null && credits >= creditCost) {
                    // The minutes figure is min(duration, 600) / 60 using integer division. For
                    // example, 150 s gives 2, 900 s gives 10, and 59 s gives 0.
                    AlertDialog.Builder(owner.requireContext()).apply {
                        setTitle("Swap Online")
                        setMessage(String.format(owner.getString(R.string.swap_online_dialog_msg), (Math.min(vidLengthSeconds, 600) / 60).toString(), creditCost.toString()))
                        h(
                            ConfirmActionDialogListener(2, owner, targetModel)
                        )
                        g(
                            DismissClickListener(4)
                        )
                    }.b().also { it.show() }.window?.setBackgroundDrawableResource(R.drawable.rounded_rectangle_bg)
                }
                else{
                    // This message also covers a null balance.
                    owner.viewModel.showMessage("Not enough credits")
                }
            }
        }
    }

    // The confirm (h) and cancel (g) buttons and the built dialog (b) of this class's dialogs.
    private fun AlertDialog.Builder.h(listener: DialogInterface.OnClickListener) {
        setPositiveButton(R.string.ok, listener)
    }

    private fun AlertDialog.Builder.g(listener: DialogInterface.OnClickListener) {
        setNegativeButton(R.string.close, listener)
    }

    private fun AlertDialog.Builder.b(): AlertDialog = create()
}
