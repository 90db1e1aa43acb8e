/*
 * Holds one FFmpeg log line (execution id, level and text) that cannot be changed after
 * construction. toString prints the text in single quotes.
 */
package app.ffmpeg

import com.arthenica.mobileffmpeg.Level

class LogMessage(
    val executionId: Long,
    val level: Level,
    val text: String
) {
    override fun toString(): String {
        return "LogMessage{" +
                "executionId=" + executionId +
                ", level=" + level +
                ", text='" + text + '\'' +
                '}'
    }
}
