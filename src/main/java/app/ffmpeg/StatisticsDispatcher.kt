/*
 * Copies an FFmpeg statistics object and posts the copy, together with the observer, to a Handler
 * inside a StatisticsRunnable.
 */
package app.ffmpeg

import android.os.Handler
import handlers.StatisticsRunnable

class StatisticsDispatcher(
    val processHandler: Handler,
    val ffmpegCallBack: BackgroundObserver
) {
    fun dispatchStatistics(statistics: Statistics) {
        // A new copy is posted, so later changes to the caller's object cannot change what the
        // queued task reads.
        val newClonedObject = Statistics(0).apply {
            executionId = statistics.executionId
            videoFrameNumber = statistics.videoFrameNumber
            videoFps = statistics.videoFps
            videoQuality = statistics.videoQuality
            size = statistics.size
            time = statistics.time
            bitrate = statistics.bitrate
            speed = statistics.speed
        }

        processHandler.post(StatisticsRunnable(1, ffmpegCallBack, newClonedObject))
    }
}
