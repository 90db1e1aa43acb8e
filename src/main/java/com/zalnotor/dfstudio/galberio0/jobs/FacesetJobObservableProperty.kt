/*
 * Reacts to writes on one observed value of a FacesetJob and drives the faceset screen from them.
 * The kind given to the constructor picks the behaviour. For kind 0 the value is a 1-based index
 * into sourceItems, and that image is streamed to Firebase Storage. For kind 1 it is a 1-based
 * index of a stored image to drop from the job's URL lists and from storage. For kind 2 it is a
 * flag, and its first flip from false to true copies the saved URL lists into the on-screen item
 * lists. All three read and change the job's lists, counters and view binding directly, so writes
 * that trigger them belong on the thread that owns those views.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.net.Uri
import android.view.View
import android.widget.Toast
import app.billing.ThumbnailKt
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import app.faceset.FacesetImageItem
import java.io.InputStream
import kotlin.jvm.internal.Ref
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Observable state of a [FacesetJob]: kind 0 uploads the source image at the new index,
 * kind 1 removes the image at the new index, any other kind fills the image lists once set to true.
 */
@Suppress("UNCHECKED_CAST")
class FacesetJobObservableProperty<T>(val job: FacesetJob, val kind: Int) : ObservableProperty<T>((if (kind == 2) false else 0) as T) {
    /**
     * Runs after every assignment, even when the new value equals the old one, because no
     * beforeChange filter is defined; kinds 0 and 1 ignore a value of 0, so 0 is the idle state
     * they start in.
     */
    override fun afterChange(property: KProperty<*>, oldValue: T, newValue: T) {
        when (kind) {
            0 -> {
            val oldV = oldValue as Int
            val newV = newValue as Int
            val job = this.job
                if (newV != 0) {
                    if (newV <= job.sourceItems.size) {
                        if (job.sourceItems.isNotEmpty() && job.isFacesetLoaded2() && job.facesetId != "") {
                            if (!job.facesetLoaded) {
                                if (newV != 0) {
                                    if (newV <= job.sourceItems.size) {
                                        if (job.sourceItems.isNotEmpty() && job.isFacesetLoaded2() && job.facesetId != "") {
                                            val storageRef = FirebaseStorage.getInstance().reference
                                            // Uploads go under
                                            // /users/<userId>/facesets/<facesetId>/source; the
                                            // userId is currentUser's uid.
                                            val withPath = storageRef.child("/users/" + job.currentUser.uid + "/facesets/" + job.facesetId + "/source")
                                            // The index is 1-based: with three source items, a
                                            // value of 2 reads sourceItems[1], and each item is a
                                            // URI string.
                                            val storageRef2 = job.sourceItems[newV - 1] as String
                                            val uri = Uri.parse(storageRef2)
                                            var inputStream: InputStream?
                                            try {
                                                inputStream =
                                                    job.contentResolver.openInputStream(uri)
                                            } catch (e: Exception) {
                                                // A throwing open is treated like a null stream, so
                                                // both fall into the same failure branch below.
                                                uri.toString()
                                                inputStream = null
                                            }
                                            if (inputStream == null) {
                                                // While fewer uploads are counted than there are
                                                // source items, an unreadable item only bumps the
                                                // count by one and is skipped.
                                                if (job.uploadCount < job.sourceItems.size) {
                                                    job.uploadCount = job.uploadCount + 1
                                                } else if (job.pendingCount == 0) {
                                                    job.binding.uploadButton.isEnabled = true
                                                    job.binding.selectImagesButton.isEnabled = true
                                                    job.binding.uploadStatusText.text = "Uploaded error! Image could not be processed. Please try another image."
                                                    // Submit is allowed only if extracted items stay
                                                    // under 500, extracted plus source items together
                                                    // stay under 500, and there is at least one source
                                                    // item; e.g. 300 extracted and 250 source gives 550,
                                                    // so submit is disabled and the over-limit toast
                                                    // shows.
                                                    if (job.jobItems.size < 500) {
                                                        if (job.jobItems.size + job.facesetItems.size < 500) {
                                                            if (job.facesetItems.size < 1) {
                                                                Toast.makeText(job, "Images less than 500. Please upload images to submit.", Toast.LENGTH_SHORT).show()
                                                                job.facesetItems.size
                                                                job.binding.submitJobButton.isEnabled = false
                                                            } else {
                                                                if (!job.facesetLoaded) {
                                                                    job.binding.submitJobButton.isEnabled = true
                                                                }
                                                                // With items left to submit, the upload batch is
                                                                // reset: the count goes to zero, sourceItems is
                                                                // emptied, progress is hidden and the upload button
                                                                // is turned off.
                                                                job.uploadCount = 0
                                                                job.sourceItems.clear()
                                                                job.binding.progressBar.visibility = View.INVISIBLE
                                                                job.binding.selectionText.text = ""
                                                                job.binding.uploadButton.isEnabled = false
                                                            }
                                                        } else {
                                                            Toast.makeText(job, "Images more than 500. Please delete some from set to submit.", Toast.LENGTH_SHORT).show()
                                                            job.binding.submitJobButton.isEnabled = false
                                                        }
                                                    } else {
                                                        Toast.makeText(job, "Images more than 500. Please delete some from set to submit.", Toast.LENGTH_SHORT).show()
                                                        job.binding.submitJobButton.isEnabled = false
                                                    }
                                                } else {
                                                    // When the count is at its end but pendingCount is
                                                    // not zero, the faceset path for facesetId is given
                                                    // the pre-extracted URL list and the current source
                                                    // item count with the field names
                                                    // facesetPreExtractedImageList and
                                                    // facesetSourceCount; success goes to
                                                    // FacesetJobCallback kind 11 wrapped by
                                                    // SuccessCallbackDispatcher kind 10.
                                                    job.firestore.collection("/users/" + job.currentUser.uid + "/facesets/").document(job.facesetId).update("facesetPreExtractedImageList", job.jobState.facesetPreExtractedImageList, "facesetSourceCount", job.facesetItems.size).addOnSuccessListener(
                                                        SuccessCallbackDispatcher(10, FacesetJobCallback(job, 11))
                                                    )
                                                }
                                            } else {
                                                val fileName = ThumbnailKt.getFileName(job, uri)
                                                // A readable stream is uploaded as the source folder
                                                // plus the file name, and UploadResultListener
                                                // receives this item's index, file name and URI.
                                                withPath.child(fileName).putStream(inputStream).addOnCompleteListener(UploadResultListener(job, newV, fileName, uri))
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            1 -> {
            val oldV = oldValue as Int
            val newV = newValue as Int
            val job = this.job
                if (newV != 0) {
                    if (!job.facesetLoaded) {
                        // Each source key checks its own list: "source" needs the index within
                        // selectedItems, and "extracted" needs it within pendingItems; any other
                        // key skips both checks and takes the extracted branch below.
                        if ((job.sourceKey != "source" || (newV <= job.selectedItems.size && job.selectedItems.isNotEmpty())) && (job.sourceKey != "extracted" || (newV <= job.pendingItems.size && job.pendingItems.isNotEmpty())) && newV != 0 && job.isFacesetLoaded2() && job.facesetId != "") {
                            val photoRef = Ref.ObjectRef<StorageReference>()
                            if (job.sourceKey == "source") {
                                // The storage object for a source image sits in the faceset's
                                // source folder and is named by the selected item.
                                photoRef.element = FirebaseStorage.getInstance().reference.child("/users/" + job.currentUser.uid + "/facesets/" + job.facesetId + "/source/" + job.selectedItems[newV - 1])
                                var isItemRemovedAtIdx = -1
                                // Finds the entry whose URL ends in that file name; the loop never
                                // stops early, so the last match wins, and with no match the index
                                // stays -1.
                                job.jobState.facesetPreExtractedImageList.indices.forEach { idx ->
                                    val uri = Uri.parse(job.jobState.facesetPreExtractedImageList[idx])
                                    if (uri.lastPathSegment == job.selectedItems[newV - 1]) {
                                        isItemRemovedAtIdx = idx
                                    }
                                }
                                // With no match, or on an empty list, removeAt throws and the
                                // exception is swallowed, leaving the list unchanged.
                                try {
                                    job.jobState.facesetPreExtractedImageList.removeAt(isItemRemovedAtIdx)
                                } catch (e: Exception) {
                                    e.message
                                }
                            } else {
                                // Extracted images live in the extracted subfolder and are matched
                                // against facesetPostExtractedImageList the same way, with the
                                // same last-match and no-match rules.
                                photoRef.element = FirebaseStorage.getInstance().reference.child("/users/" + job.currentUser.uid + "/facesets/" + job.facesetId + "/extracted/" + job.pendingItems[newV - 1])
                                var isItemRemovedAtIdx = -1
                                job.jobState.facesetPostExtractedImageList.indices.forEach { idx ->
                                    val uri = Uri.parse(job.jobState.facesetPostExtractedImageList[idx])
                                    if (uri.lastPathSegment == job.pendingItems[newV - 1]) {
                                        isItemRemovedAtIdx = idx
                                    }
                                }
                                try {
                                    job.jobState.facesetPostExtractedImageList.removeAt(isItemRemovedAtIdx)
                                } catch (e: Exception) {
                                    e.message
                                }
                            }
                            // The ObjectRef itself, not its value, goes to FileCleanupListener
                            // along with the job and the index, so the listener sees the reference
                            // chosen above.
                            photoRef.element.delete().addOnCompleteListener(FileCleanupListener(photoRef, job, newV))
                        }
                    }
                }
            }
            else -> {
            val oldV = oldValue as Boolean
            val newV = newValue as Boolean
            val job = this.job
                // Only a change from false to true fills the lists; setting true again, or setting
                // false, does nothing, so the saved URLs are not added twice.
                if (!oldV && newV) {
                    job.jobState.facesetPreExtractedImageList.forEach {
                        val uri = Uri.parse(it)
                        // Source entries carry the URL in the fifth argument and false in the
                        // last, while extracted ones put it in the fourth with true; the file name
                        // is the URL's last path segment, which must be non-null or the !! throws.
                        job.facesetItems.add(FacesetImageItem(job.facesetId, job.facesetName, uri.lastPathSegment!!, "", it, false))
                        if (job.binding.sourceRecyclerView.adapter != null) {
                            val imageAdapter = job.binding.sourceRecyclerView.adapter!!
                            // When an adapter is attached, each new row's position, the last index
                            // of the list just grown, is passed to notifyItemInserted.
                            imageAdapter.notifyItemInserted(job.facesetItems.size - 1)
                        }
                    }
                    job.jobState.facesetPostExtractedImageList.forEach {
                        val uri = Uri.parse(it)
                        job.jobItems.add(FacesetImageItem(job.facesetId, job.facesetName, uri.lastPathSegment!!, it, "", true))
                        if (job.binding.extractedRecyclerView.adapter != null) {
                            val jobItems = job.binding.extractedRecyclerView.adapter!!
                            jobItems.notifyItemInserted(job.jobItems.size - 1)
                        }
                    }
                    // The tab labels show the saved list sizes, e.g. "Source (12)" for twelve
                    // pre-extracted URLs.
                    job.binding.sourceTabButton.text = "Source (${job.jobState.facesetPreExtractedImageList.size})"
                    job.binding.extractedTabButton.text = "Extracted (${job.jobState.facesetPostExtractedImageList.size})"
                    // This is the same 500-item submit rule as the upload path, but with no
                    // toasts.
                    if (job.jobItems.size < 500) {
                        if (job.jobItems.size + job.facesetItems.size < 500) {
                            if (job.facesetItems.size < 1) {
                                job.facesetItems.size
                                job.binding.submitJobButton.isEnabled = false
                            } else {
                                if (!job.facesetLoaded) {
                                    job.binding.submitJobButton.isEnabled = true
                                }
                            }
                        } else {
                            job.binding.submitJobButton.isEnabled = false
                        }
                    } else {
                        job.binding.submitJobButton.isEnabled = false
                    }
                    if (!job.facesetLoaded) {
                        job.binding.progressBar.visibility = View.INVISIBLE
                    }
                    // Clicking the extracted tab and then the source tab runs both tabs' click
                    // handlers and leaves source as the last one clicked.
                    job.binding.extractedTabButton.performClick()
                    job.binding.sourceTabButton.performClick()
                }
            }
        }
    }
}
