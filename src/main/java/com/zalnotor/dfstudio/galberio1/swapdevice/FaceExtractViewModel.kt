/*
 * Detects faces in extracted frames with an ML Kit detector and saves two crops per face: a plain
 * one and one masked to the face contour. It records each face's metadata per frame in
 * faceModelData, which saveFaceModel writes to a text file and makes current. LiveData fields
 * expose busy, status, frame and extraction state, and the extraction flag is also kept in shared
 * preferences.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.Application
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceLandmark
import faceset.FaceSetUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await
import loader.DrawableLoader
import java.io.File
import kotlin.math.min
import kotlin.math.round

class FaceExtractViewModel(
    val application: Application,
    scope: LifecycleCoroutineScope,
    val extractDispatcher: CoroutineDispatcher,
    val extractedFramesDir: File,
    val extractedFacesDir: File,
) {

    val scope: CoroutineScope = scope

    /**
     * Maps a frame index to a map of face index to extracted face; extractFaceFromFile adds to it
     * and saveFaceModel replaces it.
     */
    var faceModelData : FaceModelSaveData = FaceModelSaveData(HashMap(), HashMap())
    val preferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(application)
    private val _busy = MutableLiveData<Boolean>()
    val busy: LiveData<Boolean> = _busy

    /**
     * True only when busy was set to true; an unset value counts as not busy.
     */
    val isBusy: Boolean
        get() = _busy.value == true

    val status = MutableLiveData<String>()
    private val extractFlag = MutableLiveData(false)
    val pendingFaces = ArrayList<Long>()
    var averageFrameTimeMs = 0.0

    val frameCount = MutableLiveData<Int>()
    private val frameCountWritten = MutableLiveData<Int>()
    private val faceIndex = ArrayList<ArrayList<Array<Rect>>>()
    private val facesCountWritten = MutableLiveData<Int>()
    private val _facesExtracted = MutableLiveData<Boolean>()
    val facesExtracted: LiveData<Boolean> = _facesExtracted

    /*
     * busy: an extraction runs (extractFaces, v6/V6FaceExtractor); extractFlag: a stop is asked (it
     * stops after its frame); frameCount: index of the frame last done; averageFrameTimeMs: mean
     * time of a frame (pendingFaces holds the times); faceModelData: the faces found per frame. The
     * names extractFaces and the swap pages use for them:
     */
    val context get() = application
    val appContext get() = application
    val pendingState get() = _busy
    val busyState get() = extractFlag
    val pauseRequested get() = extractFlag
    val frameTimeMs get() = averageFrameTimeMs
    val progress get() = frameCount
    var saveData: FaceModelSaveData
        get() = faceModelData
        set(value) { faceModelData = value }
    val framesDir get() = extractedFramesDir
    val extractedFaces get() = facesExtracted

    fun isRunning(): Boolean = isBusy

    fun facesCount(): Int = countJpgFiles()

    fun setExtracted(value: Boolean) = setFacesExtracted(value)

    /**
     * The file is written before the field is replaced, so if writing throws, the in-memory model
     * keeps its previous contents.
     */
    fun saveFaceModel(faceModelData: FaceModelSaveData) {
        val videoDeepfakeContentDir = File(application.filesDir, "video_deepfake_files")

        val faceModelDataFile = File(videoDeepfakeContentDir, "faceSetData.txt")

        FaceSetUtils.writeFaceModelFile(faceModelData, faceModelDataFile)

        this.faceModelData = faceModelData
        faceModelDataFile.path

        faceModelDataFile.exists()
        faceModelDataFile.isFile
    }
    /**
     * A null frame returns at once and leaves no entry for that frame index, not even the
     * placeholder.
     */
    internal suspend fun extractFaceFromFile(faceDetector: FaceDetector, bitmapFrameWithFace: Int, bitmapFrame: File?, faceDir: File) {

        if (bitmapFrame == null) {
            return
        }

        // Frames larger than 1920px are downscaled and written back over the source file
        val bitmap = BitmapFactory.decodeFile(bitmapFrame.absolutePath).run {
            // Scales so the longer side becomes 1920 while keeping the aspect ratio. For example,
            // 3840x2160 gives a factor of 0.5 and a 1920x1080 bitmap, and sides of exactly 1920
            // are kept. The crops below come from the scaled bitmap.
            if ((this.height > 1920f) or (this.width > 1920f)) {
                val scaleFactor =
                    1920f / this.height.coerceAtLeast(this.width).toFloat()
                val newHeight =
                    min(
                        1920f,
                        round(this.height.times(scaleFactor))
                    ).toInt()
                val newWidth =
                    min(
                        1920f,
                        round(this.width.times(scaleFactor))
                    ).toInt()
                Bitmap.createScaledBitmap(
                    this,
                    newWidth,
                    newHeight,
                    true
                ).also {
                    FaceSetUtils.saveBitmapAsJpeg(it, bitmapFrame)
                }
            } else this
        }

        val image = InputImage.fromBitmap(bitmap, 0)

        val detectTask: Task<List<Face>> = faceDetector.process(image)

        // Suspends until detection ends; a failed task rethrows here, so nothing is recorded for
        // the frame, placeholder included.
        val result =
            detectTask.await()


        var faceItemIndex = -1

        result.forEach { face ->

            faceItemIndex += 1
            // The file name uses the frame index plus one, while the map entries below are keyed
            // by the index itself.
            val faceName = FaceSetUtils.formatFaceFileName(bitmapFrameWithFace + 1, faceItemIndex)

            val boundingBox = face.boundingBox
            // The size is 1.5 times the detection box width and is used for both dimensions; a
            // 200px-wide box gives 300.
            val faceSize = round(1.5f * boundingBox.width().toFloat())
            val contour = face.getContour(FaceContour.FACE)
           // The second crop is cut from the contour-masked bitmap and saved under a mask
           // subfolder with the same file name.
           val face_bitmaps = arrayOf(
               FaceSetUtils.cropFaceBitmap(bitmap, face),
               FaceSetUtils.cropFaceBitmap(FaceSetUtils.createMaskBitmap(bitmap, contour), face)
           ).toList()

            val maskDir = File(faceDir, "mask")
            val faceFile = File(faceDir, faceName)
            faceFile.absolutePath
            FaceSetUtils.saveBitmapAsJpeg(face_bitmaps[0], faceFile)
            FaceSetUtils.saveBitmapAsJpeg(face_bitmaps[1], File(maskDir, faceName))

            val nosePoint = face.getLandmark(FaceLandmark.NOSE_BASE)

            // Falls back to the box centre when no nose-base landmark was found.
            val faceFrameX = nosePoint?.position?.x ?: boundingBox.exactCenterX()
            val faceFrameY = nosePoint?.position?.y ?: boundingBox.exactCenterY()
            val iaeExtractedFace = com.zalnotor.dfstudio.galberio1.IaeExtractedFace(bitmapFrame.name, "", 0,
                faceName, faceSize, faceSize, 0f, face.headEulerAngleZ ,faceFrameX, faceFrameY, HashMap(),HashMap(),HashMap()
            )
            if (faceModelData.extractedFacesFrameList.containsKey(bitmapFrameWithFace)) {
                faceModelData.extractedFacesFrameList[bitmapFrameWithFace]!![faceItemIndex] = iaeExtractedFace

            } else {
                faceModelData.extractedFacesFrameList[bitmapFrameWithFace] = hashMapOf(Pair(faceItemIndex, iaeExtractedFace))
            }

            val threadName = Thread.currentThread().name
            bitmapFrame.path
            result.size
            File(extractedFacesDir, faceName).path
        }

        // Frames without a detected face get an empty placeholder entry
        if (!faceModelData.extractedFacesFrameList.containsKey(bitmapFrameWithFace)) {
            // The check runs after the loop, so the placeholder at face index 0 appears only when
            // no face was found and no earlier call added this frame.
            faceModelData.extractedFacesFrameList[bitmapFrameWithFace] = hashMapOf(Pair(0,com.zalnotor.dfstudio.galberio1.IaeExtractedFace("", "", 0,
                "", 0.0f, 0.0f, 0f, 0f,0f, 0f, HashMap(),HashMap(),HashMap())))

        }
    }

    /**
     * Only names ending in lowercase .jpg are counted; a missing or unreadable directory lists as
     * null and yields 0.
     */
    fun countJpgFiles(): Int {
        var count = 0
        val files = DrawableLoader.getImageDir(application).listFiles()
        if (files != null && files.isNotEmpty()) {
            for (file in files) {
                if (file.name.endsWith(".jpg")) count++
            }
        }
        return count
    }
    /**
     * Persists the flag under videoSwapIsFacesExtracted with an asynchronous apply(), then passes
     * the same value to _facesExtracted.
     */
    fun setFacesExtracted(value: Boolean) {
        preferences.edit().putBoolean("videoSwapIsFacesExtracted", value).apply()
        _facesExtracted.postValue(value)
    }

}
