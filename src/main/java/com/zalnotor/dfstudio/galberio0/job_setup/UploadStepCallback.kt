/*
 * Routes results from the upload screen's storage and job lookups by branch. Branch 1 checks the
 * job status. For a multipleImage job it starts a storage lookup whose success comes back into
 * branch 0, which runs waitForUploads (deleting the job's old files, then starting the uploads) on
 * a GlobalScope coroutine. Branch 2 raises the upload
 * count by one, and any other branch sets a BooleanRef to true.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.ListResult
import com.zalnotor.dfstudio.galberio0.FailureListener
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UploadStepCallback(
    val owner: Any,
    val branch: Int
): Function1<Any?, Any?> {
    override fun invoke(result: Any?) {
        when (branch) {
            0 -> {
                val listRef = result as ListResult
                val upload = owner as JobSetupTabUpload
                GlobalScope.launch(start = CoroutineStart.DEFAULT) {
                    upload.waitForUploads(listRef)
                }
            }
            1 -> {
                val task = result as DocumentSnapshot
                val owner = owner as JobSetupTabUpload
                val status = task.get("jobStatus")
                // Any status other than "not_started" ends the screen. The three single-file types
                // set the count to 1, and multipleImage queries the job's storage path first.
                // Other upload types do nothing here.
                if (status != "not_started") {
                    owner.activity?.finish()
                } else if (owner.uploadType == "singleImage" || owner.uploadType == "singleVideo" || owner.uploadType == "singleVideoSmall" || owner.uploadType == "singleVideoLarge") {
                    owner.setUploadCount(1)
                } else if (owner.uploadType == "multipleImage") {
                    val storage = FirebaseStorage.getInstance()
                    val listRef =
                        storage.reference.child("/users/${owner.currentUser?.let { it.uid }}/jobs/${owner.jobId}")
                    listRef.listAll().addOnFailureListener(FailureListener(2))
                        .addOnSuccessListener(JobSetupSuccessListener(9, UploadStepCallback(owner,0)))
                }

            }
            2 -> {
                val owner = owner as JobSetupTabUpload
                owner.setUploadCount(owner.getUploadCount2() + 1)
                owner.selectedPaths.size
            }
            else -> {
                // This branch takes a Kotlin BooleanRef as owner, not the upload screen.
                val owner = owner as Ref.BooleanRef
                owner.element = true
            }
        }
    }
}
