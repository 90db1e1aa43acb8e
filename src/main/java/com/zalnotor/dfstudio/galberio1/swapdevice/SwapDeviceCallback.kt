/*
 * Turns observer updates from the device face-swap screen into UI changes and actions on a
 * V6SwapDeviceFragment, with caseId fixing which branch of invoke reads the untyped payload. The
 * branches cover starting a swap, the checkpoint, ad and connectivity gate that runs before a
 * swap, per-frame swap and face-extraction progress with remaining-time estimates,
 * frame-extraction and merge states, preview sizing, and model or checkpoint download dialogs. The
 * class keeps no state of its own. Every branch reads and writes the fragment and its viewModel,
 * such as isPlaying, swapFrameCounter, saveRequested and errorEvent, and redraws buttons through
 * the fragment's applyButtonState and canSwapDevice helpers. Every branch returns Unit.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.utils.AppState
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.video.VideoProcessor
import loader.DrawableLoader
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd

// caseId selects which of the fragment's observers this callback serves.
class SwapDeviceCallback(val fragment: V6SwapDeviceFragment, val caseId: Int) : Function1<Any?, Any?> {
    /**
     * Each branch casts data to the type it expects. Branches using "as" throw ClassCastException
     * or NullPointerException on a wrong or null payload. Branches using "as?" treat such a
     * payload as null.
     */
    override fun invoke(data: Any?): Any? {
        return when (caseId) {
            0 -> {
                // Only a state of 2 starts the work below. Any other value, or a non-Int payload,
                // does nothing.
                val targetState = data as? Int
                if (targetState == 2) {
                    // mkdir creates only the last path level, so swapFolder must exist before its
                    // mask and mask_eyes subfolders. If a folder already exists, mkdir returns
                    // false and the existing folder is reused.
                    val swapFolder = DrawableLoader.swapWorkDir(fragment.requireContext())
                    swapFolder.mkdir()
                    val maskFolder = File(swapFolder, "mask")
                    maskFolder.mkdir()
                    val maskEyesFolder = File(swapFolder, "mask_eyes")
                    maskEyesFolder.mkdir()
                    // setVideoFramesExtracted runs before the canSwapDevice check, so it stays true
                    // even when the check below fails.
                    fragment.viewModel.videoSwapSettings.setVideoFramesExtracted(true)
                    // The fragment is marked playing, its progress reset and its swap observers
                    // attached only when canSwapDevice passes.
                    if (fragment.canSwapDevice(extractionSkipped = false, checkBottomSheetState = true)) {
                        fragment.isPlaying = true
                        fragment.applyButtonState(fragment.binding.v4SwapDevice, false, View.VISIBLE, fragment.deviceAnimator)
                        fragment.resetSwapProgress()
                        fragment.startSwapObservers()
                        // Launched in the fragment's lifecycleScope on Dispatchers.IO, so the job
                        // runs off the main thread and is cancelled with the fragment's lifecycle.
                        // It starts after startSwapObservers has been called.
                        fragment.lifecycleScope.launch(Dispatchers.IO) {
                            fragment.extractVideoControlsJob()
                        }
                    }
                }
                Unit
            }
            1 -> {
                // Shows or hides the loading overlay. A null payload throws.
                val shouldShow = data as Boolean
                if (shouldShow) {
                    fragment.binding.loadingView.visibility = View.VISIBLE
                } else {
                    fragment.binding.loadingView.visibility = View.GONE
                }
                Unit
            }
            2 -> {
                val isRestore = data as Boolean
                // If the face counts differ, the swap save data is replaced by the extraction's
                // saveData object itself. If they match and extraction has stopped, needMoreFaces
                // is raised and the message is shown. The needMoreFaces check keeps the message
                // from repeating while the flag stays true.
                if (fragment.viewModel.v6VideoSwapper.swapSaveData.extractedFacesFrameList.size != fragment.viewModel.v6FaceExtractor.saveData.extractedFacesFrameList.size) {
                    fragment.viewModel.v6VideoSwapper.swapSaveData = fragment.viewModel.v6FaceExtractor.saveData
                } else {
                    if (!fragment.viewModel.v6FaceExtractor.isRunning() && fragment.viewModel.v6VideoSwapper.needMoreFaces.value != true) {
                        fragment.viewModel.v6VideoSwapper.needMoreFaces.value = true
                        fragment.viewModel.showMessage("Extract more faces to continue swapping")
                    }
                }
                Unit
            }
            3 -> {
                val isRestore = data as Boolean
                // Runs the gate before a device swap. It resets the per-run frame counter that the
                // 300-frame pause in the per-frame branch counts against.
                fragment.swapFrameCounter = 0
                val selectedModel = fragment.viewModel.selectedFaceModel.value as? FaceModel
                val isLimitErrorEvent = fragment.errorEvent
                // Every early return in this branch first sets errorEvent to true.
                if (selectedModel == null) {
                    fragment.viewModel.showMessage(fragment.getString(R.string.select_model))
                    isLimitErrorEvent.value = true
                    return Unit
                }

                // An untrained model needs a usable checkpoint. The local training count is read
                // from a preference keyed by modelId, and defaults to 0.
                val isTrained = selectedModel.isPretrain
                if (!isTrained) {
                    val trainingValue = fragment.viewModel.preferences.getInt("deviceTrainingIterations_${selectedModel.faceModelId}", 0)
                    // With local training recorded, the swap always goes on. A checkpoint of 1 to
                    // 999 iterations only shows a warning, and no checkpoint at all shows "Using
                    // local checkpoint".
                    if (trainingValue > 0) {
                        if (selectedModel.iterations > 0) {
                            if (selectedModel.iterations < 1000) {
                                fragment.viewModel.showMessage(fragment.getString(R.string.gpu_credit_notice) + fragment.getString(R.string.deviceSwapCheckpointLimitErrorMsg))
                            }
                        } else {
                            fragment.viewModel.showMessage("Using local checkpoint")
                        }
                    } else {
                        // With no local training, the swap stops when the checkpoint has 0 or
                        // fewer iterations, or fewer than 1000. For example, 999 stops with the
                        // limit message, while 1000 passes to the swap check.
                        if (selectedModel.iterations <= 0) {
                            fragment.viewModel.showMessage(fragment.getString(R.string.deviceSwapModelNotFoundErrorMsg))
                            isLimitErrorEvent.value = true
                            return Unit
                        }
                        if (selectedModel.iterations < 1000) {
                            fragment.viewModel.showMessage(fragment.getString(R.string.deviceSwapCheckpointLimitErrorMsg))
                            isLimitErrorEvent.value = true
                            return Unit
                        }
                    }
                }

                // When canSwapDevice fails, the only effect is errorEvent set to true in the else
                // branch.
                if (fragment.canSwapDevice(extractionSkipped = false, checkBottomSheetState = true)) {
                    // The value from b() is logged as an analytics parameter. An empty string is
                    // used when it is null.
                    val currentUser = FirebaseAuth.getInstance().uid.orEmpty()
                    // The model is read again here. If it is null, the swap is refused through
                    // handleAdsCallback with false.
                    val modelToSwap = fragment.viewModel.selectedFaceModel.value as? FaceModel
                    val swapCallback = fragment.deviceSwapCallback

                    if (modelToSwap == null) {
                        fragment.viewModel.showMessage(fragment.getString(R.string.select_model))
                        fragment.handleAdsCallback(swapCallback, false)
                    } else {
                        // When adFree is true, no ad is shown. Pro users also get an analytics
                        // event, and any exception from logging it is swallowed so the swap still
                        // proceeds with true.
                        val isEnabled = fragment.viewModel.v6VideoSwapper.adFree.value == true
                        if (isEnabled) {
                            if (fragment.viewModel.isPurchased) {
                                try {
                                    val bundle = Bundle()
                                    bundle.putString("adFreeSwaps", currentUser)
                                    fragment.viewModel.analytics.logEvent("deviceSwapVideo", bundle)
                                } catch (e: Exception) {}
                            }
                            fragment.handleAdsCallback(swapCallback, true)
                        } else {
                            val context = fragment.requireContext()
                            // If getSystemService throws, connManager stays null and the device
                            // counts as offline.
                            var connManager: ConnectivityManager? = null
                            try {
                                connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            } catch (e: Exception) {}

                            var isConnected = false
                            if (connManager != null) {
                                // If there is no active network, the capabilities come back null
                                // and the device counts as offline. Only cellular, Wi-Fi or
                                // Ethernet transports count as connected.
                                val isNetwork = connManager.getNetworkCapabilities(connManager.activeNetwork)
                                if (isNetwork != null) {
                                    isConnected = isNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                                  isNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                                  isNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                }
                            }

                            if (isConnected) {
                                val rewardedAd = (AppState.statusLiveData.value) as? RewardedAd
                                val interAd = (AppState.progressLiveData.value) as? InterstitialAd

                                // The interstitial is shown only if one is loaded. onAdShown sits
                                // outside the try, so it runs even when show or logging throws.
                                if (interAd != null) {
                                    try {
                                        interAd.show(fragment.requireActivity())
                                        val bundle = Bundle()
                                        bundle.putString("interAdForSwaps", currentUser)
                                        fragment.viewModel.analytics.logEvent("deviceSwapVideo", bundle)
                                    } catch (e: Exception) {}
                                    fragment.viewModel.v6VideoSwapper.onAdShown()
                                }
                                // When online, the swap always proceeds with true, whether or not
                                // an ad was shown.
                                fragment.handleAdsCallback(swapCallback, true)
                            } else {
                                // When offline and not ad-free, the swap is refused with a message
                                // and false.
                                fragment.viewModel.showMessage(fragment.getString(R.string.noWifiAdsForSwapsErrorMsg))
                                fragment.handleAdsCallback(swapCallback, false)
                            }
                        }
                    }
                } else {
                    isLimitErrorEvent.value = true
                }
                Unit
            }
            4 -> {
                // data is the zero-based index of the frame just swapped. swapFrameCounter counts
                // frames since the gate branch last reset it.
                val frameIndex = data as Int
                fragment.swapFrameCounter++
                val currentFrames = DrawableLoader.swapOutputDir(fragment.requireContext()).listFiles()!!
                // The total comes from the extraction frames folder, or 0 if it cannot be listed.
                // The shown "done" count is the number of files in the swap output folder, not
                // frameIndex.
                val totalFrames = fragment.viewModel.v6FaceExtractor.framesDir.listFiles()?.size ?: 0
                fragment.viewModel.v6VideoSwapper.updateFrameTimes()
                // Seconds per frame is the sum of swapTimeMs and loadTimeMs after updateFrameTimes
                // refreshes them. For example, 400 ms + 100 ms gives 0.5 s.
                val frameDuration = (fragment.viewModel.v6VideoSwapper.swapTimeMs.toFloat() + fragment.viewModel.v6VideoSwapper.loadTimeMs.toFloat()) / 1000
                // The remaining time is the frames left times the seconds per frame. For example,
                // with 1000 total frames and frameIndex 99: (1000 - 100) × 0.5 = 450 s.
                val estimatedDurationInSeconds = ((totalFrames - (frameIndex + 1)) * frameDuration).toDouble()
                // Splits the seconds into h/m/s by flooring. For example, 450 s gives hours 0,
                // minutes 7 and seconds 30, shown as 00:07:30.
                val hours = floor(estimatedDurationInSeconds / 60 / 60)
                val minutes = floor((estimatedDurationInSeconds - hours * 60.0 * 60) / 60)
                val seconds = estimatedDurationInSeconds - (minutes * 60.0 + hours * 60.0 * 60)
                // Uses the same index as the time estimate. For example, (99 + 1) / 1000 × 100 =
                // 10 percent.
                val progressValue = (((frameIndex + 1) * 1.0f) / totalFrames * 100).toInt()

                // The views are looked up through fragment.view. When the view is null, the
                // progress and text updates are skipped.
                val progressBarValue = fragment.view?.findViewById<ProgressBar>(R.id.processing_progressbar)
                progressBarValue?.let { it.progress = progressValue }

                // Hours are padded as a string, so values over 99 print in full. Minutes and
                // seconds use %02d, and the fractional seconds are dropped by toInt.
                val textResult = String.format(
                    "Swapping %d/%d - %.1fs / frame - %s:%02d:%02d",
                    currentFrames.size, totalFrames, frameDuration, hours.toInt().toString().padStart(2, '0'),
                    minutes.toInt(), seconds.toInt()
                )
                val targetResult = fragment.view?.findViewById<TextView>(R.id.processing_status_tv)
                targetResult?.text = textResult

                // Pauses the swap automatically after 300 frames unless isPro is set
                if (fragment.swapFrameCounter > 300 && fragment.binding.v4SwapPause.isEnabled && !fragment.viewModel.isPurchased) {
                    // The pause is done by a simulated click, so it takes the same path as a user
                    // pause. It happens only while the pause button is enabled.
                    fragment.binding.v4SwapPause.callOnClick()
                }
                Unit
            }
            5 -> {
                // The preview height is capped at 180dp converted to pixels, and a smaller bitmap
                // keeps its own height. For example, at density 2.0 the cap is 360 px: a 500 px
                // bitmap gets 360, and a 200 px bitmap gets 200.
                val bitmapValue = data as? Bitmap
                val imageView = fragment.binding.v3SwapVideoSwappedFace
                bitmapValue?.let { bitmap ->
                    val params = imageView.layoutParams
                    val bitmapHeight = bitmap.height
                    val targetHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, fragment.resources.displayMetrics).toInt()
                    val desiredHeight = minOf(bitmapHeight, targetHeight)

                    // The layoutParams are reassigned only when the height changes, so an
                    // unchanged frame does not request a new layout.
                    if (params.height != desiredHeight) {
                        params.height = desiredHeight
                        imageView.layoutParams = params
                    }
                }
                // A null payload clears the image and leaves the last height in place.
                imageView.setImageBitmap(bitmapValue)
                Unit
            }
            6 -> {
                val isInTransition = data as Boolean
                // The pause button is enabled only outside a transition. isSwapping is cleared
                // once the transition ends.
                fragment.applyButtonState(fragment.binding.v4SwapPause, !isInTransition)
                if (!isInTransition) {
                    fragment.isSwapping = false
                }
                Unit
            }
            7 -> {
                val model = data as? FaceModel
                // The model hints are always hidden first. A button is then shown only if a model
                // is set, a video exists, extraction is not running and the device swap is idle.
                fragment.binding.modelHint.visibility = View.GONE
                fragment.binding.modelHintIcon.visibility = View.GONE
                // The cast of processor to VideoProcessor throws if the processor is of another
                // type.
                if (model != null && fragment.viewModel.videoSwapSettings.isCropped() && fragment.viewModel.videoSwapSettings.galbeRioConfigAlt.isExtracting.value != true && !fragment.viewModel.v6VideoSwapper.isRunning()) {
                    // Before the frames are extracted, the extract button shows, enabled by
                    // canSwapDevice(true, false). After that, the swap button shows instead,
                    // enabled by canSwapDevice(false, false).
                    if (!fragment.viewModel.videoSwapSettings.isVideoFramesExtracted) {
                        fragment.applyButtonState(fragment.binding.processExtractFramesButton, fragment.canSwapDevice(true, false), View.VISIBLE, fragment.extractAnimator)
                    } else {
                        fragment.applyButtonState(fragment.binding.v4SwapDevice, fragment.canSwapDevice(false, false), View.VISIBLE, fragment.deviceAnimator)
                    }
                }
                Unit
            }
            8 -> {
                val isEnabled = data as Boolean
                // The first call passes saveAnimator with a disabled state. The second call,
                // without an animator, leaves the save button enabled, so the order of the two
                // matters.
                fragment.applyButtonState(fragment.binding.v4SwapSave, false, View.VISIBLE, fragment.saveAnimator)
                fragment.applyButtonState(fragment.binding.v4SwapSave, true)
                // saveRequested is reset whatever the payload. Analytics is logged only when the
                // payload is true, and logging exceptions are swallowed.
                fragment.saveRequested = false
                if (isEnabled) {
                    try {
                        val bundle = Bundle()
                        val isAdded = FirebaseAuth.getInstance().uid.orEmpty()
                        bundle.putString("savedResult", isAdded)
                        fragment.viewModel.analytics.logEvent("deviceSwapVideo", bundle)
                    } catch (e: Exception) {}
                }
                Unit
            }
            9 -> {
                val isLoaded = data as Boolean
                // The extract pause button is hidden first in both outcomes.
                fragment.applyButtonState(fragment.binding.extractVideoPauseButton, false, View.GONE)
                if (isLoaded) {
                    // With a loaded video, the extract button shows until the frames are
                    // extracted, then hides.
                    if (!fragment.viewModel.videoSwapSettings.isVideoFramesExtracted) {
                        fragment.applyButtonState(fragment.binding.processExtractFramesButton, fragment.canSwapDevice(true, false), View.VISIBLE, fragment.extractAnimator)
                    } else {
                        fragment.applyButtonState(fragment.binding.processExtractFramesButton, false, View.GONE, fragment.extractAnimator)
                    }
                } else {
                    // With no video, progress goes to 0 and the extract button stays visible but
                    // disabled.
                    fragment.setSwapProgress(0)
                    fragment.setSwapText(String.format("Frames not extracted"))
                    fragment.applyButtonState(fragment.binding.processExtractFramesButton, false, View.VISIBLE, fragment.extractAnimator)
                }
                Unit
            }
            10 -> {
                val isProcessing = data as Boolean
                // While extraction runs, the progress indicator shows and pause replaces the
                // extract button.
                if (isProcessing) {
                    fragment.binding.extractFramesProgress.visibility = View.VISIBLE
                    fragment.applyButtonState(fragment.binding.processExtractFramesButton, false, View.GONE, fragment.extractAnimator)
                    fragment.applyButtonState(fragment.binding.extractVideoPauseButton, true, View.VISIBLE)
                } else {
                    fragment.binding.extractFramesProgress.visibility = View.GONE
                    // When extraction stops, the buttons are restored only if the frames are still
                    // incomplete. If they are complete, the buttons are left as they are.
                    if (!fragment.viewModel.videoSwapSettings.isVideoFramesExtracted) {
                        fragment.applyButtonState(fragment.binding.processExtractFramesButton, fragment.canSwapDevice(true, false), View.VISIBLE, fragment.extractAnimator)
                        fragment.applyButtonState(fragment.binding.extractVideoPauseButton, false, View.GONE)
                    }
                }
                Unit
            }
            11 -> {
                val framesExtracted = data as Boolean
                // There are three outcomes: frames complete, a video with partial frames, or no
                // video.
                if (framesExtracted) {
                    val xyz = fragment.viewModel.videoSwapSettings.framesDir.listFiles()?.size
                    // When complete, both numbers are frameCount, so the text reads n/n at 100
                    // percent.
                    fragment.setSwapText(String.format("Extracted frames: %d/%d", xyz, xyz))
                    fragment.setSwapProgress(100)
                    fragment.applyButtonState(fragment.binding.processExtractFramesButton, false, View.GONE, fragment.extractAnimator)
                    fragment.applyButtonState(fragment.binding.extractVideoPauseButton, false, View.GONE)
                } else if (fragment.viewModel.videoSwapSettings.isCropped()) {
                    // The total is estimated as duration × fps from the info strings. Non-integer
                    // text becomes 0, and the result is floored at 1 so the division below has a
                    // non-zero divisor. For example, "10" and "30" give 300, while an fps of
                    // "29.97" fails toIntOrNull and the total becomes 1.
                    val totalFrames = maxOf((fragment.viewModel.videoSwapSettings.getSetting("duration")?.toIntOrNull() ?: 0) * (fragment.viewModel.videoSwapSettings.getSetting("fps")?.toIntOrNull() ?: 0), 1)
                    val processedFrames = fragment.viewModel.videoSwapSettings.framesDir.listFiles()?.size ?: 0
                    // For example, 150 frames out of an estimated 300 gives 50 percent.
                    val progressPercent = (1f * processedFrames / totalFrames * 100).toInt()
                    fragment.setSwapProgress(progressPercent)
                    fragment.setSwapText(String.format("Extracting frames: %d/%d", processedFrames, totalFrames))
                    fragment.applyButtonState(fragment.binding.processExtractFramesButton, fragment.canSwapDevice(true, false), View.VISIBLE, fragment.extractAnimator)
                    fragment.applyButtonState(fragment.binding.extractVideoPauseButton, false, View.GONE)
                } else {
                    fragment.setSwapProgress(0)
                    fragment.setSwapText("Frames not extracted")
                    fragment.applyButtonState(fragment.binding.processExtractFramesButton, false, View.VISIBLE)
                    fragment.applyButtonState(fragment.binding.extractVideoPauseButton, false, View.GONE)
                }
                Unit
            }
            12 -> {
                val frameIndex = data as? Int
                // An index of 0 is skipped. The estimate is duration × fps, so 10 s at 30 fps
                // gives 300 frames, and frame 75 shows 25 percent.
                if (frameIndex == null || frameIndex != 0) {
                    val durationSeconds = (fragment.viewModel.videoSwapSettings.getSetting("duration").toIntOrNull() ?: 0)
                    val fps = fragment.viewModel.videoSwapSettings.getSetting("fps")?.toIntOrNull() ?: 0
                    val estimatedFrames = durationSeconds * fps
                    fragment.setSwapProgress(((frameIndex!! * 1f) / estimatedFrames * 100).toInt())
                    val targetFrames = String.format("Extracting frames: %d/%d", frameIndex, estimatedFrames)
                    fragment.setSwapText(targetFrames)
                }
                Unit
            }
            13 -> {
                val isStarting = data as Boolean
                // The status is cleared in both cases. The swap button is hidden while a swap is
                // starting and redrawn through canSwapDevice otherwise.
                fragment.viewModel.showProgress("", false)
                if (isStarting) {
                    fragment.applyButtonState(fragment.binding.v4SwapDevice, false, View.GONE, fragment.deviceAnimator)
                } else {
                    fragment.applyButtonState(fragment.binding.v4SwapDevice, fragment.canSwapDevice(false, false), View.VISIBLE, fragment.deviceAnimator)
                }
                Unit
            }
            14 -> {
                val frameIndex = data as? Int
                // An index of 0 is skipped. The merge total is the number of files in the swap
                // results folder, so frame 50 of 200 files shows 25 percent.
                if (frameIndex == null || frameIndex != 0) {
                    val swapResultsFolder = DrawableLoader.swapResultsDir(fragment.requireContext())
                    val swapResultsFiles = swapResultsFolder.listFiles()!!
                    val xyz = frameIndex!! * 1f
                    fragment.setMergeProgress((xyz / swapResultsFiles.size * 100).toInt())
                    val mergePath = String.format("Merging frames: %d/%d", frameIndex, swapResultsFiles.size)
                    fragment.setMergeText(mergePath)
                }
                Unit
            }
            15 -> {
                val frameIndex = data as? Int
                if (frameIndex == null || frameIndex != 0) {
                    // "Merging audio..." shows only when the videoSwapIsMergedVideo preference is
                    // false or missing. An index of 0 is skipped.
                    val swapIsMergedVideo = fragment.viewModel.v6VideoSwapper.preferences.getBoolean("videoSwapIsMergedVideo", false)
                    if (!swapIsMergedVideo) {
                        val mergePath = String.format("Merging audio...")
                        fragment.setMergeText(mergePath)
                    }
                }
                Unit
            }
            16 -> {
                val isCompleted = data as Boolean
                // Marks the swap finished and redraws the swap button with the applyButtonState
                // default visibility.
                fragment.isPlaying = false
                fragment.applyButtonState(fragment.binding.v4SwapDevice, fragment.canSwapDevice(false, false), animator = fragment.deviceAnimator)
                Unit
            }
            17 -> {
                val downloadDetails = data as DownloadDetails
                // The size is converted from bytes to MB for the message. For example, 52,428,800
                // bytes shows as 50.0.
                val fileSize = (downloadDetails.storageMetaData.sizeBytes * 1.0).toDouble()
                val builder = AlertDialog.Builder(fragment.requireActivity())
                builder.setMessage(String.format(fragment.getString(R.string.model_download), "Model", (fileSize / 1024 / 1024).toFloat()))
                builder.setTitle("Model Download")

                // OK hands the details to ModelDownloadDialogClickListener with 0. The checkpoint
                // dialog in the next branch passes 1 instead.
                builder.setPositiveButton(R.string.Okay, ModelDownloadDialogClickListener(fragment, downloadDetails, 0))
                builder.setNegativeButton(R.string.dismiss, DismissClickListener(4))
                val dialog = builder.create()
                // errorEvent is set before the dialog is shown, here and in the next branch.
                fragment.errorEvent.value = true
                dialog.show()
                dialog.window?.setBackgroundDrawableResource(R.color.grey_900)
                Unit
            }
            18 -> {
                val downloadDetails = data as DownloadDetails
                val selectedModel = fragment.viewModel.selectedFaceModel.value as? FaceModel
                val isLimitErrorEvent = fragment.errorEvent
                if (selectedModel == null) {
                    fragment.viewModel.showMessage(fragment.getString(R.string.select_model))
                    isLimitErrorEvent.value = true
                } else if (selectedModel.iterations == 0) {
                    fragment.viewModel.showMessage("Invalid checkpoint state")
                    isLimitErrorEvent.value = true
                } else if (selectedModel.iterations < 1000) {
                    val builder = AlertDialog.Builder(fragment.requireActivity())
                    builder.setMessage(fragment.getString(R.string.gpu_credit_notice) + fragment.getString(R.string.deviceSwapCheckpointLimitErrorMsg))
                    builder.setTitle("Checkpoint")
                    // The low-checkpoint dialog has only an OK button, handled by
                    // DialogClickListener with 1. There is no dismiss button.
                    builder.setPositiveButton(R.string.Okay, DialogClickListener(fragment, 1))
                    val dialog = builder.create()
                    isLimitErrorEvent.value = true
                    dialog.show()
                    dialog.window?.setBackgroundDrawableResource(R.color.grey_900)
                } else {
                    val fileSize = (downloadDetails.storageMetaData.sizeBytes * 1.0).toDouble()
                    val builder = AlertDialog.Builder(fragment.requireActivity())
                    builder.setMessage(String.format(fragment.getString(R.string.model_download), "Checkpoint", (fileSize / 1024 / 1024).toFloat()))
                    builder.setTitle("Checkpoint Download")
                    builder.setPositiveButton(R.string.Okay, ModelDownloadDialogClickListener(fragment, downloadDetails, 1))
                    builder.setNegativeButton(R.string.dismiss, DismissClickListener(4))
                    val dialog = builder.create()
                    isLimitErrorEvent.value = true
                    dialog.show()
                    dialog.window?.setBackgroundDrawableResource(R.color.grey_900)
                }
                Unit
            }
            19 -> {
                val frameIndex = data as? Int
                // The storage refresh is skipped while face extraction runs. The next four
                // branches refresh it on every update and ignore the payload.
                if (!fragment.viewModel.v6FaceExtractor.isRunning()) {
                    fragment.updateStorageInfo()
                }
                Unit
            }
            20 -> {
                val shouldShow = data as? Boolean
                fragment.updateStorageInfo()
                Unit
            }
            21 -> {
                val countsInfo = data as? Int
                fragment.updateStorageInfo()
                Unit
            }
            22 -> {
                val countsWarn = data as? Int
                fragment.updateStorageInfo()
                Unit
            }
            23 -> {
                val countsWarn2 = data as? Int
                fragment.updateStorageInfo()
                Unit
            }
            24 -> {
                val isPressed = data as Boolean
                // The frame total comes from the extraction frames folder, or 0 if it cannot be
                // listed.
                val totalFactor = fragment.viewModel.v6FaceExtractor.framesDir.listFiles()?.size ?: 0
                val photoFrames = fragment.viewModel.v6FaceExtractor.saveData.extractedFacesFrameCounter

                // "Faces not extracted" shows only when the payload is false and no faces are
                // saved. Every other case shows the counts.
                if (!isPressed && photoFrames == 0) {
                    val mergePath = String.format("Faces not extracted")
                    fragment.setExtractText(mergePath)
                    fragment.setExtractProgress(0)
                } else {
                    val mergePath = String.format("Faces extracted: %d - %d/%d", fragment.viewModel.v6FaceExtractor.facesCount(), photoFrames, totalFactor)
                    fragment.setExtractText(mergePath)
                    // For example, 49 saved faces over 100 frames gives (49 + 1) / 100 × 100 = 50
                    // percent.
                    fragment.setExtractProgress(((photoFrames + 1f) / totalFactor * 100).toInt())
                }

                // The swap button is redrawn only when the payload is false. It shows only once
                // the frames are extracted.
                if(!isPressed) {
                    if (fragment.viewModel.videoSwapSettings.isVideoFramesExtracted) {
                        fragment.applyButtonState(fragment.binding.v4SwapDevice, fragment.canSwapDevice(false, false), View.VISIBLE, fragment.deviceAnimator)
                    } else {
                        fragment.applyButtonState(fragment.binding.v4SwapDevice, false, View.GONE, fragment.deviceAnimator)
                    }
                }
                Unit
            }
            else -> {
                // Every caseId without a branch of its own lands here and is treated as a
                // zero-based face-extraction frame index. The time split matches the per-frame
                // swap branch but uses frameTimeMs.
                val frameIndex = data as Int
                val totalFactor = fragment.viewModel.v6FaceExtractor.framesDir.listFiles()?.size
                val lambdaFactor = (fragment.viewModel.v6FaceExtractor.frameTimeMs.toFloat() / 1000)
                val mergePath = fragment.viewModel.v6FaceExtractor.facesCount()
                // When the frames folder cannot be listed, the text shows 00:00:00 and the
                // progress shows 0.
                if (totalFactor == null) {
                    val degreesXY = "0".padStart(2, '0')
                    val minutes = 0.0
                    val seconds = 0.0
                    val mergePaths = String.format("Extracting faces: %d - %d/%d - %.1fs / frame - %s:%02d:%02d", mergePath, frameIndex + 1, totalFactor, lambdaFactor, degreesXY, minutes.toInt(), seconds.toInt())
                    fragment.setExtractText(mergePaths)
                    fragment.setExtractProgress(0)
                } else {
                    // For example, with 200 frames, index 49 and 250 ms per frame: (200 - 50) ×
                    // 0.25 = 37.5 s, shown as 00:00:37.
                    val zxy = ((totalFactor - (frameIndex + 1)) * 1 * lambdaFactor).toDouble() / 1
                    val hours = floor(zxy / 60 / 60)
                    val degreesXY = hours.toInt().toString()
                    val minutes = floor((zxy - hours * 60.0 * 60) / 60)
                    val seconds = zxy - (minutes * 60.0 + hours * 60.0 * 60)
                    val mergePaths = String.format("Extracting faces: %d - %d/%d - %.1fs / frame - %s:%02d:%02d", mergePath, frameIndex + 1, totalFactor, lambdaFactor, degreesXY.padStart(2, '0'), minutes.toInt(), seconds.toInt())
                    fragment.setExtractText(mergePaths)
                    // For example, (49 + 1) / 200 × 100 = 25 percent.
                    fragment.setExtractProgress((((frameIndex + 1f) / totalFactor) * 100).toInt())
                }
                Unit
            }

        }
    }
}
