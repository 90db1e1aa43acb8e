/*
 * The names under which the video-swap pages and their helpers (V6SwapMainFragment,
 * V6SwapDeviceFragment, V6SwapOnlineFragment, SwapMainCallback, SwapDevice*, SwapOnline*,
 * ButtonClickListener, ActivityResultSaver) reach the parts of the V6 view model: the swapper
 * (SwapMediaViewModel), the face extractor (FaceExtractViewModel), the video settings with their two
 * ffmpeg processors (VideoSwapSettings: galbeRioConfig crops the video, galbeRioConfigAlt extracts
 * its frames), the model downloader and the saved face data. Each one is the member it names.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import faceset.FaceSetUtils
import app.galberio.VideoSwapSettings
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import java.io.File

// V6DeepfakeStudio (the activity's view model)
val V6DeepfakeStudio.videoSwapper get() = v6VideoSwapper
fun V6DeepfakeStudio.deviceSwap() = v6VideoSwapper
fun V6DeepfakeStudio.swapMedia() = v6VideoSwapper
fun V6DeepfakeStudio.getV6VideoSwapper() = v6VideoSwapper
val V6DeepfakeStudio.faceExtractor get() = v6FaceExtractor
fun V6DeepfakeStudio.faceExtraction() = v6FaceExtractor
fun V6DeepfakeStudio.galbeRio() = v6FaceExtractor
fun V6DeepfakeStudio.getV6FaceExtractor() = v6FaceExtractor
val V6DeepfakeStudio.videoExtractor get() = videoSwapSettings
val V6DeepfakeStudio.video get() = videoSwapSettings
val V6DeepfakeStudio.frameExtraction get() = videoSwapSettings
val V6DeepfakeStudio.modelDownloader get() = modelStore
val V6DeepfakeStudio.prefs get() = preferences
val V6DeepfakeStudio.selectedModel get() = selectedFaceModel
val V6DeepfakeStudio.isPro get() = isPurchased
val V6DeepfakeStudio.adsCallback get() = v6VideoSwapper.adsCallback
fun V6DeepfakeStudio.setStatus(msg: String, isVisible: Boolean) = showProgress(msg, isVisible)

/** A fresh start of the video swap (no saved face set): resets it, which posts resetDone. */
fun V6DeepfakeStudio.initV6() = resetVideoSwap()

// The three sources of the clear button's state (V6SwapMainFragment): the crop running, the merge
// status and the online upload.
fun V6DeepfakeStudio.v6() = this
val V6DeepfakeStudio.selectedVideo get() = videoSwapSettings.galbeRioConfig.loadingData
val V6DeepfakeStudio.croppedVideo get() = v6VideoSwapper.resultCodeLive
val V6DeepfakeStudio.uploadProgress get() = faceModelDownloader.progress

// V6SwapMainFragment
fun V6SwapMainFragment.getViewModel() = viewModel

// V6ModelDownloader
suspend fun V6ModelDownloader.downloadCheckpointDetails(faceModel: FaceModel, userId: String) =
    getCheckpointDownloadDetails(faceModel, userId)

// VideoSwapSettings: the picked video and its crop
val VideoSwapSettings.videoProcessor get() = galbeRioConfig
val VideoSwapSettings.statusData get() = fileNameLiveData
val VideoSwapSettings.sourceVideoUri get() = croppedLiveData
fun VideoSwapSettings.readString(key: String) = getSetting(key)
fun VideoSwapSettings.getString(key: String) = getSetting(key)
fun VideoSwapSettings.getInfo(key: String) = getSetting(key)
fun VideoSwapSettings.isVideoPrepared() = isCropped()
fun VideoSwapSettings.setVideoPrepared(value: Boolean) = setCropped(value)
fun VideoSwapSettings.isProcessing() = isCropped()
fun VideoSwapSettings.setProcessing(value: Boolean) = setCropped(value)
fun VideoSwapSettings.isVideoProcessed() = isCropped()
fun VideoSwapSettings.isVideoSelected() = getSourceFile()?.exists() == true
val VideoSwapSettings.file get() = getSourceFile()
/** Length of the clip to swap, derived from the stored settings (the end of a crop). */
fun VideoSwapSettings.finish() = computeClipLength()
/** The full-length crop's output file. */
val VideoSwapSettings.outputFile @JvmName("fullCropFile") get() = croppedFile
/** The file the crop works on: the picked video's copy. */
fun VideoSwapSettings.getOutputFile() = getSourceFile()

/** Set to true once a picked video has been copied into the video folder. */
@Suppress("UNCHECKED_CAST")
val VideoSwapSettings.videoInfo get() = startSecondsLiveData as MutableLiveData<Boolean>

// VideoSwapSettings: the video's frames
val VideoSwapSettings.videoWriter get() = galbeRioConfigAlt
val VideoSwapSettings.frameExtractor get() = galbeRioConfigAlt
val VideoSwapSettings.processor get() = galbeRioConfigAlt
val VideoSwapSettings.extractedFrames get() = galbeRioConfigAlt.progress
val VideoSwapSettings.outputDir get() = framesDir
fun VideoSwapSettings.isOutputPrepared() = isVideoFramesExtracted
fun VideoSwapSettings.setOutputPrepared(value: Boolean) = setVideoFramesExtracted(value)
fun VideoSwapSettings.isExtracting() = isVideoFramesExtracted
fun VideoSwapSettings.setExtracting(value: Boolean) = setVideoFramesExtracted(value)
fun VideoSwapSettings.setSwapStarted(value: Boolean) = setVideoFramesExtracted(value)
fun VideoSwapSettings.framesExtracted() = isVideoFramesExtracted
fun VideoSwapSettings.areFramesExtracted() = isVideoFramesExtracted
/** A video is ready to swap once it is processed (cropped). */
fun VideoSwapSettings.hasVideo() = isCropped()
fun VideoSwapSettings.getVideoFile() = getSourceFile()
fun VideoSwapSettings.inputFile() = getSourceFile()
/** Frames extracted so far. */
fun VideoSwapSettings.getFrameCount(): Int? = framesDir.listFiles()?.size
fun VideoSwapSettings.frameCount(): Int? = getFrameCount()
fun VideoSwapSettings.lastSegment(): Int? = getFrameCount()
fun VideoSwapSettings.duration(): Int? = getSetting("duration").toIntOrNull()
/** The video is busy while it is processed (cropped). */
fun VideoSwapSettings.isBusy() = galbeRioConfig.loadingData.value == true

// FaceModel
fun FaceModel.isPretrain() = isPretrain
fun FaceModel.getIterations() = iterations
fun FaceModel.getModelFileName() = modelFileName
fun FaceModel.setModelFileName(name: String) {
    modelFileName = name
}
/** A pretrained (public) model needs no checkpoint of its own. */
fun FaceModel.isTrained() = isPretrain
fun FaceModel.checkpointIterations() = iterations

// FaceModelSaveData: the extracted faces, each frame's faces, and the frame counter
fun FaceModelSaveData.getExtractedFaces() = extractedFaces
fun FaceModelSaveData.getExtractedFacesFrameList() = extractedFacesFrameList
fun FaceModelSaveData.getSamplesByFrame() = extractedFacesFrameList
fun FaceModelSaveData.faces() = extractedFacesFrameList
fun FaceModelSaveData.faceCount() = extractedFacesFrameCounter

// Classes under the names the video-swap screen uses
typealias TrainViewModel2 = V6DeepfakeStudio
typealias VideoMediaController = AlwaysVisibleMediaController
typealias TabConfigStrategy = TabAndTokenHandler
typealias SourceVideoCallback = UiUpdateAction
typealias SwapOnlineManager = com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager
typealias UploadProgressHandler = UploadProgressCallback
typealias FileDownloadDetails = DownloadDetails
typealias ItemAdapter = JobListAdapter

// FaceSetUtils under the names the face extraction calls
fun FaceSetUtils.Companion.cropFace(frameBitmap: Bitmap, face: Face) = cropFaceBitmap(frameBitmap, face)
fun FaceSetUtils.Companion.maskWithContour(frame: Bitmap, contour: FaceContour?) = createMaskBitmap(frame, contour)
fun FaceSetUtils.Companion.createFaceRecognizer() = createFaceDetector()

// The fragment's context as SwapMainCallback asks for it
fun V6SwapMainFragment.R() = requireContext()

// The online video swap's manager as the job list calls it
val V6DeepfakeStudio.swapOnlineManager get() = faceModelDownloader

// The confirm listeners of the online page's dialogs: delete a job (3), create a job paid with
// credits (2)
typealias UpscaleClickListener = ConfirmActionDialogListener
typealias ModelConfirmClickListener = ConfirmActionDialogListener
