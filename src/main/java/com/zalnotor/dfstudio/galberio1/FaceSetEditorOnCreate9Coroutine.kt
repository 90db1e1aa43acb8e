/*
 * Processes one extracted video frame. It takes the frame at the index in editor.busyStatus from
 * the sorted frame folder and shrinks it to a longest side of at most 1920 pixels. It then runs
 * face detection and hands the result to UploadResultListener with the bitmap, index and
 * file. An index past the last frame, or 1000 saved faces, ends the extraction instead.
 */
package com.zalnotor.dfstudio.galberio1

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.zalnotor.dfstudio.galberio0.jobs.UploadResultListener
import faceset.FaceSetUtils
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Processes the frame at editor.busyStatus (EditorStateObserver kind 0 launches it per frame).
 */
fun extractFramesRoutine(editor: FaceSetEditor) {
    FaceSetEditorOnCreate9Coroutine(editor).run()
}

class FaceSetEditorOnCreate9Coroutine constructor(val editor: FaceSetEditor) {
    fun run() {
        val file = File(editor.filesDir, "video_to_face_set_files")
        val file2 = File(File(file, "0000"), "extracted_frames")
        // Requires the frame folder to exist; listFiles returns null otherwise and the !! throws.
        val arrayOfAbsolutePaths = file2.listFiles()!!
        // Sorting by path puts zero-padded frame names in frame order.
        if (arrayOfAbsolutePaths.size > 1) arrayOfAbsolutePaths.sort()
        val index = editor.busyStatus.value!!
        // Example: with 120 frames, index 120 falls outside the array and ends the extraction.
        val frameFile: File = try {
            arrayOfAbsolutePaths[index]
        } catch (e: ArrayIndexOutOfBoundsException) {
            editor.finishExtraction(true)
            return
        }
        if (editor.saveData.extractedFaces.size >= 1000) {
            editor.finishExtraction(true)
        } else {
            val detector = FaceSetUtils.createFaceDetector()
            val bitmapRef = Ref.ObjectRef<Bitmap>()
            val bitmap = BitmapFactory.decodeFile(frameFile.absolutePath)
            bitmapRef.element = bitmap
            val width = maxOf(bitmap.height, bitmap.width).toFloat()
            // Uses the same 1920-pixel limit and rounding as FaceSetEditor.extractNextFrame.
            if (width > 1920.0f) {
                val ratio = 1920.0f / width
                val height = Math.rint((bitmap.height * ratio).toDouble()).toFloat()
                val width2 = Math.rint((bitmap.width * ratio).toDouble()).toFloat()
                val bitmapHeight = minOf(1920.0f, height).toInt()
                val bitmapWidth = minOf(1920.0f, width2).toInt()
                bitmapRef.element = Bitmap.createScaledBitmap(bitmapRef.element, bitmapWidth, bitmapHeight, true)
            }
            val payload = InputImage.fromBitmap(bitmapRef.element, 0)
            // The complete listener runs on both success and failure, so the listener receives
            // every outcome for this frame.
            detector.process(payload).addOnCompleteListener(UploadResultListener(editor, bitmapRef, index, frameFile))
        }
    }
}
