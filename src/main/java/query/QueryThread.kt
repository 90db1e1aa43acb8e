/*
 * Runs one ffmpeg command (mobile-ffmpeg) on its own thread for IntentLauncher.queryAndWait. It first
 * meets the caller at the shared barrier, so queryAndWait returns once the thread runs, then executes
 * the command. While it runs, its statistics go to the callback through a StatisticsDispatcher; at
 * the end FfmpegCallbackTask reports success (0), cancel (1) or failure (2). Both are posted on the
 * main looper.
 */
package query

import android.os.Handler
import android.os.Looper
import app.ffmpeg.FfmpegCallbackTask
import app.ffmpeg.Statistics
import app.ffmpeg.StatisticsDispatcher
import app.overlay.IntentLauncher
import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.CyclicBarrier

class QueryThread(
    private val barrier: CyclicBarrier,
    private val launcher: IntentLauncher,
    private val query: Array<String>,
    private val callback: QueryCallback
) : Thread("ffmpeg-query") {

    override fun run() {
        barrier.await()
        val handler = Handler(Looper.getMainLooper())
        val dispatcher = StatisticsDispatcher(handler, callback)
        val done = CountDownLatch(1)
        var returnCode = Config.RETURN_CODE_SUCCESS
        synchronized(dispatchers) {
            val executionId = FFmpeg.executeAsync(query) { _, rc ->
                returnCode = rc
                done.countDown()
            }
            dispatchers[executionId] = dispatcher
        }
        done.await()
        dispatchers.values.remove(dispatcher)
        val kind = when (returnCode) {
            Config.RETURN_CODE_SUCCESS -> 0
            Config.RETURN_CODE_CANCEL -> 1
            else -> 2
        }
        handler.post(FfmpegCallbackTask(callback, kind))
    }

    companion object {
        /** Statistics of each running command, by execution id, go to that command's dispatcher. */
        private val dispatchers = ConcurrentHashMap<Long, StatisticsDispatcher>()

        init {
            Config.enableStatisticsCallback { s ->
                synchronized(dispatchers) { dispatchers[s.executionId] }?.dispatchStatistics(
                    Statistics(0).apply {
                        executionId = s.executionId
                        videoFrameNumber = s.videoFrameNumber
                        videoFps = s.videoFps
                        videoQuality = s.videoQuality
                        size = s.size
                        time = s.time
                        bitrate = s.bitrate
                        speed = s.speed
                    }
                )
            }
        }
    }
}
