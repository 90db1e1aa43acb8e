/*
 * Hands one copied ffmpeg Statistics to the session callback on the thread of the Handler it is
 * posted to (app.ffmpeg.StatisticsDispatcher posts kind 1 on the main looper).
 */
package handlers

import app.ffmpeg.BackgroundObserver
import app.ffmpeg.Statistics

class StatisticsRunnable(
    val kind: Int,
    val ffmpegCallBack: BackgroundObserver,
    val statistics: Statistics
) : Runnable {
    override fun run() {
        ffmpegCallBack.onStatistics(statistics)
    }
}
