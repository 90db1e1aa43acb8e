/*
 * Cuts still frames from one segment of a video with FFmpeg into a fixed working folder, for face
 * detection afterwards. run gathers the constructor values and passes them to ffmpegExecute.
 * ffmpegExecute makes the folders, builds the argument list and starts it on an IntentLauncher
 * (the ffmpeg runner), with a TaggedWrapper over the editor receiving the session result.
 */
package com.zalnotor.dfstudio.galberio1

import app.overlay.IntentLauncher
import app.wrapper.TaggedWrapper
import java.io.File

class FaceSetEditorExtractFramesCoroutine constructor(
    val editor: FaceSetEditor,
    var videoFile: File, var startSeconds: Int, var durationSeconds: Int, var fpsText: Int) {

    fun run() {
        val file = File(editor.filesDir, "video_to_face_set_files")

        val form1 = videoFile
        val sStart: Int = startSeconds
        val sDuration: Int = durationSeconds
        val sFramerate: Double = fpsText.toDouble()

        ffmpegExecute(file, form1, sStart, sDuration, sFramerate)
    }

    fun ffmpegExecute(path: File, file: File, startTime: Int, duration: Int, framerate: Double) {
        // The working folder is created only when missing; an existing one keeps its earlier
        // frames.
        val session = File(path, "0000").apply {
            if (!exists()) {
                deleteRecursively()
                mkdir()
            }
        }
        val cmdv6 = File(session, "extracted_frames").apply {
            if (!exists()) {
                mkdir()
            }
        }

        // ffmpeg -y -i $file -ss $start -to $end -filter:v "fps=fps=$framerate" -qmin 1 -qscale:v 1 "$cmdv6/%05d.jpg"
        val timeArgs = listOf(
            "-y",
            "-i", file.absolutePath,
            "-ss", String.format(java.util.Locale.US, "%02d:%02d:%02d", *arrayOf(startTime / 3600, (startTime / 60) % 60, startTime % 60)),
            "-to", String.format(java.util.Locale.US, "%02d:%02d:%02d", *arrayOf((startTime + duration) / 3600, ((startTime + duration) / 60) % 60, (startTime + duration) % 60)),
            "-filter:v", "fps=fps=$framerate",
            "-qmin", "1",
            "-qscale:v", "1",
            "${cmdv6.absolutePath}/%05d.jpg"
        )
        val argCopy = ArrayList<String>()
        for (arg in timeArgs) argCopy.add(arg)

        val argArray = argCopy.toTypedArray()
        val foo = IntentLauncher(2)
        foo.queryAndWait(argArray, TaggedWrapper(editor, 16))
    }
}
