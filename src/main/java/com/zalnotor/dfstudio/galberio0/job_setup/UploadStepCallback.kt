/*
 * Routes results from the upload screen's storage and job lookups by branch. Branch 1 checks the
 * job status. For a multipleImage job it starts a storage lookup whose success comes back into
 * branch 0, which runs uploadFileBlock on a GlobalScope coroutine. Branch 2 raises the upload
 * count by one, and any other branch sets a BooleanRef to true.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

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
                val listRef = result as com.google.firebase.storage.f_2
                val upload = owner as JobSetupTabUpload
                GlobalScope.launch(start = CoroutineStart.DEFAULT) {
                    uploadFileBlock(listRef, upload)
                }
            }
            1 -> {
                val task = result as L4.f_2
                val owner = owner as JobSetupTabUpload
                val status = task.b("jobStatus")
                // Any status other than "not_started" ends the screen. The three single-file types
                // set the count to 1, and multipleImage queries the job's storage path first.
                // Other upload types do nothing here.
                if (status != "not_started") {
                    owner.l()?.finish()
                } else if (owner.uploadType == "singleImage" || owner.uploadType == "singleVideo" || owner.uploadType == "singleVideoSmall" || owner.uploadType == "singleVideoLarge") {
                    owner.setUploadCount(1)
                } else if (owner.uploadType == "multipleImage") {
                    val storage = com.google.firebase.storage.d_2.c()
                    val listRef =
                        storage.e().a("/users/${owner.currentUser?.let { (it as k4.d_2).b.a }}/jobs/${owner.jobId}")
                    listRef.i().addOnFailureListener(FailureListener(2))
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
