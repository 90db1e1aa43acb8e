/*
 * Holds mutable FFmpeg progress figures for one execution; every field is zero until it is set.
 * StatisticsDispatcher copies it field by field before posting.
 */
package app.ffmpeg

class Statistics(val kind: Int) {
    var executionId: Long = 0
    var videoFrameNumber: Int = 0
    var videoFps: Float = 0f
    var videoQuality: Float = 0f
    var size: Long = 0
    var time: Int = 0
    var bitrate: Double = 0.0
    var speed: Double = 0.0

    override fun toString(): String {
        // Both kind branches build the same string, so kind does not change the output. A new
        // field has to be added to both branches and to the copy in StatisticsDispatcher.
        return when (kind) {
            0 -> "Statistics{executionId=" + executionId + ", videoFrameNumber=" + videoFrameNumber +
                    ", videoFps=" + videoFps + ", videoQuality=" + videoQuality + ", size=" + size +
                    ", time=" + time + ", bitrate=" + bitrate + ", speed=" + speed + "}"
            else -> "Statistics{executionId=" + executionId + ", videoFrameNumber=" + videoFrameNumber +
                    ", videoFps=" + videoFps + ", videoQuality=" + videoQuality + ", size=" + size +
                    ", time=" + time + ", bitrate=" + bitrate + ", speed=" + speed + "}"
        }
    }
}
