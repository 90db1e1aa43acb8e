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
import androidx.preference.PreferenceManager
import com.zalnotor.dfstudio.galberio1.v6.setInterAdWatched
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.MutableLiveData
import callback.MergeCallback
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import app.overlay.IntentLauncher
import loader.DrawableLoader as common
import java.io.File

class SwapMediaViewModel(
    val application: Application,
    private val scope: LifecycleCoroutineScope,
    val swapDispatcher: CoroutineDispatcher,
) {
    val swapRunningLive = MutableLiveData(false)
    /**
     * This is the same object as swapRunningLive, not a copy.
     */
    val swapRunningState = swapRunningLive
    val interAdRunningState: MutableLiveData<Boolean> = MutableLiveData(false)
    val statusLive = MutableLiveData<String?>()
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)
    val totalCount = MutableLiveData<Int?>()

    /**
     * These are the running means of the two timing sample lists, recomputed on each
     * recordFrameTimes call.
     */
    private var firstAverage = 0.0
    private var secondAverage = 0.0
    val messageLive = MutableLiveData<Bitmap?>()
    val firstTimeSamples = arrayListOf<Long>()
    val secondTimeSamples = arrayListOf<Long>()
    val progressLive = MutableLiveData<Int?>()
    val showChoiceLive = MutableLiveData<Boolean?>()

    val busyLive = MutableLiveData<Boolean>()
    val stageLive = MutableLiveData<Boolean>()
    val countLive = MutableLiveData<Int?>()
    val errorLive = MutableLiveData<Int?>()

    val doneLive = MutableLiveData<String?>()

    val pathLive = MutableLiveData<String?>()

    val interAdLive = MutableLiveData<Boolean>()
    val interAdExposed = interAdLive
    val cancelLive = MutableLiveData<Boolean?>()
    val cancelExposed = cancelLive
    var saveData = FaceModelSaveData(hashMapOf(), hashMapOf())
    val loadingLive = MutableLiveData<Boolean>()
    val noticeLive = MutableLiveData<String?>()

    val resultCodeLive = MutableLiveData<Int?>()
    val resultCodeExposed = resultCodeLive

    /*
     * What the fields hold in a device swap (v6/SwapFaces, the merge, the device page):
     * swapRunningLive: a swap runs; statusLive: its status or error text; messageLive: the frame
     * last composited; progressLive: index of the frame last swapped; loadingLive: the swap waits
     * for the faces of its next frame; cancelLive: pause asked (the swap stops after its frame);
     * busyLive: the whole video is swapped (videoSwapIsDeviceSwapped); stageLive: every frame is
     * composited and can be merged (videoSwapIsMergedFrames); resultCodeLive: merge status (1
     * merging, 2 finished, 3 cancelled, -1 failed); countLive: frame being merged; interAdLive: an
     * interstitial was watched for this swap; saveData: the faces of each frame.
     */
    val mutableIsDeviceSwapped = busyLive
    val mutableIsMergedFrames = stageLive
    // The merged video is complete (videoSwapIsMergedVideo).
    val mutableIsMergedVideo = MutableLiveData<Boolean>()
    // Merge progress in percent.
    val mergeProgress = MutableLiveData<Int>()
    // Result of saving the merged video to the document the user picked.
    val resultLiveData = MutableLiveData<Boolean>()
    // Ad callbacks for the device page: (callback id, granted).
    val adsCallback = MutableLiveData<Pair<String, Boolean>>()
    // Set by the device page's swap button; starts the model and checkpoint downloads.
    val swapRequest = MutableLiveData<Boolean>()
    // Raised while a swap waits for faces that no running extraction will bring.
    val needMoreFaces = MutableLiveData<Boolean>()

    // The names the device page and its helpers use for the fields above.
    val swappedFrames get() = progressLive
    val statusText get() = statusLive
    val errorText get() = statusLive
    val mergeFinished get() = mutableIsMergedVideo
    val mergedVideoReady get() = mutableIsMergedVideo
    val saveEnabled get() = stageLive
    val mergeStatus get() = resultCodeLive
    val state get() = resultCodeLive
    val mergedFrames get() = countLive
    val swapRunning get() = swapRunningLive
    val pauseRequested get() = cancelLive
    val adFree get() = interAdExposed
    val prefs get() = preferences
    var swapSaveData: FaceModelSaveData
        get() = saveData
        set(value) { saveData = value }
    var faceModelData: FaceModelSaveData
        get() = saveData
        set(value) { saveData = value }
    val swapPreferences get() = preferences
    val swapTimeMs get() = firstAverage
    val loadTimeMs get() = secondAverage

    fun isRunning(): Boolean = isSwapping()

    fun isSwapping(): Boolean = swapRunningState.value == true

    fun onAdShown() = showInterAd()

    fun mergedFrameCount() = countSwapFrames()

    fun swappedFrameCount() = countSwapFrames()

    /**
     * The merge is of the whole video when as many frames are swapped as it has.
     */
    fun currentSegment() = countSwapFrames()

    /**
     * The averages are kept current by recordFrameTimes; this recomputes them from the samples.
     */
    fun updateFrameTimes() {
        if (firstTimeSamples.isNotEmpty()) firstAverage = firstTimeSamples.average()
        if (secondTimeSamples.isNotEmpty()) secondAverage = secondTimeSamples.average()
    }


    /**
     * Only files ending in .jpg are counted. When the folder is missing or unreadable, listFiles
     * returns null, and the count is 0.
     */
    fun countSwapFrames() =
        common.swapFramesDir(application).listFiles()?.filter { it.name.endsWith(".jpg") }?.size ?: 0

    fun countSourceFrames() =
        common.sourceFramesDir(application).listFiles()?.filter { it.name.endsWith(".jpg") }?.size ?: 0


    /**
     * A null value, which is what holds before any result is posted, counts as not watched.
     */
    fun isInterAdWatched(): Boolean {
        return interAdExposed.value ?: false
    }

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
            val outFile = File(common.outputDir(app), "merged_no_audio.mp4")
            // The frame rate comes from the videoSwapFaceModelSwapFps preference, defaulting to 5.
            // Input frames must carry five zero-padded digits, such as 00001.jpg, to match the
            // %05d pattern.
            val args = arrayOf(
                "-y",
                "-r",
                swapper.preferences.getInt("videoSwapFaceModelSwapFps", 5).toString(),
                "-i",
                "${common.swapFramesDir(app).absolutePath}/%05d.jpg",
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
