/*
 * Turns values delivered to an observer into UI updates on a V6SwapOnlineFragment, and the
 * constructor's kind fixes which branch every call takes. Most branches cast the input to the type
 * they expect and pass the work to a fragment method in a coroutine on the fragment's
 * lifecycleScope, which ties that work to the fragment's lifecycle. Some branches also read or
 * change state on the view model's faceModelDownloader: the rewarded flag, the job list adapter
 * and the video source.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.google.firebase.firestore.DocumentSnapshot
import ui.ConfirmDialogBuilder
import java.io.File
import kotlinx.coroutines.launch

/**
 * Each branch's cast throws ClassCastException on input of another type, so an instance should
 * only observe a source whose values match its kind.
 */
class SwapOnlineObserver(val fragment: V6SwapOnlineFragment, val kind: Int): (Any?) -> Unit {
    override fun invoke(input: Any?) {
        when(kind) {
            0 -> {
                fragment.lifecycleScope.launch {
                    fragment.setUpUI1()
                }
            }
            1 -> {
                if(input == null) fragment.lifecycleScope.launch {
                    fragment.onSwapJobMissing()
                }
                else {
                    // The rewarded flag is cleared before the job is shown, so the credits branch
                    // at the end reads it as false until another reward sets it.
                    fragment.viewModel.faceModelDownloader.rewarded = false
                    fragment.lifecycleScope.launch {
                        fragment.onSwapJobAvailable()
                    }
                }
            }
            2 -> {
                val msg = input as String?
                if(msg!="") fragment.lifecycleScope.launch {
                    fragment.onSwapMessage(msg)
                }
                else {
                    fragment.viewModel.showProgress("", false)
                }
            }
            3 -> {
                fragment.lifecycleScope.launch {
                    fragment.onSwapJobChanged()
                }
            }
            4 -> {
                val disabled = input as Boolean
                // Only false does anything: the selected-face control is disabled and
                // onSwapButtonDisabled runs, while true is ignored.
                if(!disabled) {
                    fragment.binding.selectedFace.isEnabled = disabled
                    fragment.lifecycleScope.launch {
                        fragment.onSwapButtonDisabled()
                    }
                }
            }
            5 -> {
                val video = input as DocumentSnapshot
                val resultsDir = fragment.requireContext().filesDir
                val exists = File(resultsDir, "videoSwapOnlineResults")

                if(!exists.exists()) exists!!.mkdir()
                // The snapshot id both names the per-result folder and is written to preferences
                // under PREF_SAVE_VIDEO_SWAP_DIR_ID.
                val subDirId = video.id

                // save the subDirId with preferences
                val preferences = fragment.viewModel.preferences
                val saveDirEdit = preferences.edit()
                saveDirEdit.putString("PREF_SAVE_VIDEO_SWAP_DIR_ID", subDirId)
                // commit writes synchronously, so the id is stored before the folder is made and
                // the save starts.
                saveDirEdit.commit()
                // end save the subDirId with preferences
                val mySubDir = File(exists, subDirId)
                if(!mySubDir.exists()) mySubDir.mkdir()

                // Throws NullPointerException if no source video has been set.
                val videoFile = fragment.viewModel.videoSwapSettings.getSourceFile()!!
                // For example, a source named clip.mp4 is saved as
                // filesDir/videoSwapOnlineResults/<snapshot id>/clip.mp4_swapped.mp4.
                val finalPathFile = File(mySubDir, videoFile.name + "_swapped.mp4")

                fragment.viewModel.showProgress("", true)
                fragment.lifecycleScope.launch {
                    fragment.saveVideoResult(video, finalPathFile)
                }
            }
            6 -> {
                // Face selection stays disabled until kind 7 receives a result of 2, the only
                // branch here that enables it again.
                fragment.binding.selectedFace.isEnabled = false
                fragment.lifecycleScope.launch {
                    fragment.setUpUI4()
                }
            }
            7 -> {
                val result = input as Int?
                if(result == 2) {
                    fragment.lifecycleScope.launch {
                        fragment.setUpUI6()
                    }
                    fragment.binding.selectedFace.isEnabled = true
                }
            }
            8 -> {
                val message = input as String
                fragment.viewModel.showMessage(message)
            }
            9 -> {
                // The adapter is built once over adapterData and kept on faceModelDownloader;
                // later values only tell the existing adapter that its data changed.
                if(fragment.viewModel.faceModelDownloader.jobListAdapter == null) {
                    fragment.viewModel.faceModelDownloader.jobListAdapter = JobListAdapter(fragment.requireContext(), fragment.viewModel, fragment.viewModel.faceModelDownloader.adapterData)
                    fragment.binding.faceCount.adapter = fragment.viewModel.faceModelDownloader.jobListAdapter
                    fragment.binding.faceCount.layoutManager = LinearLayoutManager(fragment.requireContext())
                    fragment.binding.faceCount.adapter?.notifyDataSetChanged()
                }
                else fragment.binding.faceCount.adapter?.notifyDataSetChanged()
            }
            10 -> {
                val trainedFace = input as DocumentSnapshot
                val confirmDialogBuilder = ConfirmDialogBuilder(fragment.requireContext())
                var extraMessage = ""
                // The refund note is added only for a job that has not ended and has a non-blank
                // createdFromAd; a missing field reads as the text null, which is not blank.
                if(trainedFace.get("jobStatus").toString() != "ended" && trainedFace.get("createdFromAd").toString().isNotBlank())
                    extraMessage += " Any credits you have spent will be refunded."
                confirmDialogBuilder.setMessage("Delete job?$extraMessage")
                confirmDialogBuilder.setTitle("Delete Job")
                // Confirming passes the snapshot to ConfirmActionDialogListener kind 3, and cancelling
                // uses DismissClickListener kind 4.
                confirmDialogBuilder.setPositive(ConfirmActionDialogListener(3, fragment, trainedFace))
                confirmDialogBuilder.setNegative(DismissClickListener(4))
                val dialog: Dialog = confirmDialogBuilder.create()
                dialog.show()
                dialog.getWindow()
                    ?.setBackgroundDrawableResource(2131099708)
            }
            11 -> {
                val index = input as String?
                fragment.binding.selectedFaceIndex.text = index
            }
            else -> {
                // With no input and no earned reward, the status shows a string resource and
                // saving is disabled; otherwise it shows 0 Credits and saving follows whether
                // modelStatus is enabled.
                if(input == null && !fragment.viewModel.faceModelDownloader.rewarded) {
                    fragment.binding.statusMessage.text =
                        fragment.getString(R.string.swap_online_no_ad)
                    fragment.binding.modelSaved.isEnabled = false
                } else {
                    fragment.binding.statusMessage.text = "0 Credits"
                    if(fragment.binding.modelStatus.isEnabled)
                        fragment.binding.modelSaved.isEnabled = true
                }
            }
        }
    }
}
