/*
 * Handles taps on the device-swap screen's buttons, with caseIndex choosing the action: 0 starts a
 * swap, 1 pauses, 2 saves or merges, 3 extracts frames and any other value cancels extraction.
 * Most branches hide the media controller first. The fragment flags isPlaying, isSwapping and
 * saveRequested block repeated taps while work is under way. The observers clear these flags when
 * that work ends, which arms the buttons again.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.arthenica.mobileffmpeg.FFmpeg
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.video.VideoProcessor

class SwapDeviceClickListener(private val fragment: V6SwapDeviceFragment, private val caseIndex: Int): View.OnClickListener{
    override fun onClick(view: View) {
        when(caseIndex){
            0 -> {
                fragment.apply {
                    mediaController.hide()
                    // isPlaying is set before the coroutine starts, so a second tap made before
                    // the task begins is dropped.
                    if (!isPlaying) {
                        if (canSwapDevice(false, true)) {
                            isPlaying = true
                            updateButton(binding.v4SwapDevice, false, animator = deviceAnimator)
                            // The setup task runs on the IO dispatcher within the fragment's
                            // lifecycleScope, so it is cancelled with that scope.
                            lifecycleScope.launch(Dispatchers.IO) {
                                setUpSwapMergeControlsTask(this@apply)
                            }
                        }
                    }
                }
            }
            1 -> {
                fragment.apply {
                    mediaController.hide()
                    // Ask whichever swap is running to pause
                    if (!isSwapping) {
                        // The face swap is asked to pause whenever it is running, with no guard
                        // against asking twice.
                        if (viewModel.v6FaceExtractor.isRunning()) {
                            viewModel.v6FaceExtractor.pauseRequested.value = true
                        }
                        if (viewModel.v6VideoSwapper.isRunning()) {
                            // The media swap is asked only once: isSwapping blocks further taps
                            // until SwapDeviceObserver clears it on the next run.
                            if (viewModel.v6VideoSwapper.pauseRequested.value != true) {
                                isSwapping = true
                                viewModel.v6VideoSwapper.pauseRequested.value = true
                            }
                        }
                    }
                }
            }
            2 -> {
                fragment.apply {
                    mediaController.hide()
                    // The save button is disabled before any check, so a tap that the checks below
                    // reject still leaves it disabled.
                    updateButton(binding.v4SwapSave, false, animator = saveAnimator)
                    // A save tap does nothing while the media swap is running.
                    if (!viewModel.v6VideoSwapper.isRunning()) {
                        if (!saveRequested) {
                            // A status of 1 means frames are still being merged
                            if ((viewModel.v6VideoSwapper.mergeStatus.value ?: 0) != 1) {
                                // A fully device-swapped video goes straight to the save dialog;
                                // otherwise the frames are merged first, and saveRequested tells
                                // SwapDeviceSaveObserver to open the dialog once the merge
                                // finishes.
                                if (viewModel.v6VideoSwapper.prefs.getBoolean("videoSwapIsDeviceSwapped", false)) {
                                    saveRequested = true
                                    launchSaveDialog()
                                } else {
                                    if(viewModel.v6VideoSwapper.swappedFrameCount() > 0){
                                        saveRequested = true
                                        SwapMediaViewModel.mergeFramesToVideo(viewModel.v6VideoSwapper)
                                    } else {
                                        viewModel.showMessage("Swap faces before merging")
                                    }
                                }
                            }
                        }
                    }
                }
            }
            3 -> {
                fragment.apply {
                    mediaController.hide()
                    // Extraction is refused while the processor is loading data or the extraction
                    // stage is busy.
                    if (!(viewModel.videoSwapSettings.galbeRioConfigAlt.loadingData.value == true || viewModel.videoSwapSettings.galbeRioConfig.loadingData.value == true)) {
                        if (canSwapDevice(true, true)) {
                            val extractButton = binding.processExtractFramesButton
                            // The extract button is disabled with its animator before extraction
                            // of the trimmed clip starts.
                            updateButton(extractButton, false, 0, extractAnimator)
                            viewModel.videoSwapSettings.galbeRioConfigAlt.extractFrames(viewModel.videoSwapSettings.croppedLimitedFile, viewModel.videoSwapSettings.framesDir)
                        }
                    }
                }
            }
            else -> {
                fragment.apply {
                    // The tapped view is assumed to be a FloatingActionButton and is disabled;
                    // FFmpeg is cancelled only while data is loading.
                    updateButton(view as FloatingActionButton, false)
                    if (viewModel.videoSwapSettings.galbeRioConfigAlt.loadingData.value == true) {
                        FFmpeg.cancel()
                    }
                }
            }
        }
    }
}
