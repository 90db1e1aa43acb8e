/*
 * Runs ffmpeg-style commands on a video and reports state through LiveData. A command either trims
 * the video to a target length or splits it into numbered JPEG frames. The two-argument
 * constructor chooses the setup by operation and creates the IntentLauncher. The no-argument
 * constructor leaves ffmpeg null, so trimVideo and extractFrames then throw at ffmpeg!!.
 */
package app.video

import android.content.Context
import androidx.lifecycle.MutableLiveData
import app.overlay.IntentLauncher
import app.wrapper.TaggedWrapper
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

class VideoProcessor {
    val progressData = MutableLiveData<Int>()
    val progressState = progressData
    val loadingData = MutableLiveData<Boolean>()
    val loadingState = loadingData
    lateinit var tag: String
    var statusData: MutableLiveData<*>? = null
    var countData: MutableLiveData<*>? = null
    var ffmpeg: IntentLauncher? = null
    var args: Any? = null;

    /*
     * progressData: the run's status (2 finished, -1 failed or cancelled); loadingData: a run is
     * going on; countData: the frame the run has reached (0 after a finished run); statusData: its
     * status text. The names the swap pages and TaggedWrapper use for them:
     */
    @Suppress("UNCHECKED_CAST")
    val progress get() = countData as MutableLiveData<Int>
    @Suppress("UNCHECKED_CAST")
    val status get() = statusData as MutableLiveData<String>
    val running get() = loadingData
    val isExtracting get() = loadingData

    companion object {
        /**
         * Progress is written only when loading is false, and it defaults to -1.
         */
        fun VideoProcessor.setLoading(loading: Boolean, progress: Int = -1) {
            loadingData.value = loading
            if (!loading) {
                progressData.value = progress
            }
        }
    }

    constructor() {}

    constructor(context: Context, operation: Int) {
        // Operation 1 sets up frame extraction, and any other value sets up cropping.
        when(operation) {
            1 -> {
                tag = "ExtractFramesProcess"
                statusData = MutableLiveData("")
                countData = MutableLiveData<Int>(0)
                args = countData
                ffmpeg = IntentLauncher(2)
            }
            else -> {
                tag = "CropVideoProcess"
                args = mapOf("file_name" to "", "start_seconds" to "0", "duration" to "0", "fps" to "0")
                MutableLiveData("")
                statusData = MutableLiveData<Int>(0)
                countData = statusData
                ffmpeg = IntentLauncher(2)
                MutableLiveData<List<String>>()
            }
        }
    }

    fun trimVideo(videoFile: File, galberioDir: File, targetDurationSeconds: Int) {
        if (!videoFile.exists() || !videoFile.isFile) {
            // A missing path or a directory ends the call at once, with loading false and progress
            // -1.
            setLoading(false, -1)
            return
        }

        val outputFile = File(galberioDir, "cropped_limited.mp4")
        if (outputFile.exists()) {
            outputFile.delete()
        }

        val frameCount = 100
        // Dividing by 0.0 gives Infinity, so min yields targetDurationSeconds and max keeps the
        // result at least 1: a target of 30 gives 30, and 0 gives 1.
        val fps = max(1.0, min(frameCount.toDouble() / 0.toDouble(), targetDurationSeconds.toDouble())).toInt()

        val startSeconds = 0
        val duration = targetDurationSeconds

        setLoading(true)

        val startTimeCode = String.format(Locale.US, "%02d:%02d:%02d", startSeconds / 3600, (startSeconds / 60) % 60, startSeconds % 60)
        // Both timecodes use hh:mm:ss, so start 0 with duration 75 gives 00:00:00 and 00:01:15.
        val endTimeCode = String.format(Locale.US, "%02d:%02d:%02d", (startSeconds + duration) / 3600, ((startSeconds + duration) / 60) % 60, (startSeconds + duration) % 60)

        val ffmpegCommand = arrayOf(
            "-y",
            "-i", videoFile.absolutePath,
            "-ss", startTimeCode,
            "-to", endTimeCode,
            "-qmin", "1",
            "-qscale:v", "1",
            outputFile.absolutePath
        )

        // Loading is cleared when the run ends (TaggedWrapper kind 7): progress 2 after a finished
        // run, -1 after a failed or cancelled one.
        ffmpeg!!.queryAndWait(ffmpegCommand, TaggedWrapper(this, 7))
    }

    fun extractFrames(videoFile: File, destinationDir: File) {
        setLoading(true)

        // Frames are named by a five-digit counter such as 00001.jpg inside destinationDir; the end
        // of the run clears loading as in trimVideo.
        val extrFramesCommand = arrayOf(
            "-y",
            "-i", videoFile.absolutePath,
            "-qmin", "1",
            "-qscale:v", "1",
            destinationDir.absolutePath + "/%05d.jpg"
        )

        ffmpeg!!.queryAndWait(extrFramesCommand, TaggedWrapper(this, 7))
    }
}
