/*
 * Handles the completion of two kinds of background tasks, and which kind depends on the
 * constructor used. For a FacesetJob it follows each image upload in turn: it moves the progress
 * bar, appends the image to the job's lists and adapter, and finalises the faceset. Finalising
 * happens when the last upload arrives, or when a failure comes after earlier successes: it passes
 * a cover image to cloud storage, writes a downscaled local __cover.jpg and records the image list
 * and source count in the faceset document. For a FaceSetEditor it turns detected face locations
 * into extracted faces. pendingCount and uploadCount on the job carry state from one callback to
 * the next within a batch.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.FaceSetEditor
import com.zalnotor.dfstudio.galberio1.IaeExtractedFace
import com.zalnotor.dfstudio.galberio1.LimitTable
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.FirebaseStorage
import com.google.mlkit.vision.face.Face
import faceset.FaceSetUtils
import app.faceset.FacesetImageItem
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import kotlin.jvm.internal.Ref
import kotlin.math.pow

class UploadResultListener<T> : OnCompleteListener<T> {

    /**
     * Picks the branch in onComplete: 0 for the faceset upload constructor, 1 for the editor
     * constructor.
     */
    val kind: Int
    /**
     * The upload branch treats this as one-based, reading sources[index - 1], and the editor
     * branch reports index + 1 to busyStatus.
     */
    val index: Int
    /**
     * owner, payload and extra are stored untyped and cast back in onComplete according to kind,
     * so they must match the constructor that set kind.
     */
    val owner: Any
    val payload: Serializable
    val extra: Comparable<*>

    constructor(owner: FacesetJob, index: Int, payload: String, extra: Uri) {
        this.kind = 0
        this.index = index
        this.owner = owner
        this.payload = payload
        this.extra = extra
    }

    constructor(owner: FaceSetEditor, payload: Ref.ObjectRef<*>, index: Int, extra: File) {
        this.kind = 1
        this.index = index
        this.owner = owner
        this.payload = payload
        this.extra = extra
    }

    override fun onComplete(task: Task<T>) {
        when (kind) {
            0 -> {
                val job = owner as FacesetJob
                val payloadName = payload as String
                val payloadUri = extra as Uri
                if (task.isSuccessful) {
                    // pendingCount counts successful uploads in this batch, and the failure branch
                    // below uses it to decide whether anything was uploaded at all.
                    job.pendingCount++
                    val sources = job.sourceItems
                    val itemIndex = index + 0.0
                    val divisor = sources.size * 1.0
                    // Progress is the one-based index over the number of sources; for example,
                    // index 3 of 12 sources gives 25 percent.
                    val percentage = (itemIndex / divisor) * 100.0
                    sources.size
                    // 0 is View.VISIBLE: a bar already shown is animated to the new value,
                    // otherwise it is reset to 0 and revealed together with the status text.
                    if (job.binding.uploadProgressBar.visibility == 0) {
                        job.binding.uploadProgressBar.setProgress(percentage.toInt(), true)
                    } else {
                        job.binding.uploadProgressBar.setProgress(0, false)
                        job.binding.uploadStatusText.text = "Uploading..."
                        job.binding.uploadProgressBar.visibility = View.VISIBLE
                        job.binding.uploadStatusText.visibility = View.VISIBLE
                    }
                    // The new item takes its source from the one-based index and has an empty
                    // string for its fourth argument and false for its last.
                    job.facesetItems.add(
                        FacesetImageItem(
                            job.facesetId,
                            job.facesetName,
                            payloadName,
                            "",
                            sources[index - 1],
                            false
                        )
                    )
                    job.jobState.facesetPreExtractedImageList.add(payloadName)
                    job.jobState.facesetSourceCount++
                    val recycler = job.binding.sourceRecyclerView.adapter
                    // The adapter is told the position of the item just appended.
                    recycler?.notifyItemInserted(job.facesetItems.size - 1)
                    job.binding.sourceTabButton.text = "Source (${job.jobState.facesetPreExtractedImageList.size})"
                    job.facesetItems.size

                    // uploadCount decides when the batch is done; once it is no longer below the
                    // number of sources, this callback finalises the faceset.
                    if (job.uploadCount < sources.size) {
                        job.uploadCount++
                    } else {
                        // The picked image is passed to the storage calls as __cover.jpg under the
                        // signed-in user's faceset path; a null stream skips only this step.
                        val coverStream = job.contentResolver.openInputStream(payloadUri)
                        if (coverStream != null) {
                            val storage =
                                FirebaseStorage.getInstance().reference.child("/users/${job.currentUser.uid}/facesets/${job.facesetId}")
                            storage.child("__cover.jpg").putStream(coverStream).addOnCompleteListener(TaskErrorLogger(0))
                        }
                        val bitmapOpts = BitmapFactory.Options()
                        // A bounds-only decode reads the dimensions without keeping pixels, and
                        // the block yields a fresh Options holding only the computed inSampleSize.
                        val optStream = job.contentResolver.openInputStream(payloadUri).use { stream ->
                            bitmapOpts.inJustDecodeBounds = true
                            BitmapFactory.decodeStream(stream, null, bitmapOpts)
                            // Largest sample size that keeps the decoded area above 22500 pixels
                            var sampleSize = 1.0
                            while (1 / sampleSize.pow(2) *
                                (bitmapOpts.outWidth * bitmapOpts.outHeight).toDouble() > 22500.0
                            ) {
                                // For a 600 by 600 image (360000 pixels) the loop stops at 4,
                                // where the area is exactly 22500, and the next step takes it back
                                // to 3.
                                sampleSize += 1.0
                            }
                            if (sampleSize > 1) sampleSize -= 1.0
                            BitmapFactory.Options().apply { inSampleSize = sampleSize.toInt() }
                        }
                        // Decoding the bounds consumed the first stream, so the image is opened
                        // again for the real decode.
                        val coverStream2 = job.contentResolver.openInputStream(payloadUri)
                        coverStream2.use { stream ->
                            val bitmap = BitmapFactory.decodeStream(stream, null, optStream)
                            if (bitmap != null) {
                                val out = File(job.facesetIdDir, "__cover.jpg")
                                val fos = FileOutputStream(out)
                                val bos = BufferedOutputStream(fos)
                                // The downscaled bitmap is written as a JPEG at quality 90 over
                                // any earlier local cover in the faceset directory.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
                                bos.flush()
                                bos.close()
                            }
                        }
                        val docRef = job.firestore
                            .collection("/users/${job.currentUser.uid}/facesets/")
                            .document(job.facesetId)
                        val updates = arrayOf<Any>(
                            "facesetSourceCount",
                            job.jobState.facesetSourceCount,
                        )
                        // The image list and the source count go to the document's update together,
                        // given as the field name, the list, and then further field and value
                        // pairs; on success FacesetJobCallback runs with code 5.
                        val updated = docRef.update(
                            "facesetPreExtractedImageList",
                            job.jobState.facesetPreExtractedImageList,
                            *updates,
                        )
                        updated.addOnSuccessListener(SuccessCallbackDispatcher(4, FacesetJobCallback(job, 5)))
                    }
                } else if (job.pendingCount > 0) {
                    // A failed upload after at least one success still finalises the faceset with
                    // what did upload, repeating the cover and document steps.
                    val coverStream = job.contentResolver.openInputStream(payloadUri)
                    if (coverStream != null) {
                        val storage =
                            FirebaseStorage.getInstance().reference.child("/users/${job.currentUser.uid}/facesets/${job.facesetId}")
                        storage.child("__cover.jpg").putStream(coverStream).addOnCompleteListener(TaskErrorLogger(1))
                    }
                    val bitmapOpts = BitmapFactory.Options()
                    val optStream = job.contentResolver.openInputStream(payloadUri).use { stream ->
                        bitmapOpts.inJustDecodeBounds = true
                        BitmapFactory.decodeStream(stream, null, bitmapOpts)
                        // Largest sample size that keeps the decoded area above 22500 pixels
                        var sampleSize = 1.0
                        while (1 / sampleSize.pow(2) *
                            (bitmapOpts.outWidth * bitmapOpts.outHeight).toDouble() > 22500.0
                        ) {
                            sampleSize += 1.0
                        }
                        if (sampleSize > 1) sampleSize -= 1.0
                        BitmapFactory.Options().apply { inSampleSize = sampleSize.toInt() }
                    }
                    val coverStream2 = job.contentResolver.openInputStream(payloadUri)
                    coverStream2.use { stream ->
                        val bitmap = BitmapFactory.decodeStream(stream, null, optStream)
                        if (bitmap != null) {
                            val out = File(job.facesetIdDir, "__cover.jpg")
                            val fos = FileOutputStream(out)
                            val bos = BufferedOutputStream(fos)
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos)
                            bos.flush()
                            bos.close()
                        }
                    }
                    val docRef = job.firestore
                        .collection("/users/${job.currentUser.uid}/facesets/")
                    val facesetDoc = docRef.document(job.facesetId)
                    val updates = arrayOf<Any>(
                        "facesetSourceCount",
                        job.jobState.facesetSourceCount,
                    )
                    val updated = facesetDoc.update(
                        "facesetPreExtractedImageList",
                        job.jobState.facesetPreExtractedImageList,
                        *updates,
                    )
                    // Unlike the success path, the result goes to JobUploadCompleteListener, which
                    // also gets docRef, the collection the faceset document is in.
                    updated.addOnCompleteListener(JobUploadCompleteListener(job, docRef, 0))
                } else {
                    // With no successful upload the counters reset, so a retry starts from zero,
                    // and only the select button stays enabled.
                    job.pendingCount = 0
                    job.uploadCount = 0
                    job.binding.progressBar.visibility = View.INVISIBLE
                    job.binding.uploadStatusText.text = "Upload failed!"
                    job.binding.uploadButton.isEnabled = false
                    job.binding.selectImagesButton.isEnabled = true
                    task.exception?.message
                    task.exception!!.printStackTrace()
                }
            }
            else -> {
                val editor = owner as FaceSetEditor
                @Suppress("UNCHECKED_CAST")
                val bitmapRef = payload as Ref.ObjectRef<*>
                val outputFile = extra as File
                if (task.isSuccessful) {
                    @Suppress("UNCHECKED_CAST")
                    val locations = task.result as List<Face>
                    val metadata = editor.saveData
                    // faceSetId is read once before the loop, but faceSetCounter is read on each
                    // pass and grows with each extracted face: starting at 7 with two faces, the
                    // names come from (7, 0) and (7, 1) while the maps get 7 and then 8.
                    val faceSetId = metadata.faceSetCounter
                    locations.forEachIndexed { faceIndex, location ->
                        LimitTable.limits
                        val faceName = FaceSetUtils.formatFaceFileName(faceSetId, faceIndex)
                        @Suppress("UNCHECKED_CAST")
                        val faceData = FaceSetUtils.createFaceSetMaps(
                            editor,
                            (bitmapRef as Ref.ObjectRef<Bitmap>).element,
                            "",
                            location,
                            faceName,
                            editor.faceModelId,
                            metadata.faceSetCounter,
                            faceIndex,
                            2304,
                        )
                        // Only the first value of the first map is used; when it is missing, the
                        // counter does not advance and nothing is added.
                        val extracted = (faceData[0] as HashMap<*, *>?)?.values?.firstOrNull() as IaeExtractedFace?
                        if (extracted != null) {
                            // The face is stored under the current counter value, which then
                            // advances so the next face gets a new key.
                            metadata.extractedFaces.put(metadata.faceSetCounter, extracted)
                            metadata.faceSetCounter++
                            editor.faceList.add(extracted)
                            val recycler = editor.findViewById<RecyclerView>(R.id.face_editor_faces_list)
                            val faceRecyclerAdapter = recycler.adapter
                            faceRecyclerAdapter?.notifyItemInserted(metadata.extractedFaces.size - 1)
                            outputFile.path
                            metadata.extractedFaces.size
                        }
                    }
                } else {
                    // A failed detection still advances the counter, so the next call does not
                    // reuse this value.
                    editor.saveData.faceSetCounter++
                }
                // This runs on both success and failure, so busyStatus advances for every
                // processed item.
                editor.busyStatus.value = index + 1
            }
        }
    }
}
