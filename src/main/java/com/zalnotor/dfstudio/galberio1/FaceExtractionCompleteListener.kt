/*
 * Handles the detection result for one frame bitmap: each detected face becomes an
 * IaeExtractedFace stored in the editor's save data under the running counter and added to the
 * face list, while the status text and RecyclerView are updated. After the faces are processed it
 * decides whether the whole import is over, closing the detector and finishing the editor, or only
 * refreshes the face count. facesExtracted and startingFaceCounter are Ref.IntRef objects, so the
 * counts are shared with FaceDetectionTarget and every other listener in the same import.
 */
package com.zalnotor.dfstudio.galberio1

import android.graphics.Bitmap
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import kotlin.jvm.internal.Ref

class FaceExtractionCompleteListener(
    private val editor: FaceSetEditor,
    private val sourceBitmap: android.graphics.Bitmap,
    private val facesExtracted: Ref.IntRef,
    private val ref: StorageReference,
    private val startingFaceCounter: Ref.IntRef,
    private val recyclerView: RecyclerView,
    faceDetector: FaceDetector,
) : OnCompleteListener<List<Face>> {
    private val faceDetector: FaceDetector = faceDetector

    override fun onComplete(task: Task<List<Face>>) {
        val videoUris = editor.videoRefs
        val uri = ref
        if (task.isSuccessful) {
            // Each face name combines the running counter with the face's index in this result;
            // because the counter rises per stored face, two faces from a frame at counter 7 get
            // (7, 0) and (8, 1).
            task.result.forEachIndexed { idx, it ->
                val data = editor.saveData
                val faceFileName =
                    faceset.FaceSetUtils.formatFaceFileName(
                        data.faceSetCounter,
                        idx,
                    )

                // The face is read as the first value of the map in the first element returned; a
                // null map or value skips the face without advancing any counter.
                val face =
                    (
                        faceset.FaceSetUtils
                            .createFaceSetMaps(
                                editor,
                                sourceBitmap,
                                "",
                                it,
                                faceFileName,
                                editor.faceModelId,
                                data.faceSetCounter,
                                idx,
                                2304,
                            )[0] as HashMap<*, *>?
                        )
                        ?.values
                        ?.firstOrNull() as IaeExtractedFace?
                if (face != null) {
                    data.extractedFaces[data.faceSetCounter] = face
                    editor.faceList.add(face)
                    data.faceSetCounter++
                    editor.processStatus = "Importing faces [${editor.progress}/${videoUris.size}]"
                    facesExtracted.element++
                    uri.path

                    // Refresh the list in blocks of 5 faces
                    if (facesExtracted.element % 5 == 0) {
                        val adapter = recyclerView.adapter
                        if (adapter != null) {
                            // The block covers the five faces just added: with startingFaceCounter
                            // 20 and facesExtracted 10, it starts at 25 and spans 25 to 29.
                            val startPosition = startingFaceCounter.element + facesExtracted.element - 5
                            adapter.notifyItemRangeInserted(startPosition, 5)
                        }
                    }
                }
                uri.path
                editor.faceModelName
                editor.faceModelId
            }
        }
        // This image is done with, so progress (the count of finished images) moves on. The import
        // ends here when progress reaches the queue size and isBusy is
        // false; when isBusy is true the detector is always closed, and the finishing steps
        // run only if extraction is still marked active, so they happen once.
        editor.progress++
        if (editor.progress == videoUris.size && editor.isBusy.value == false) {
            editor.isExtracting = false
            faceDetector.close()

            val adapter = recyclerView.adapter
            adapter?.notifyDataSetChanged()

            editor.updateFaceCount()
            editor.finishExtraction(true)
        } else if (editor.isBusy.value == true) {
            faceDetector.close()
            if (editor.isExtracting) {
                editor.isBusy.value = false
                editor.isExtracting = false

                val adapter = recyclerView.adapter
                adapter?.notifyDataSetChanged()

                editor.finishExtraction(true)
            }
        } else {
            // Otherwise more frames are pending, so only the face count is refreshed.
            editor.updateFaceCount()
        }
    }
}
