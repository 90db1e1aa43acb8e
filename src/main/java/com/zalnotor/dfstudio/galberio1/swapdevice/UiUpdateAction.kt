/*
 * Runs one of three UI reactions chosen by kind, casting the untyped constructor arguments to the
 * types each branch needs. Kind 0 starts a face-model download coroutine for V6DeepfakeStudio from
 * a snapshot. Kind 1 turns a percentage into progress-bar state and a status line built from the
 * online swap view model. Any other kind shows or hides V6SwapMainFragment's source-video widgets
 * after a Boolean signal.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.viewModelScope
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StreamDownloadTask
import com.zalnotor.dfstudio.galberio1.v6.downloadFaceModelZip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

class UiUpdateAction(
    val owner: Any,
    val target: Any,
    val label: Any,
    val extra: Any,
    val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val snapshot = p1 as StreamDownloadTask.TaskSnapshot
                val studio = owner as V6DeepfakeStudio
                val faceSetZipFile = target as File
                val fileRef = label as StorageReference
                val faceModelId = extra as String
                // The work runs in a coroutine launched from the scope obtained for studio, so
                // downloadFaceModelZip does not run inside this callback.
                studio.viewModelScope.launch(Dispatchers.IO) {
                    studio.downloadFaceModelZip(faceSetZipFile, snapshot, fileRef, faceModelId)
                }
            }
            1 -> {
                val d = p1 as Double
                val activity = extra as V6MainUiActivity
                val view = owner as ConstraintLayout
                // The container is shown only when the value is strictly between 0 and 100. Both
                // 0.0 and 100.0 hide it (4 is INVISIBLE), while 42.7 shows it and sets the
                // progress to 42.
                if (d <= 0.0 || d >= 100.0) {
                    view.setVisibility(View.INVISIBLE)
                } else {
                    view.setVisibility(View.VISIBLE)
                }
                (target as ProgressBar).setProgress(d.toInt())
                val status = activity.viewModel.faceModelDownloader.jobStatus.value
                val downloaded = activity.viewModel.faceModelDownloader.swapResult.value
                val downloadedMb = downloaded?.toFloat() ?: 0f
                val total = activity.viewModel.faceModelDownloader.queueInfo.value
                val totalMb = total?.toFloat() ?: 0f
                (label as TextView).text = String.format("%s (%.1f/%.1f mb)", status, downloadedMb, totalMb)
            }
            else -> {
                val b = p1 as Boolean
                val fragment = owner as V6SwapMainFragment
                val croppedVideo = target as VideoView
                val videoNameContainer = label as CardView
                val selectVideoContainer = extra as CardView
                val file: File? = fragment.viewModel.videoSwapSettings.getSourceFile()
                if (b) {
                    // A true signal with no usable file resets the swap and returns early, which
                    // also skips mediaController.hide.
                    if (file == null || !file.exists()) {
                        fragment.viewModel.showProgress("", true)
                        fragment.viewModel.resetVideoSwap()
                        return Unit
                    }
                    fragment.loadVideo(Uri.fromFile(file), croppedVideo)
                    videoNameContainer.setVisibility(View.VISIBLE)
                    fragment.showSourceVideoName()
                    selectVideoContainer.setVisibility(View.GONE)
                } else if (file != null) {
                    // On a false signal the widgets follow the result of loadVideo; 8 is GONE and
                    // 0 is VISIBLE.
                    if (fragment.loadVideo(Uri.fromFile(file), croppedVideo)) {
                        videoNameContainer.setVisibility(View.VISIBLE)
                        fragment.showSourceVideoName()
                        selectVideoContainer.setVisibility(View.GONE)
                    } else {
                        videoNameContainer.setVisibility(View.GONE)
                        selectVideoContainer.setVisibility(View.VISIBLE)
                    }
                } else {
                    videoNameContainer.setVisibility(View.GONE)
                    selectVideoContainer.setVisibility(View.VISIBLE)
                }
                fragment.mediaController.hide()
            }
        }
        return Unit
    }
}
