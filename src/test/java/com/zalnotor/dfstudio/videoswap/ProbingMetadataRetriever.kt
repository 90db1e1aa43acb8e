package com.zalnotor.dfstudio.videoswap

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/**
 * MediaMetadataRetriever for a local file, as the platform reads it: Robolectric's retriever only knows what a
 * test registered, so this one reads the file's duration, size and frame count with Debian's ffprobe when the
 * app opens it, and refuses a file that is missing or is no video (as setDataSource does on a device).
 */
@Implements(MediaMetadataRetriever::class)
class ProbingMetadataRetriever : ShadowMediaMetadataRetriever() {

    @Implementation
    override fun setDataSource(context: Context, uri: Uri) {
        if (uri.scheme == "file") {
            val file = File(uri.path!!)
            val source = DataSource.toDataSource(context, uri)
            for ((key, value) in probe(file)) addMetadata(source, key, value)
        }
        super.setDataSource(context, uri)
    }

    companion object {
        fun probe(file: File): Map<Int, String> {
            require(file.isFile) { "No such file: $file" }
            val process = ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-count_frames",
                "-show_entries", "stream=width,height,nb_read_frames:format=duration", "-of", "default=nw=1", file.path)
                .redirectErrorStream(true).start()
            val fields = process.inputStream.bufferedReader().readLines().mapNotNull { line ->
                line.split("=", limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
            }.toMap()
            require(process.waitFor() == 0 && "height" in fields) { "Not a video: $file" }
            return mapOf(
                MediaMetadataRetriever.METADATA_KEY_DURATION to ((fields["duration"]!!.toDouble() * 1000).toLong().toString()),
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to fields["width"]!!,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to fields["height"]!!,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT to fields["nb_read_frames"]!!,
            )
        }
    }
}
