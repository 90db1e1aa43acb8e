/*
 * Routes the result of a started activity to one of six handlers, chosen by the constructor's
 * kind, each tied to one fragment type. Kinds 0, 1, 3 and the default branch write an existing app
 * result (merged video, swapped bitmap or a stored online result) into the document URI the user
 * chose. Kinds 2 and 4 import a picked image or video into app storage and update view-model
 * state. Every branch casts owner to its expected fragment and returns silently unless the result
 * is RESULT_OK with a data URI. The export branches read a directory id from preferences and clear
 * it before copying.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.net.toFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import loader.DrawableLoader
import devicebinding.SwapDeviceBinding as FragmentV6TrainDeviceBinding
import app.billing.ThumbnailKt as FilePathResolver
import app.video.VideoProcessor
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import com.zalnotor.dfstudio.galberio1.LimitTable
import com.zalnotor.dfstudio.R
import faceset.FaceSetUtils
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.ceil

/**
 * kind must match the concrete type of owner, because each branch casts owner and a mismatch
 * throws ClassCastException; any value outside 0 to 4 falls into the default branch.
 */
class ActivityResultSaver(
    val kind: Int,
    val owner: Fragment,
) : ActivityResultCallback<ActivityResult> {
    /**
     * Called on the main thread as an ActivityResultCallback, which is what allows the LiveData
     * values below to be set directly through value.
     */
    override fun onActivityResult(result: ActivityResult) {
        when (kind) {
            0 -> { // V6SwapDeviceFragment
                val frag = owner as V6SwapDeviceFragment
                if (result.resultCode != Activity.RESULT_OK) return
                val docUri = result.data?.data ?: return
                val ctx = frag.context
                // A null context means the fragment is detached, so false is posted and observers
                // of resultLiveData stop waiting.
                if (ctx == null) { frag.viewModel.v6VideoSwapper.resultLiveData.value = false; return }
                val completed = java.io.File(java.io.File(ctx.filesDir, "video_deepfake_files"), "completed.mp4")
                // The merged video is expected at filesDir/video_deepfake_files/completed.mp4, and
                // if it is missing, failure is reported instead of opening the target document.
                if (!completed.exists() || !completed.isFile) { frag.viewModel.showMessage("Merge failed"); frag.viewModel.v6VideoSwapper.resultLiveData.value = false; return }
                ctx.contentResolver.openOutputStream(docUri).use { os -> if (os != null) { java.io.FileInputStream(completed).use { i -> try { os.use { val b=ByteArray(4096); var c:Int; while (true){ c=i.read(b); if(c==-1)break; os.write(b,0,c)}; os.flush() } } catch (e: IOException) { e.printStackTrace(); frag.viewModel.showMessage("Error"); frag.viewModel.v6VideoSwapper.resultLiveData.value = false; return } } } }
                frag.viewModel.showMessage("Saved"); frag.viewModel.v6VideoSwapper.resultLiveData.value = true
            }
            1 -> { // V6SwapImageDeviceFragment
                val frag = owner as V6SwapImageDeviceFragment
                if (result.resultCode != Activity.RESULT_OK) return
                val docUri = result.data?.data ?: return
                // resultImage holds the bitmap from the last device swap, and null means no
                // swap has produced one.
                val bitmap = frag.viewModel.swapState.resultImage.value
                // The bitmap is written as JPEG at quality 100, and the message appears only when
                // the resolver returned a stream.
                if (bitmap == null) frag.viewModel.showMessage("No image swapped")
                else frag.requireContext().contentResolver.openOutputStream(docUri).use { os -> if (os != null) { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os); frag.viewModel.showMessage("Image saved") } }
            }
            2 -> { // V6SwapImageMainFragment
                val frag = owner as V6SwapImageMainFragment
                if (result.resultCode != Activity.RESULT_OK) return
                // A RESULT_OK without a data URI takes the else branch, which shows the options
                // layout again and hides the preview.
                val uri = result.data?.data
                if (uri != null) {
                    val m = frag.viewModel.imageOnlineManager
                    // pendingJob is set to true only after the source image has been copied into
                    // app storage.
                    val isLoadedLiveData = m.pendingJob
                    val ctx = m.context
                    m.originalFileName = FilePathResolver.getFileName(ctx, uri)
                    // Takes the text after the last dot, so "face.png" gives "png"; a name without
                    // a dot is returned whole, so "face" gives "face".
                    val ext = m.originalFileName.substringAfterLast(".")
                    // The fixed file name means each new pick overwrites the previous source
                    // image.
                    val file = java.io.File(m.videoFilesDir, "source_image_swap_online.$ext")
                    LimitTable.limits
                    // The bitmap is decoded before copying, and a decode failure sets errorMessage
                    // and leaves the file and pendingJob untouched.
                    val bitmap = FaceSetUtils.loadBitmapFromUri(ctx, uri)
                    if (bitmap == null) { m.errorMessage.value = "File error" } else {
                        m.downloadResult.value = bitmap
                        // toFile only accepts file-scheme URIs and throws IllegalArgumentException
                        // for content URIs, so the catch streams through the content resolver with
                        // an 8192-byte buffer instead.
                        try { uri.toFile().copyTo(file, overwrite = true); isLoadedLiveData.value = true }
                        catch (e: IllegalArgumentException) { val inputStream = ctx.contentResolver.openInputStream(uri); if (inputStream == null) { m.errorMessage.value = "File error" } else { DrawableLoader.copyStream(inputStream, FileOutputStream(file), 8192); isLoadedLiveData.value = true } }
                    }
                } else { frag.viewModel.showMessage("Invalid selection"); frag.binding.mainLayout.visibility = android.view.View.VISIBLE; frag.binding.loadingLayout.visibility = android.view.View.GONE }
            }
            3 -> { // V6SwapImageOnlineFragment
                val frag = owner as V6SwapImageOnlineFragment
                if (result.resultCode != Activity.RESULT_OK) return
                val docUri = result.data?.data ?: return
                val ctx = frag.requireContext()
                // The two preferences identify the stored result to export, and an empty value
                // means unset, which shows "Error".
                val dirId = frag.viewModel.preferences.getString("PREF_SAVE_SWAP_IMAGE_RESULTS_FACE_MODEL_DIR_ID", "").toString()
                val fileName = frag.viewModel.preferences.getString("PREF_SAVE_SWAPPED_IMAGE_FILE_NAME", "").toString()
                if (dirId != "" && fileName != "") {
                    // Both keys are cleared and committed synchronously before the copy, so a
                    // second callback finds them empty and shows "Error".
                    val e = frag.viewModel.preferences.edit()
                    e.putString("PREF_SAVE_SWAP_IMAGE_RESULTS_FACE_MODEL_DIR_ID", "")
                    e.putString("PREF_SAVE_SWAPPED_IMAGE_FILE_NAME", "")
                    e.commit()
                    val precal = java.io.File(ctx.filesDir, "swapImageOnlineResults")
                    // Resolves to filesDir/swapImageOnlineResults/<dirId>/<fileName>.
                    val fileToSave = java.io.File(java.io.File(precal, dirId), fileName)
                    ctx.contentResolver.openOutputStream(docUri).use { os -> if (os != null) { java.io.FileInputStream(fileToSave).use { i -> try { os.use { val b=ByteArray(4096); var c:Int; while (true){ c=i.read(b); if(c==-1)break; os.write(b,0,c)}; os.flush() } } catch (ex: IOException) { ex.printStackTrace(); frag.viewModel.showMessage("Error"); return } } } }
                    frag.viewModel.showMessage("Saved")
                } else frag.viewModel.showMessage("Error")
            }
            4 -> { // V6SwapMainFragment
                val frag = owner as V6SwapMainFragment
                if (result.resultCode != Activity.RESULT_OK) return
                val intentData = result.data?.data ?: return
                val uriPath = intentData.path
                frag.context?.let { activity ->
                    val faceExtractDir = DrawableLoader.getFaceSetDir(activity)
                    val galbeRioTempDir = DrawableLoader.getTempDir(activity)
                    faceExtractDir.deleteRecursively(); faceExtractDir.mkdir(); galbeRioTempDir.mkdir()
                    frag.viewModel.v6FaceExtractor.faceModelData = FaceModelSaveData(HashMap(), HashMap())
                    val settings = frag.viewModel.videoSwapSettings; val isObtainedLiveData = settings.startSecondsLiveData as MutableLiveData<Boolean>
                    val fileName = FilePathResolver.getFileName(activity, intentData)
                    // file_name is stored before the copy is attempted, so it is set even if the
                    // copy later fails.
                    settings.setSetting("file_name", fileName)
                    var uri: Uri? = intentData
                    // With no source file, uri becomes null and the rest of the block is skipped.
                    val sourceFile = settings.getSourceFile()
                    if (sourceFile != null) {
                        // Uses the same file-or-content fallback as kind 2. On success uri points
                        // at the local copy, and a null input stream leaves it null.
                        uri = try {
                            intentData.toFile().copyTo(sourceFile, overwrite = true); isObtainedLiveData.value = true; Uri.fromFile(sourceFile)
                        } catch (e: IllegalArgumentException) {
                            val inputStream = activity.contentResolver.openInputStream(intentData)
                            if (inputStream == null) null else { DrawableLoader.copyStream(inputStream, FileOutputStream(sourceFile), 8192); isObtainedLiveData.value = true; Uri.fromFile(sourceFile) }
                        }
                    } else uri = null
                    if (uri != null) {
                        val cropBinding = frag.binding.content as FragmentV6TrainDeviceBinding
                        if (!frag.loadVideo(uri, cropBinding.v5CroppedVideo)) { cropBinding.cropCardView.visibility = View.GONE; frag.viewModel.showMessage(frag.getString(R.string.selected_video_file_is_invalid)) }
                        else {
                            // uri can only be Uri.fromFile(sourceFile) at this point, so toFile
                            // does not throw here.
                            val f = uri.toFile()
                            if (f.exists()) {
                                val settings2 = frag.viewModel.videoSwapSettings
                                // Estimates frames per second from the frame count and duration
                                fun MediaMetadataRetriever.getEvaluatedFPS(): Int? {
                                    // Duration metadata is in milliseconds and is converted to
                                    // seconds; missing metadata yields null and no fps.
                                    val duration = try { extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt()?.div(1000.0) } catch (e: NullPointerException) { null } ?: return null
                                    // A zero duration would divide by zero, and devices below Q
                                    // get no fps estimate.
                                    if (duration == 0.0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
                                    val frameCount = try { extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)?.toInt() } catch (e: NullPointerException) { null }
                                    if (frameCount == null) return null
                                    val fps = frameCount.toDouble() / duration.times(1.0)
                                    // The result is clamped to the range 1 to 60. For example, 300
                                    // frames over 10.5 s gives 28.57, which rounds up to 29; 900
                                    // frames over 10 s gives 90, capped at 60; a rate below 1
                                    // becomes 20.
                                    return if (fps <= .0) 20 else if (fps < 1.0) 20 else if (fps > 60.0) 60 else ceil(fps).toInt()
                                }
                                fun getVideoFramesPerSecond(uri1: Uri): Int? { val mmr = MediaMetadataRetriever(); try { mmr.setDataSource(settings2.context, uri1); return mmr.getEvaluatedFPS() } finally { mmr.release() } }
                                // The fps setting is only written when an estimate exists, so
                                // otherwise its previous value stays.
                                val fps = getVideoFramesPerSecond(uri); if (fps != null) settings2.setSetting("fps", fps.toString())
                                val mmr2 = MediaMetadataRetriever()
                                // If a second retriever cannot open the copy, the copy is deleted
                                // and return@let leaves the whole block.
                                try { mmr2.setDataSource(frag.requireContext(), uri) } catch (e: Exception) { mmr2.release(); f.delete(); frag.viewModel.showMessage(frag.getString(R.string.selected_video_file_is_invalid)); return@let }
                                val durationRaw = try { mmr2.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) } finally { mmr2.release() }
                                // For example, "12500" becomes 12.5 seconds, which is stored below
                                // as duration "12".
                                val videoDuration = durationRaw?.toInt()?.div(1000.0)
                                if (videoDuration != null && videoDuration > 0.0) {
                                    settings2.setSetting("duration", videoDuration.toInt().toString()); settings2.setSetting("start_seconds", 0.toString())
                                    // Before trimming, the crop button is updated. trimVideo then
                                    // receives the smaller of the whole-second duration and 5, so
                                    // 12.5 s gives 5 and 3.9 s gives 3.
                                    val rb = cropBinding.processCropVideoButton; frag.updateActionButton(rb, false, 0, frag.tintAnimator)
                                    settings2.galbeRioConfig.trimVideo(f, java.io.File(frag.requireContext().filesDir, "video_deepfake_files"), minOf(videoDuration.toInt(), 5))
                                    cropBinding.cropCardView.visibility = View.VISIBLE; frag.showSourceVideoName(); val clearBinding = cropBinding.swapVideoClear; frag.updateActionButton(clearBinding, true)
                                } else { f.delete(); frag.viewModel.showMessage(frag.getString(R.string.selected_video_file_is_invalid)) }
                            }
                        }
                    }
                }
            }
            else -> { // V6SwapOnlineFragment
                val frag = owner as V6SwapOnlineFragment
                if (result.resultCode != Activity.RESULT_OK) return
                val outUri = result.data?.data ?: return
                val ctx = frag.context
                // A detached fragment has no context and only shows "Error".
                if (ctx == null) frag.viewModel.showMessage("Error")
                else {
                    val dirId = frag.viewModel.preferences.getString("PREF_SAVE_VIDEO_SWAP_DIR_ID", "").toString()
                    if (dirId == "") frag.viewModel.showMessage("Error")
                    else {
                        // The directory id is cleared and committed before copying, so a repeated
                        // callback cannot export the same entry again.
                        val e = frag.viewModel.preferences.edit()
                        e.putString("PREF_SAVE_VIDEO_SWAP_DIR_ID", "")
                        e.commit()
                        val precal = java.io.File(frag.requireContext().filesDir, "videoSwapOnlineResults")
                        // The folders are created if missing, but the file to save must already
                        // exist inside them.
                        if (!precal.exists()) precal.mkdir()
                        val dst = java.io.File(precal, dirId)
                        if (!dst.exists()) dst.mkdir()
                        // The non-null assertion throws if outputFile has no value.
                        val file = frag.viewModel.videoSwapSettings.getSourceFile()!!
                        // The full name, extension included, is kept before the suffix, so
                        // "clip.mp4" becomes "clip.mp4_swapped.mp4".
                        val fileToSave = java.io.File(dst, file.name + "_swapped.mp4")
                        // Uses the same chunked copy as kind 0: a null stream skips it and an
                        // IOException is printed and shows "Error".
                        ctx.contentResolver.openOutputStream(outUri).use { os -> if (os != null) { java.io.FileInputStream(fileToSave).use { i -> try { os.use { val b=ByteArray(4096); var c:Int; while (true){ c=i.read(b); if(c==-1)break; os.write(b,0,c)}; os.flush() } } catch (ex: IOException) { ex.printStackTrace(); frag.viewModel.showMessage("Error"); return } } } }
                        frag.viewModel.showMessage("Saved")
                    }
                }
            }
        }
    }
}
