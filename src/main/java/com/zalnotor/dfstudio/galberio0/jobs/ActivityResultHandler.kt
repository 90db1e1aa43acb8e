/*
 * Receives activity results for two hosts, chosen by the type code, and casts the host to match.
 * For UPLOAD_IMAGE it rebuilds FacesetJob.sourceItems from the picked URIs, skipping any already
 * in facesetPreExtractedImageList. Each new URI is passed to ThumbnailKt.createThumbnail with
 * facesetIdSourceDir, and the upload button and selection text are updated. The upload itself
 * starts later, from JobClickListener's SUBMIT_IMAGES_VALIDATION. Any other code treats the host
 * as a JobSingleImagePreviewPopUp. That path either starts a download handled by StudioJobCallback
 * for the returned URI or deletes that document.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.provider.DocumentsContract
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatActivity
import app.billing.ThumbnailKt
import com.zalnotor.dfstudio.galberio0.StudioJobCallback
import com.google.firebase.storage.FirebaseStorage

class ActivityResultHandler constructor(
    val host: AppCompatActivity, val type: Int
) : ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        when (type) {
            UPLOAD_IMAGE -> {
                val job = host as FacesetJob
                // Only RESULT_OK is handled; any other result leaves sourceItems and the UI
                // unchanged.
                when (result.resultCode) {
                    RESULT_OK -> {
                        val items = job.sourceItems
                        // Each pick starts from an empty list, so a new selection replaces the
                        // previous one.
                        items.clear()
                        val resultData = result.data
                        val clipData = resultData?.clipData
                        var count = 0
                        var ignoreCount = 0
                        if (clipData != null) {
                            val size = clipData.itemCount
                            for (i in 0 until size) {
                                val uri = clipData.getItemAt(i).uri
                                // Keeps read and write access across restarts where the provider
                                // allows it; failures are ignored and the file is still used.
                                try {
                                    job.contentResolver
                                        .takePersistableUriPermission(
                                            uri,
                                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                    or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                        )
                                } catch (ex: Exception) {
                                }
                                // Duplicates are matched by file name, the name an upload stores
                                // in the list. For example, with 5 picks of which 2 are already
                                // present, count ends at 3 and ignoreCount at 2.
                                if (job.jobState.facesetPreExtractedImageList.contains(
                                        ThumbnailKt.getFileName(job, uri)
                                    )) {
                                    uri.toString()
                                    ignoreCount++
                                    continue
                                }
                                ThumbnailKt.createThumbnail(
                                    job, uri, job.facesetIdSourceDir
                                )
                                items.size
                                items.add(uri.toString())
                                count++
                            }
                        } else {
                            // The single-pick path takes no persistable permission, and a
                            // duplicate only shows a toast, so ignoreCount stays 0.
                            val uri = resultData?.data
                            if (uri != null) {
                                if (job.jobState.facesetPreExtractedImageList.contains(
                                        ThumbnailKt.getFileName(job, uri)
                                    )) {
                                    Toast.makeText(job, "Already selected this file", Toast.LENGTH_SHORT).show()
                                } else {
                                    ThumbnailKt.createThumbnail(
                                        job, uri, job.facesetIdSourceDir
                                    )
                                    items.size
                                    items.add(uri.toString())
                                    count++
                                }
                            }
                        }
                        // With nothing new, the upload button keeps its previous state and only
                        // the message changes.
                        if (count > 0) {
                            job.binding.uploadButton.isEnabled = true
                            job.binding.uploadButton.visibility = View.VISIBLE
                            if (ignoreCount > 0) {
                                // items.size equals count here, since the list was cleared at the
                                // start.
                                job.binding.selectionText.text = "Selected ${items.size} file(s), " +
                                        "skipped $ignoreCount existing file(s)"
                            } else {
                                job.binding.selectionText.text = "Selected ${items.size} file(s)"
                            }
                            job.binding.selectionText.visibility = View.VISIBLE
                        } else {
                            job.binding.selectionText.text = "You have already uploaded this file"
                        }

                    }
                }
            }
            else -> {
                val previewPopUp = host as JobSingleImagePreviewPopUp
                when (result.resultCode) {
                    RESULT_OK -> {
                        val resultData = result.data
                        val uri = resultData?.data
                        val contentResolver = previewPopUp.contentResolver

                        // A download starts only when uri, contentResolver, storageRefString and
                        // itemPosition are all present. The chain built from storageRefString sends its result to
                        // StudioJobCallback mode 2 through dispatcher code 13.
                        if (uri != null && contentResolver != null && previewPopUp.storageRefString != null && previewPopUp.itemPosition != null) {
                            Toast.makeText(previewPopUp, "Download started!", Toast.LENGTH_SHORT).show()
                            val phyPath = FirebaseStorage.getInstance().reference.child(previewPopUp.storageRefString!!)
                            phyPath.metadata.addOnSuccessListener(
                                SuccessCallbackDispatcher(
                                    13,
                                    StudioJobCallback(
                                        contentResolver,
                                        uri,
                                        phyPath,
                                        previewPopUp,
                                        2
                                    )
                                )
                            )
                            // Returning skips the delete below, so the delete runs only when no
                            // download was started.
                            return
                        }
                        if (contentResolver != null && uri != null) {
                            DocumentsContract.deleteDocument(contentResolver, uri)
                        }
                    }
                }
            }
        }
    }

    /**
     * SINGLE_IMAGE_PREVIEW is never compared directly; every code other than UPLOAD_IMAGE takes
     * the preview path.
     */
    companion object {
        const val UPLOAD_IMAGE = 0
        const val SINGLE_IMAGE_PREVIEW = 1
    }
}
