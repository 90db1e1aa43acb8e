/*
 * Ends the merge of the swapped frames into a video (SwapMediaViewModel.mergeFramesToVideo): the
 * ffmpeg run's statistics post the frame being merged to countLive, and its end sets the merge status
 * (2 finished, 3 cancelled, -1 failed). A finished merge becomes completed.mp4 next to the merged
 * file, the video the device page shows and saves. withAudio tells whether the merged file already
 * carries the source's audio; mergeFramesToVideo merges frames alone (false).
 */
package callback

import app.ffmpeg.BackgroundObserver
import app.ffmpeg.Statistics
import com.zalnotor.dfstudio.galberio1.swapdevice.SwapMediaViewModel
import java.io.File

class MergeCallback(
    val swapper: SwapMediaViewModel,
    val outFile: File,
    val withAudio: Boolean
) : BackgroundObserver {

    override fun onSuccess() {
        val completed = File(outFile.parentFile, "completed.mp4")
        if (outFile.isFile && (!completed.exists() || completed.delete()) && outFile.renameTo(completed)) {
            swapper.setResultCode(2)
        } else {
            swapper.setResultCode(-1)
        }
    }

    override fun onFailure() {
        swapper.setResultCode(-1)
    }

    override fun cancel() {
        swapper.setResultCode(3)
    }

    override fun onStatistics(statistics: Statistics) {
        swapper.countLive.value = statistics.videoFrameNumber
        val total = swapper.countSwapFrames()
        if (total > 0) {
            swapper.mergeProgress.value = Math.min(100, statistics.videoFrameNumber * 100 / total)
        }
    }
}
