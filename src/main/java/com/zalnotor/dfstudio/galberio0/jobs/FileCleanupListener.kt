/*
 * Runs after each deletion in a batch of faceset images. It removes the local copy of the item at
 * the one-based position, counts the deletion on the job, and once the count reaches the list size
 * it clears the list, releases the busy state and writes the remaining image list and its size to
 * the faceset document. sourceKey chooses between the extracted images (pendingItems) and the
 * source images (selectedItems).
 */
package com.zalnotor.dfstudio.galberio0.jobs

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.storage.StorageReference
import java.io.File
import kotlin.jvm.internal.Ref

class FileCleanupListener(
    val userStorageRef: Ref.ObjectRef<*>,
    val job: FacesetJob,
    val position: Int,
) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        @Suppress("UNCHECKED_CAST")
        val storageLocation = (userStorageRef as Ref.ObjectRef<StorageReference>).element.path

        val isExtracted = job.sourceKey == "extracted"
        val selected = job.selectedItems
        val pending = job.pendingItems

        // position is one-based, so position 1 names the first entry; a path that is not an
        // existing file is left alone.
        val resolvedFile = when {
            isExtracted -> File(job.facesetIdExtractedDir, pending[position - 1])
            else -> File(job.facesetIdSourceDir, selected[position - 1])
        }
        if (resolvedFile.isFile) {
            resolvedFile.absolutePath
            resolvedFile.delete()
        }

        // True while deleteCount is below the chosen list's size, and the count advances; with 3
        // selected items, the final branch runs on the callback that finds deleteCount already at
        // 3.
        val shouldFinish = when {
            job.sourceKey == "source" && job.deleteCount < selected.size -> {
                job.deleteCount++
                true
            }
            job.sourceKey == "extracted" && job.deleteCount < pending.size -> {
                job.deleteCount++
                true
            }
            else -> false
        }

        // A sourceKey that is neither source nor extracted also lands here at once.
        if (!shouldFinish) {
            job.deleteCount = 0
            job.refreshUi(false)

            val isExtractedSource = job.sourceKey == "extracted"
            val facesetDoc = job.facesetsRef
            when {
                // Each branch clears its list before writing and stores the jobState list with its
                // size as the count; the callback code is 2 for extracted and 3 for source.
                isExtractedSource -> {
                    pending.clear()
                    facesetDoc.document(job.facesetId).update(
                        "facesetPostExtractedImageList",
                        job.jobState.facesetPostExtractedImageList,
                        *arrayOf<Any>(
                            "facesetExtractedCount",
                            job.jobState.facesetPostExtractedImageList.size,
                        )
                    ).addOnSuccessListener(SuccessCallbackDispatcher(1, FacesetJobCallback(job, 2)))
                }
                else -> {
                    selected.clear()
                    facesetDoc.document(job.facesetId).update(
                        "facesetPreExtractedImageList",
                        job.jobState.facesetPreExtractedImageList,
                        *arrayOf<Any>(
                            "facesetSourceCount",
                            job.jobState.facesetPreExtractedImageList.size,
                        )
                    ).addOnSuccessListener(SuccessCallbackDispatcher(2, FacesetJobCallback(job, 3)))
                }
            }
        }
    }
}
