/*
 * Holds the state of a media face swap as LiveData fields that screens observe, plus helpers that
 * count frame files, track timing averages and start merging swapped frames into a video. Several
 * fields are second names for the same LiveData object, so posting through either name reaches the
 * same observers. Values are set with postValue, which can be called from background threads and
 * delivers on the main thread.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.Application
import android.content.SharedPreferences
import android.graphics.Bitmap
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import callback.MergeCallback
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import kotlinx.coroutines.CoroutineDispatcher
import com.zalnotor.dfstudio.galberio1.v6.setInterAdWatched
import kotlinx.coroutines.launch
import app.overlay.IntentLauncher
import loader.DrawableLoader
import java.io.File

class SwapMediaViewModel(
    val application: Application,
    val scope: LifecycleCoroutineScope,
    val swapDispatcher: CoroutineDispatcher,
) {
    val swapRunningLive = MutableLiveData(false)
    /**
     * This is the same object as swapRunningLive, not a copy.
     */
    val swapRunningState = swapRunningLive
    val interAdRunningState: MutableLiveData<Boolean> = MutableLiveData(false)
    // Status and error text of a device swap.
    val statusLive = MutableLiveData<String?>()
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
    val totalCount = MutableLiveData<Int?>()

    /**
     * These are the running means of the two timing sample lists, recomputed on each
     * recordFrameTimes call.
     */
    var firstAverage = 0.0
    var secondAverage = 0.0
    // The frame last composited by the swap, for the preview.
    val messageLive = MutableLiveData<Bitmap?>()
    val firstTimeSamples = arrayListOf<Long>()
    val secondTimeSamples = arrayListOf<Long>()
    val progressLive = MutableLiveData<Int?>()
    val showChoiceLive = MutableLiveData<Boolean?>()

    // True once the whole video is swapped on the device (videoSwapIsDeviceSwapped).
    val busyLive = MutableLiveData<Boolean?>()
    // True once every frame is composited (videoSwapIsMergedFrames): the frames can be merged.
    val stageLive = MutableLiveData<Boolean?>()
    val mutableIsDeviceSwapped = busyLive
    val mutableIsMergedFrames = stageLive
    // True once the merged video is complete (videoSwapIsMergedVideo).
    val mutableIsMergedVideo = MutableLiveData<Boolean>()
    val countLive = MutableLiveData<Int?>()
    val errorLive = MutableLiveData<Int?>()

    val doneLive = MutableLiveData<String?>()

    val pathLive = MutableLiveData<String?>()

    val interAdLive = MutableLiveData<Boolean>()
    val interAdExposed = interAdLive
    // Set to true to pause a running swap; the swap stops after its current frame.
    val cancelLive = MutableLiveData<Boolean?>()
    val cancelExposed = cancelLive
    var saveData = FaceModelSaveData(hashMapOf(), hashMapOf())
    // True while the swap waits for the faces of its next frame.
    val loadingLive = MutableLiveData<Boolean?>()
    val noticeLive = MutableLiveData<String?>()

    // Merge status: 1 merging, 2 finished, 3 cancelled, -1 failed.
    val resultCodeLive = MutableLiveData<Int?>()
    val resultCodeExposed = resultCodeLive
    // Result of saving the merged video to the document the user picked.
    val resultLiveData = MutableLiveData<Boolean>()
    // Ad callbacks for the device page: (callback id, granted).
    val adsCallback = MutableLiveData<Pair<String, Boolean>>()
    // Set by the device page's swap button; starts the model and checkpoint downloads.
    val swapRequest = MutableLiveData<Boolean>()
    // Raised while a swap waits for faces that no running extraction will bring.
    val needMoreFaces = MutableLiveData<Boolean>()


    /**
     * Only files ending in .jpg are counted. When the folder is missing or unreadable, listFiles
     * returns null, and the count is 0.
     */
    fun countSwapFrames() =
        DrawableLoader.swapFramesDir(application).listFiles()?.filter { it.name.endsWith(".jpg") }?.size ?: 0

    fun countSourceFrames() =
        DrawableLoader.sourceFramesDir(application).listFiles()?.filter { it.name.endsWith(".jpg") }?.size ?: 0


    /**
     * A null value, which is what holds before any result is posted, counts as not watched.
     */
    fun isInterAdWatched(): Boolean {
        return interAdExposed.value ?: false
    }

    /**
     * True while a device swap runs (swapRunningState).
     */
    fun isSwapping(): Boolean = swapRunningState.value == true

    fun showInterAd() {
        // Returns early while a swap is running, so this call never starts the ad job mid-swap.
        if (swapRunningState.value == true) return
        interAdLive.value = true
        scope.launch {
            setInterAdWatched()
        }
    }

    fun setResultCode(
        resultCode: Int
    ) {
        listOf(0, 1, 2, 3, -1).contains(resultCode)
        resultCodeLive.postValue(resultCode)
    }

    companion object {
        // Joins the swapped JPEG frames into a video without audio.
        fun mergeFramesToVideo(
            swapper: SwapMediaViewModel
        ) {
            val app = swapper.application
            // The output file is merged_no_audio.mp4 in the output directory, and the -y flag lets
            // the merge overwrite an earlier file of that name.
            val outFile = File(DrawableLoader.outputDir(app), "merged_no_audio.mp4")
            // The frame rate comes from the videoSwapFaceModelSwapFps preference, defaulting to 5.
            // Input frames must carry five zero-padded digits, such as 00001.jpg, to match the
            // %05d pattern.
            val args = arrayOf(
                "-y",
                "-r",
                swapper.preferences.getInt("videoSwapFaceModelSwapFps", 5).toString(),
                "-i",
                "${DrawableLoader.swapFramesDir(app).absolutePath}/%05d.jpg",
                "-qmin",
                "1",
                "-qscale:v",
                "1",
                "-pix_fmt",
                "yuv420p",
                "-preset",
                "slow",
                outFile.absolutePath
            )
            // Result code 1 is posted before the merge call is made, together with the output file
            // it will write.
            swapper.setResultCode(1)

            IntentLauncher(2).queryAndWait(args, MergeCallback(swapper, outFile, false))
        }
    }

    /**
     * Each call appends both samples and recomputes each average over every sample so far. For
     * example, first samples of 100 and 200 give a firstAverage of 150. The frame number is only
     * posted as progress.
     */
    fun recordFrameTimes(frame: Int, time1: Long, time2: Long) {
        try {
            firstTimeSamples.add(time1)
            firstAverage = firstTimeSamples.average()
        } catch (ex: Exception) {
        }
        try {
            secondTimeSamples.add(time2)
            secondAverage = secondTimeSamples.average()
        } catch (ex: Exception) {
        }
        progressLive.postValue(frame)
    }
}
