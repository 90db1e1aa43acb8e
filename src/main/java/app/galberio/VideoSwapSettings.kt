/*
 * Stores the video face-swap settings (source file name, start second, duration and frame rate) in
 * the default SharedPreferences. It copies each change into LiveData holders and into the args map
 * of a VideoProcessor, and derives file locations and the clip length from the stored values. The
 * Context constructor builds this state, including two VideoProcessor instances created with 0 and
 * 1 (its layout-view constructor is now FragmentV6TrainOnlineBinding). Every method casts the
 * fields back to their state types. Values are
 * read through getSetting, which supplies defaults, and written through setSetting, setCropped and
 * setVideoFramesExtracted.
 */
package app.galberio

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.video.VideoProcessor
import loader.DrawableLoader
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.max
import kotlin.math.min

// Each field holds the settings' state; the layout views of the online training page that a second
// constructor put into the same fields are now app.galberio.FragmentV6TrainOnlineBinding.
class VideoSwapSettings {

    val context: Context
    val preferences: Any
    val fileNameLiveData: MutableLiveData<String>
    val startSecondsLiveData: Any
    val durationLiveData: Any
    val fpsLiveData: Any
    val galbeRioConfig: VideoProcessor
    val galbeRioConfigAlt: VideoProcessor

    val videoDir: Any
    val croppedFile: Any
    val croppedLimitedFile: File
    val cacheDir: Any
    val framesDir: File
    val croppedLiveData: MutableLiveData<Boolean>
    val croppedLiveDataAlias: Any
    val videoFramesExtractedLiveData: Any
    val videoFramesExtractedLiveDataAlias: Any
    // A device swap asked for once the video's faces are ready (the device page starts its
    // download chain on it).
    val deviceSwapRequest = MutableLiveData<Boolean>()

    constructor(context: Context) {
        this.context = context
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
        fileNameLiveData = MutableLiveData<String>()
        startSecondsLiveData = MutableLiveData<Int>()
        durationLiveData = MutableLiveData<Int>()
        fpsLiveData = MutableLiveData<Int>()
        ArrayList<Any>()
        MutableLiveData<Any>()
        galbeRioConfig = VideoProcessor(context, 0)
        galbeRioConfigAlt = VideoProcessor(context, 1)
        videoDir = DrawableLoader.getVideoDirectory(context)
        // Both paths are fixed names inside the video directory; they are only computed here, and
        // no file is created.
        croppedFile = File(videoDir as File, "cropped.mp4")
        croppedLimitedFile = File(videoDir as File, "cropped_limited.mp4")
        cacheDir = DrawableLoader.getCacheDirectory(context)
        framesDir = DrawableLoader.getFramesDirectory(context)
        croppedLiveData = MutableLiveData<Boolean>()
        // Each alias field refers to the same holder as its partner, so observers of either field
        // see the same updates.
        croppedLiveDataAlias = croppedLiveData
        videoFramesExtractedLiveData = MutableLiveData<Boolean>()
        videoFramesExtractedLiveDataAlias = videoFramesExtractedLiveData
    }

    /**
     * Returns null when listFiles returns null, for example when the cache directory does not
     * exist or cannot be read.
     */
    fun countFiles() = (cacheDir as File).listFiles()?.size

    /**
     * Each value comes back as a string, with defaults when nothing is stored: an empty name,
     * start 0, duration 10 and fps 20. Any other key throws, so callers must pass exactly one of
     * these four keys.
     */
    fun getSetting(key: String): String {
        val prefs = preferences as SharedPreferences
        val found = when (key) {
            "file_name" -> "${prefs.getString("videoSwapFaceModelFileName", "")}"
            "start_seconds" -> "${prefs.getInt("videoSwapFaceModelSwapStart", 0)}"
            "duration" -> "${prefs.getInt("videoSwapFaceModelSwapDuration", 10)}"
            "fps" -> "${prefs.getInt("videoSwapFaceModelSwapFps", 20)}"
            else -> throw Exception("Invalid Key")
        }
        return found
    }

    // Length in seconds of the clip to swap, bounded by the source video's length.
    fun computeClipLength(): Int? {
        val startSeconds = getSetting("start_seconds").toInt()
        val duration = getSetting("duration").toInt()
        // A missing file name leaves uri null; any exception from setDataSource, including one
        // caused by a missing or unreadable source, makes the method return null.
        val uri = getSourceFile()?.let { Uri.fromFile(it) }
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(context as Context, uri)
        } catch (e: Exception) {
            mmr.release()
            return null
        }
        val durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        mmr.release()
        // The metadata duration is in milliseconds, so "12500" becomes 12.5 seconds, and it is
        // truncated to 12 below. If the value is missing, the method returns null.
        val actualDuration: Double? = durationStr?.toInt()?.div(1000.0)
        if (actualDuration == null) return null

        val videoLength = actualDuration.toInt()
        // clipLength starts at 1, and a branch replaces it only when its condition holds. This
        // keeps the result at 1 or more.
        var clipLength = 1
        // Example with start 0, duration 0 and a 12-second video: the whole video is used, which
        // gives 12.
        if (startSeconds <= 0) {
            if (duration <= 0) {
                if (videoLength > 1) {
                    clipLength = max(1, videoLength)
                }
            } else {
                // Example with start 0 and a 12-second video: duration 5 leaves 7 seconds over, so
                // the result is min(5, 12) = 5. Duration 11 leaves only 1 second over, so the
                // whole 12 seconds is used.
                clipLength = if (videoLength - duration <= 1) max(videoLength, 1) else max(1, min(duration, videoLength))
            }
        } else if (duration <= 0) {
            // Example with start 3, duration 0 and a 12-second video: remaining is 9, so the rest
            // of the video, 9 seconds, is used.
            val remaining = videoLength - startSeconds
            if (remaining > 1) {
                clipLength = max(1, remaining)
            }
        } else {
            val remaining = videoLength - startSeconds
            // Example with start 3, duration 5 and a 12-second video: remaining is 9, and 9 - 5 =
            // 4 > 1, so the result is min(5, 9) = 5.
            clipLength = if (remaining - duration <= 1) max(remaining, 1) else max(1, min(duration, remaining))
        }
        return clipLength
    }

    /**
     * The local copy is always named "source" plus the extension of the stored name. For example,
     * "clip.mov" gives videoDir/source.mov; a name with no dot uses the whole name as the suffix,
     * so "clip" gives source.clip.
     */
    fun getSourceFile(): File? {
        val fileName = getSetting("file_name")
        if (fileName.isEmpty()) return null
        val suffix = fileName.substringAfterLast(".")
        return File(videoDir as File, "source.$suffix")
    }

    /**
     * Both flags read false until they are first written.
     */
    fun isCropped(): Boolean {
        return (preferences as SharedPreferences).getBoolean("v4IsCropped", false)
    }

    val isVideoFramesExtracted: Boolean
        get() = (preferences as SharedPreferences).getBoolean("videoSwapIsVideoFramesExtracted", false)

    /**
     * apply() updates the in-memory preferences at once and writes them to disk in the background.
     * The holder is then given the same value, so the stored flag and the observed flag agree.
     */
    @Suppress("UNCHECKED_CAST")
    fun setCropped(isCropped: Boolean) {
        (preferences as SharedPreferences).edit().putBoolean("v4IsCropped", isCropped).apply()
        (croppedLiveData as MutableLiveData<Boolean>).value = isCropped
    }

    @Suppress("UNCHECKED_CAST")
    fun setVideoFramesExtracted(isExtracted: Boolean) {
        (preferences as SharedPreferences).edit().putBoolean("videoSwapIsVideoFramesExtracted", isExtracted).apply()
        (videoFramesExtractedLiveData as MutableLiveData<Boolean>).value = isExtracted
    }

    @Suppress("UNCHECKED_CAST")
    fun setSetting(key: String, value: String) {
        // Only galbeRioConfig's args receive values here; galbeRioConfigAlt is never updated by
        // this method. The args keys are the same strings as the setting keys.
        val config = galbeRioConfig
        val prefs = preferences as SharedPreferences
        when (key) {
            "fps" -> {
                // fps starts at 20. A number that parses is truncated, so "29.97" becomes 29, and
                // then clamped to 1..60, so "0" becomes 1 and "120" becomes 60. Text that does not
                // parse keeps 20.
                var v = 20
                try {
                    val parsed = value.toFloatOrNull()
                    if (parsed != null) {
                        v = parsed.toInt()
                    }
                    v = v.coerceIn(1, 60)
                } catch (e: Exception) {
                    // keep the value computed so far
                }
                prefs.edit().putInt("videoSwapFaceModelSwapFps", v).apply()
                (config.args as HashMap<String, String>)[key] = v.toString()
                (fpsLiveData as MutableLiveData<Int>).value = v
            }
            "duration" -> {
                // value.toInt() runs before anything is stored, so text that is not an integer
                // throws NumberFormatException and leaves the preferences, the args and the holder
                // unchanged.
                prefs.edit().putInt("videoSwapFaceModelSwapDuration", value.toInt()).apply()
                (config.args as HashMap<String, String>)[key] = value
                (durationLiveData as MutableLiveData<Int>).value = value.toInt()
            }
            "start_seconds" -> {
                prefs.edit().putInt("videoSwapFaceModelSwapStart", value.toInt()).apply()
                (config.args as HashMap<String, String>)[key] = value
            }
            "file_name" -> {
                // The name is stored as given; getSourceFile later takes its extension to build
                // the source path.
                prefs.edit().putString("videoSwapFaceModelFileName", value).apply()
                (config.args as HashMap<String, String>)[key] = value
                (fileNameLiveData as MutableLiveData<String>).value = value
            }
            else -> throw Exception("Invalid Key")
        }
    }

}
