/*
 * Handles clicks on V6SwapMainFragment's video controls, with kind choosing the action. Kind 0
 * resets the pause button and, while the crop is loading, also cancels ffmpeg. Kind 1 opens the
 * system picker for one video. Kind 2 offers to clear the video only when no processing,
 * extraction, face work or merge is active. Any other kind checks the source file, stores its
 * duration and starts a trim of at most 5 seconds.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.AlertDialog
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import com.arthenica.mobileffmpeg.Config
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import java.io.File

class ButtonClickListener(
    val fragment: V6SwapMainFragment,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                if (fragment.viewModel.videoSwapSettings.galbeRioConfig.loadingData.value == true) {
                    val binding = fragment.binding
                    val pauseButton = binding.cropVideoControls.cropVideoPauseButton
                    // The button is reset before the cancel call, and the idle branch resets it
                    // the same way, so both paths leave it in the same state.
                    fragment.updateActionButton(pauseButton, false, 0)
                    // Stop the running ffmpeg session
                    Config.nativeFFmpegCancel(0L)
                } else {
                    val binding = fragment.binding
                    val pauseButton = binding.cropVideoControls.cropVideoPauseButton
                    fragment.updateActionButton(pauseButton, false, 0)
                }
            }
            1 -> {
                // OPEN_DOCUMENT with the OPENABLE category limits results to openable documents,
                // and ALLOW_MULTIPLE set to false asks for a single video.
                val intent = Intent().setType("video/*").setAction("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.ALLOW_MULTIPLE", false)
                fragment.pickMediaLauncher.launch(intent)
            }
            2 -> {
                // The checks run in this order and the first busy state found decides the message,
                // so clearing is never offered while work is running.
                if (fragment.viewModel.videoSwapSettings.galbeRioConfig.loadingData.value == true) {
                    fragment.viewModel.showMessage("Processing video. Please wait.")
                } else if (fragment.viewModel.videoSwapSettings.galbeRioConfigAlt.loadingData.value == true) {
                    fragment.viewModel.showMessage("Extracting video. Please wait.")
                } else if (fragment.viewModel.v6FaceExtractor.isRunning()) {
                    fragment.viewModel.showMessage("Extracting faces...")
                } else if (fragment.viewModel.v6VideoSwapper.isRunning()) {
                    fragment.viewModel.showMessage("Swapping faces...")
                } else if (fragment.viewModel.v6VideoSwapper.mergeStatus.value == 1) {
                    fragment.viewModel.showMessage("Merging video...")
                } else {
                    val builder = AlertDialog.Builder(fragment.requireContext())
                    builder.setMessage(fragment.getString(R.string.videoSourceRemoveConfirm))
                    builder.setTitle("Clear Video")
                    builder.setPositiveButton(R.string.ok, ConfirmActionDialogListener(5, fragment, view))
                    builder.setNegativeButton(R.string.close, DismissClickListener(4))
                    val dialog = builder.create()
                    dialog.show()
                    dialog.window?.setBackgroundDrawableResource(R.drawable.vidsc)
                }
            }
            else -> {
                val file = fragment.viewModel.videoSwapSettings.getSourceFile()
                val string = fragment.viewModel.videoSwapSettings.getSetting("file_name")
                // Both the file on disk and the stored file_name must be present; if either is
                // missing, the not-selected message is shown.
                if (file == null || !file.exists() || string.isBlank() || string.length == 0) {
                    fragment.viewModel.showMessage(fragment.getString(R.string.sourceVideoNotSelected))
                } else if (!(fragment.viewModel.videoSwapSettings.galbeRioConfig.loadingData.value == true || fragment.viewModel.videoSwapSettings.isCropped())) {
                    val mediaMetadataRetriever = MediaMetadataRetriever()
                    try {
                        mediaMetadataRetriever.setDataSource(fragment.requireContext(), Uri.fromFile(file))
                    } catch (exception: Exception) {
                        // A source the retriever cannot open is deleted before the failure
                        // message, so later clicks reach the not-selected branch.
                        mediaMetadataRetriever.release()
                        file.delete()
                        fragment.viewModel.showMessage(fragment.getString(R.string.videoLoadFailed))
                        return
                    }
                    val string2 = mediaMetadataRetriever.extractMetadata(9)
                    mediaMetadataRetriever.release()
                    // The value is parsed as an integer and divided by 1000.0, so "12500" gives
                    // 12.5; missing metadata gives null.
                    val d = if (string2 != null) string2.toInt() / 1000.0 else null
                    if (d == null || d <= 0.0) {
                        fragment.viewModel.showProgress(fragment.getString(R.string.videoLoadFailed), true)
                        fragment.viewModel.resetVideoSwap()
                    } else {
                        // Truncation stores "12" for 12.5, and start_seconds is reset to 0 before
                        // each new trim.
                        val durationSeconds = d.toInt().toString()
                        fragment.viewModel.videoSwapSettings.setSetting("duration", durationSeconds)
                        fragment.viewModel.videoSwapSettings.setSetting("start_seconds", "0")

                        val binding = fragment.binding
                        val processButton = binding.cropVideoControls.processCropVideoButton
                        fragment.updateActionButton(processButton, false, 0, fragment.tintAnimator)

                        val galbeRioConfig = fragment.viewModel.videoSwapSettings.galbeRioConfig
                        val context = fragment.requireContext()
                        val fileOutputDir = File(context.filesDir, "video_deepfake_files")
                        // The trim length is capped at 5, so 12.5 gives 5 and 3.9 gives 3; output
                        // goes to video_deepfake_files under filesDir.
                        galbeRioConfig.trimVideo(file, fileOutputDir, Math.min(d.toInt(), 5))
                    }
                }
            }
        }
    }
}
