/*
 * A Runnable that, depending on kind, calls success on the observer for 0, calls cancel followed
 * by Config.nativeFFmpegCancel(0L) for 1, and calls failure for any other value.
 */
package app.ffmpeg

import android.util.Log
import com.arthenica.mobileffmpeg.Config
import execution.FFmpegStatus

class FfmpegCallbackTask(
    val ffmpegCallBack: BackgroundObserver,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> ffmpegCallBack.onSuccess()
            1 -> {
                ffmpegCallBack.cancel()
                FFmpegStatus.state
                Config.nativeFFmpegCancel(0L)
            }
            else -> {
                ffmpegCallBack.onFailure()
                Config.printLastCommandOutput(Log.INFO)
            }
        }
    }
}
