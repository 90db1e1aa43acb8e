/*
 * Watches the merge of swapped frames and moves the device-swap screen through it, with caseIndex
 * choosing between two roles. Case 0 takes a Boolean trigger and starts the merge. Any other case
 * takes the merge status and, on an end state, re-enables save and reports the result. On success
 * it either shows the merged video of a finished segment or marks the whole video as merged, then
 * opens the save dialog or a completion alert depending on saveRequested.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.core.content.edit
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth

class SwapDeviceSaveObserver(private val fragment: V6SwapDeviceFragment, private val saveButton: FloatingActionButton, private val caseIndex: Int): Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when(caseIndex){
            0 -> {
                // value must be a Boolean: any other type throws, and false does nothing.
                if (value as Boolean){
                    fragment.updateButton(saveButton,false, animator = fragment.saveAnimator)
                    SwapMediaViewModel.mergeFramesToVideo(fragment.viewModel.v6VideoSwapper)
                }
            }
            else -> {
                fragment.apply {
                    // Merge status: 1 merging, 2 finished, 3 cancelled, -1 failed
                    val finish = value as Int?
                    if (listOf(2, 3, -1).contains(finish)){
                        updateButton(saveButton, true)
                        when (finish) {
                            3 -> {
                                setMergeText("Merging cancelled")
                                // saveRequested is cleared on cancel and on failure, so the next
                                // save tap can try the merge again.
                                saveRequested = false
                            }
                            -1 -> {
                                setMergeText("Merging failed")
                                viewModel.showMessage("Merge failed")
                                saveRequested = false
                            }
                            2 -> {
                                val segment = viewModel.v6VideoSwapper.currentSegment()
                                val lastSegment = viewModel.videoSwapSettings.framesDir.listFiles()?.size
                                // The merged output counts as partial when there is no last
                                // segment or the current segment is not the last one; only the
                                // last segment takes the else path.
                                if (lastSegment == null || (segment != lastSegment)) {
                                    updateSwapProgress()
                                    updateMergeProgress()
                                    binding.playerView.visibility = View.VISIBLE
                                    binding.v4ResultPreviewCv.visibility = View.GONE
                                    showMergedVideo()
                                    try {
                                        val analysis = Bundle()
                                        val uid =
                                            FirebaseAuth.getInstance().uid
                                        analysis.putString("swapPartial", uid ?: "")
                                        viewModel.analytics.logEvent(
                                            "deviceSwapVideo",
                                            analysis
                                        )
                                    } catch (_: Exception) {}
                                    // The save button is disabled with saveAnimator and then
                                    // enabled, in this order.
                                    updateButton(binding.v4SwapSave,false, animator = saveAnimator)
                                    updateButton(binding.v4SwapSave,true)
                                    updateButton(binding.v4SwapDevice,true, 0, deviceAnimator)
                                } else {
                                    viewModel.v6VideoSwapper.apply {
                                        // The merged-video flag is written to prefs before
                                        // mergedVideoReady is updated.
                                        prefs.edit {
                                            putBoolean("videoSwapIsMergedVideo", true)
                                        }
                                        mergedVideoReady.value = true
                                    }
                                }
                                // saveRequested is set by the save tap in SwapDeviceClickListener,
                                // so a merge started by that tap ends in the save dialog, and any
                                // other merge ends in the completion alert.
                                if (saveRequested) {
                                    launchSaveDialog()
                                } else {
                                    val msg = getString(R.string.devicevideoswapcomplete)
                                    val builder = AlertDialog.Builder(requireContext())
                                    builder.setMessage(msg)
                                    builder.setTitle("Swap Complete")
                                    builder.setPositiveButton(R.string.ok, DismissClickListener(4))
                                    val dialog = builder.create()
                                    dialog.show()
                                    // The background is applied after show(), and the safe call
                                    // skips it when the dialog has no window.
                                    dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_bg)
                                }
                            }
                        }
                        // Merge progress is refreshed after every end state, including cancel and
                        // failure.
                        updateMergeProgress()
                    } else if (finish == 1){
                        setMergeText("Merging frames...")
                    }
                }
            }
        }
    }
}
