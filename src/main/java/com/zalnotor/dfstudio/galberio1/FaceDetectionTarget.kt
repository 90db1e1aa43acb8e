/*
 * Receives the outcome of loading one queued frame as a bitmap and passes successful frames to the
 * face detector. Every outcome, success or failure, advances the editor's progress, and a failure
 * on the last frame closes the detector, refreshes the adapter and finishes extraction. Successful
 * frames are wrapped for the detector, whose result goes to FaceExtractionCompleteListener with
 * the same shared counters.
 */
package com.zalnotor.dfstudio.galberio1

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.storage.StorageReference
import kotlin.jvm.internal.Ref

class FaceDetectionTarget(
    private val editor: FaceSetEditor,
    position: Int,
    faceDetector: z5.a_2?,
    private val recyclerView: RecyclerView,
    private val facesExtracted: Ref.IntRef,
    private val ref: StorageReference,
    startingFaceCounter: Ref.IntRef,
) : D1.b_2() {
    private val faceDetector: x5.c_2? = faceDetector
    private val startingFaceCounter: Ref.IntRef = startingFaceCounter

    override fun h(p1: Drawable?) {
    }

    /**
     * progress is bumped for every delivered frame before detection, so the end check in
     * FaceExtractionCompleteListener sees a count that includes this frame.
     */
    override fun i(p1: Any?) {
        val bitmap = p1 as Bitmap
        editor.progress++
        val inputImage =
            try {
                // If wrapping the bitmap throws, the frame is dropped; when it was the last frame
                // the import is closed out here, since no detection listener will run for it.
                v5.a_2.a(bitmap)
            } catch (e: Exception) {
                if (editor.progress == editor.videoRefs.size - 1) {
                    editor.isExtracting = false
                    if (faceDetector != null) {
                        (faceDetector as w5.b_2).close()
                    }

                    val adapter = recyclerView.adapter
                    adapter?.c()

                    editor.finishExtraction(true)
                }
                return
            }
        // This path casts the detector to non-null, so it needs one even though the constructor
        // accepts null.
        val localFaceDetector = faceDetector as z5.a_2
        localFaceDetector
            .e(inputImage)
            .addOnCompleteListener(
                FaceExtractionCompleteListener(
                    editor,
                    bitmap,
                    facesExtracted,
                    ref,
                    startingFaceCounter,
                    recyclerView,
                    localFaceDetector,
                ),
            )
    }

    override fun b(p1: Drawable?) {
        val lastIndex = editor.videoRefs.size - 1
        // progress is incremented before the comparison: with 10 queued refs, a failure that takes
        // progress to 9 ends the import.
        if (++editor.progress == lastIndex) {
            editor.isExtracting = false
            if (faceDetector != null) {
                (faceDetector as w5.b_2).close()
            }

            val adapter = recyclerView.adapter
            adapter?.c()

            editor.finishExtraction(true)
        }
    }
}
