/*
 * Acts as a Boolean callback that lays out the device-swap screen each time a state it watches
 * turns on or off, with caseIndex choosing one of two layouts. Case 0 follows the running swap:
 * while it runs, playback is hidden and the pause button takes over, and when it stops, start and
 * save return according to how much has been swapped. Any other case follows the finished merged
 * video, choosing between the player and the face preview. Both cases reset fragment flags that
 * SwapDeviceClickListener checks before it acts on a tap.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth

/**
 * caseIndex is fixed when the observer is built, so one instance always runs the same branch; 0
 * and any other value are the only cases.
 */
class SwapDeviceObserver(private val fragment: V6SwapDeviceFragment, private val saveVideoTipText: TextView, private val caseIndex: Int): Function1<Boolean, Unit>{
    override fun invoke(show: Boolean) {
        when(caseIndex){
            0 -> {
                fragment.apply {
                    binding.apply {
                        // The swap has started running.
                        if (show) {
                            playerView.visibility = View.GONE
                            // The stored flag picks exactly one progress text to show:
                            // swapProgressText when the video is already device-swapped, otherwise
                            // segmentProgressText.
                            if (viewModel.v6VideoSwapper.prefs.getBoolean("videoSwapIsDeviceSwapped", false)) {
                                swapProgressText.visibility = View.VISIBLE
                                segmentProgressText.visibility = View.GONE
                            } else {
                                swapProgressText.visibility = View.GONE
                                segmentProgressText.visibility = View.VISIBLE
                            }
                            updateButton(v4SwapDevice, false, 8, deviceAnimator)
                            updateButton(v4SwapPause, true, 0)
                            // Clearing isSwapping lets SwapDeviceClickListener accept a pause tap
                            // again for this run, because its pause branch does nothing while the
                            // flag is true.
                            isSwapping = false
                            updateButton(v4SwapSave, false, animator = saveAnimator)
                        } else {
                            swapProgressText.visibility = View.GONE
                            segmentProgressText.visibility = View.GONE
                            // The swap has stopped, so the start button is enabled only when the
                            // video is not yet fully device-swapped.
                            val isDeviceVideoSwapped = viewModel.v6VideoSwapper.prefs.getBoolean("videoSwapIsDeviceSwapped", false)
                            updateButton(v4SwapDevice, !isDeviceVideoSwapped, 0, deviceAnimator)
                            updateButton(v4SwapPause, false, 8)
                            if (!isDeviceVideoSwapped){
                                // With zero swapped frames there is nothing to merge, so the save
                                // tip stays hidden; the save button is not re-enabled on this
                                // path.
                                if (viewModel.v6VideoSwapper.swappedFrameCount() > 0) {
                                    updateButton(v4SwapSave, true)
                                    saveVideoTipText.visibility = View.VISIBLE
                                } else {
                                    saveVideoTipText.visibility = View.GONE
                                }
                            } else {
                                updateButton(v4SwapSave, true)
                                saveVideoTipText.visibility = View.VISIBLE
                            }
                            updateSwapProgress()
                            updateMergeProgress()
                            // Clearing isPlaying re-arms the start branch of
                            // SwapDeviceClickListener, which ignores taps while it is true.
                            isPlaying = false
                        }
                    }
                }
            }
            else -> {
                fragment.apply {
                    binding.apply {
                        // Progress is refreshed before the show check, so both outcomes end with
                        // current figures.
                        updateSwapProgress()
                        updateMergeProgress()
                        updateButton(v4SwapPause, false, 8)
                        // The save button's enabled state simply follows show.
                        updateButton(v4SwapSave, show, animator = saveAnimator)
                        if (show) {
                            // The swap button is updated twice, first with deviceAnimator and then
                            // enabled, and this order is kept.
                            updateButton(v4SwapDevice, false, 0, deviceAnimator)
                            updateButton(v4SwapDevice, true)
                            v4ResultPreviewCv.visibility = View.GONE
                            playerView.visibility = View.VISIBLE
                            showMergedVideo()
                            // An exception from analytics is caught and ignored so the layout
                            // change above still stands.
                            try {
                                val analysis = Bundle()
                                val uid =
                                    FirebaseAuth.getInstance().uid
                                analysis.putString("swapComplete", uid ?: "")
                                viewModel.analytics.logEvent(
                                    "deviceSwapVideo",
                                    analysis
                                )
                            } catch (_: Exception) {}
                        } else {
                            // Without a merged video, the swapped-face preview replaces both the
                            // video view and the player.
                            videoView4.visibility = View.GONE
                            showSwappedFacePreview()
                            playerView.visibility = View.GONE
                            saveVideoTipText.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}
