/*
 * Routes values from several fragment observers into UI updates on V6SwapMainFragment, with the
 * branch fixed by caseId at construction. Each invoke casts obj to the type its branch expects, so
 * a value of another type throws ClassCastException. Branches read and change shared fragment
 * state: the process and pause buttons, progress and percent bars, status text, and the view
 * model's videoSwapSettings flags. The fallback branch does one-time wiring of animator,
 * observers, listeners and tabs. Every call returns Unit.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import androidx.preference.PreferenceManager
import com.zalnotor.dfstudio.R
import com.google.firebase.auth.FirebaseAuth
import loader.DrawableLoader
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/**
 * Cases 0 to 5 each handle one observed value; any other caseId runs the one-time setup branch.
 */
class SwapMainCallback(private val fragment: V6SwapMainFragment, private val caseId: Int) : Function1<Any?, Any?> {
    override fun invoke(obj: Any?): Any? {
        when (caseId) {
            0 -> {
                val string: String? = obj as String?
                if (!string.isNullOrEmpty() && !string!!.isBlank()) {
                    val processButton = fragment.binding.content.processCropVideoButton
                    fragment.updateActionButton(processButton, true, visibility = View.VISIBLE, tintAnimator = fragment.tintAnimator)
                }
            }
            1 -> {
                val extracting = obj as Boolean
                val processButton = fragment.binding.content.processCropVideoButton
                val pauseButton = fragment.binding.content.cropVideoPauseButton
                // True switches the UI to its busy form: status text, visible progress bar,
                // process button hidden, pause button shown.
                if (extracting) {
                    fragment.setStatusText("Processing video...")
                    fragment.binding.content.progressBar.setVisibility(View.VISIBLE)
                    fragment.updateActionButton(processButton, actionIsProcess = false, visibility = View.GONE, tintAnimator = fragment.tintAnimator)
                    fragment.updateActionButton(pauseButton, actionIsProcess = true, visibility = View.VISIBLE)
                } else {
                    fragment.binding.content.progressBar.setVisibility(View.GONE)
                    // While processing still runs, ending extraction only hides the progress bar
                    // and leaves the buttons in their busy state.
                    if (!fragment.viewModel.videoSwapSettings.isCropped()) {
                        fragment.updateActionButton(processButton, actionIsProcess = true, visibility = View.VISIBLE, tintAnimator = fragment.tintAnimator)
                        fragment.updateActionButton(pauseButton, actionIsProcess = false, visibility = View.GONE)
                    }
                }
            }

            2 -> {
                val processing = obj as Boolean
                val processButton = fragment.binding.content.processCropVideoButton
                val pauseButton = fragment.binding.content.cropVideoPauseButton
                // The pause button is hidden whatever the flag is.
                fragment.updateActionButton(pauseButton, actionIsProcess = false, visibility = View.GONE)
                if (processing) {
                    fragment.viewModel.videoSwapSettings.computeClipLength()
                    Integer.parseInt(fragment.viewModel.videoSwapSettings.getSetting("fps"))
                    fragment.binding.content.percentBar.setProgress(100)
                    fragment.setStatusText(fragment.getString(R.string.processed))
                    fragment.updateActionButton(processButton, actionIsProcess = false, visibility = View.GONE, tintAnimator = fragment.tintAnimator)
                } else {
                    val outputFile: File? = fragment.viewModel.videoSwapSettings.getSourceFile()
                    // The process button is shown in both cases, but the tint animator is passed
                    // only when the output file exists.
                    if (outputFile != null && outputFile.exists()) {
                        fragment.updateActionButton(processButton, actionIsProcess = true, visibility = View.VISIBLE, tintAnimator = fragment.tintAnimator)
                    } else {
                        fragment.updateActionButton(processButton, actionIsProcess = true, visibility = View.VISIBLE)
                    }
                    fragment.binding.content.percentBar.setProgress(0)
                    fragment.setStatusText(String.format("Video not processed"))
                }
            }

            3 -> {
                val progress = obj as Int?
                if (progress != null && progress != 0) {
                    // Any value other than 0 is the frame the crop has reached.
                    fragment.setStatusText(String.format("Processing video: %d frames", progress))
                }
            }
            4 -> {
                val state = obj as Int?
                if (state != null && state == 2) {
                    fragment.viewModel.showProgress("", false)
                    DrawableLoader.getFramesDir(fragment.requireContext()).mkdir()
                    DrawableLoader.getFacesDir(fragment.requireContext()).mkdir()
                    fragment.viewModel.videoSwapSettings.setCropped(true)
                    fragment.viewModel.showMessage(fragment.getString(R.string.processed))
                }
            }
            5 -> {
                fragment.mediaController.hide()
            }
            else -> {
                // The reset is done: the progress its caller showed (clearing or a failed video)
                // goes away.
                fragment.viewModel.showProgress("", false)
                // Clearing initialized first means later calls skip this block, so the setup runs
                // at most once per true value.
                if (fragment.initialized) {
                    fragment.initialized = false
                    // The tint animator is created before observers and listeners are bound,
                    // because the branches above pass fragment.tintAnimator.
                    fragment.setupTintAnimator()
                    fragment.bindVideoObservers()
                    fragment.setupClickListeners()
                    fragment.observeViewModel()
                    // Both flags are written back with their current values, so only the setter
                    // calls repeat, after the observers are bound.
                    fragment.viewModel.videoSwapSettings.setCropped(fragment.viewModel.videoSwapSettings.isCropped())
                    fragment.viewModel.videoSwapSettings.setVideoFramesExtracted(fragment.viewModel.videoSwapSettings.isVideoFramesExtracted)
                    // A "videoSwapIsFacesExtracted" value that was never stored reads as false.
                    fragment.viewModel.v6FaceExtractor.setExtracted(PreferenceManager.getDefaultSharedPreferences(fragment.viewModel.v6FaceExtractor.appContext).getBoolean("videoSwapIsFacesExtracted", false))
                    val timestamp: Long? = FirebaseAuth.getInstance().currentUser?.metadata?.creationTimestamp
                    if (timestamp != null) {
                        // The timestamp is compared in epoch seconds with the start of a fixed day
                        // in the device's zone; earlier values choose setupTabs(false) and later
                        // ones setupTabs(true).
                        if (timestamp / 1000 < LocalDate.parse("2024-08-31").atStartOfDay(ZoneId.systemDefault())
                                .toEpochSecond()
                        ) fragment.setupTabs(false) else fragment.setupTabs(
                            true
                        )
                    } else {
                        // A missing timestamp is handled like an early one.
                        fragment.setupTabs(false)
                    }
                }
            }
        }
        return Unit
    }
}
