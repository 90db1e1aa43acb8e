/*
 * Receives the outcome of loading one queued frame as a bitmap and passes successful frames to the
 * face detector. Every outcome, success or failure, advances the editor's progress (the count of
 * finished images) once the image is done with, and a failure that finishes the last image closes
 * the detector, refreshes the adapter and finishes extraction. Successful
 * frames are wrapped for the detector, whose result goes to FaceExtractionCompleteListener with
 * the same shared counters.
 */
package com.zalnotor.dfstudio.galberio1

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.firebase.storage.StorageReference
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetector
import kotlin.jvm.internal.Ref

class FaceDetectionTarget(
    private val editor: FaceSetEditor,
    position: Int,
    faceDetector: FaceDetector?,
    private val recyclerView: RecyclerView,
    private val facesExtracted: Ref.IntRef,
    private val ref: StorageReference,
    startingFaceCounter: Ref.IntRef,
) : CustomTarget<Bitmap>() {
    private val faceDetector: FaceDetector? = faceDetector
    private val startingFaceCounter: Ref.IntRef = startingFaceCounter

    override fun onLoadCleared(p1: Drawable?) {
    }

    /**
     * progress is bumped when this image is done with: by FaceExtractionCompleteListener once its
     * faces are detected, or here when the image cannot be wrapped for the detector.
     */
    override fun onResourceReady(p1: Bitmap, transition: Transition<in Bitmap>?) {
        val bitmap = p1
        val inputImage =
            try {
                // If wrapping the bitmap throws, the frame is dropped; when it was the last frame
                // the import is closed out here, since no detection listener will run for it.
                InputImage.fromBitmap(bitmap, 0)
            } catch (e: Exception) {
                if (++editor.progress == editor.videoRefs.size) {
                    editor.isExtracting = false
                    if (faceDetector != null) {
                        faceDetector.close()
                    }

                    val adapter = recyclerView.adapter
                    adapter?.notifyDataSetChanged()

                    editor.finishExtraction(true)
                }
                return
            }
        // This path casts the detector to non-null, so it needs one even though the constructor
        // accepts null.
        val localFaceDetector = faceDetector as FaceDetector
        localFaceDetector
            .process(inputImage)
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

    override fun onLoadFailed(p1: Drawable?) {
        val imageCount = editor.videoRefs.size
        // progress is incremented before the comparison: with 10 queued refs, a failure that takes
        // progress to 10 (the last image done with) ends the import.
        if (++editor.progress == imageCount) {
            editor.isExtracting = false
            if (faceDetector != null) {
                faceDetector.close()
            }

            val adapter = recyclerView.adapter
            adapter?.notifyDataSetChanged()

            editor.finishExtraction(true)
        }
    }
}
