/*
 * Handles the completion of Firestore job queries for the Renrara screen, and paramId picks the
 * branch. Code 1 scans every job document for a waiting one, updates the job UI and may show a
 * limit or busy dialog. Code 2 opens setup for a single fetched document. Code 0 deletes the first
 * matched job in a background coroutine. Any other code opens setup for the first query result
 * unless it is a faceset extraction or already started. Every path that finds nothing usable falls
 * back to parent.loadJobs.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import com.zalnotor.dfstudio.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class JobQueryCompleteListener<T>(private val parent: Renrara, private val paramId: Int) : OnCompleteListener<T> {

    @OptIn(DelicateCoroutinesApi::class)
    override fun onComplete(task: Task<T>) {
        if (paramId == 1) {
            // task.result throws for a failed task, so a failed query leaves the branch early.
            if (!task.isSuccessful) return
            val querySnapshot = task.result!!
            val documents = (querySnapshot as QuerySnapshot).documents
            if (documents.isEmpty()) {
                parent.updateJobUi(null)
                return
            } else {
                val totalJobs = documents.size
                val waitingStates = arrayOf("queued", "started", "not_started")
                var doc: DocumentSnapshot? = null
                var completedCount = 0

                // Tally up completed jobs & find an active one
                for (document in documents) {
                    val jobStatus = document["jobStatus"].toString()
                    // Later waiting documents overwrite earlier ones, so doc ends up as the last
                    // one in query order. For example, the statuses [queued, finished, started]
                    // leave doc as the started job and completedCount at 1.
                    if (waitingStates.contains(jobStatus)) {
                        doc = document
                    } else {
                        completedCount++
                    }
                }

                // No active job found, but still might have hit the job limit
                if (doc == null) {
                    parent.updateJobUi(null)
                    // Every document that is not waiting counts toward the limit, so 10 such jobs
                    // with none waiting bring up the dialog, while 9 do not.
                    if (completedCount >= 10) {
                        // If getString throws, a literal English message is shown instead, and the
                        // later dialogs follow the same pattern.
                        try {
                            Renrara.showDialog(parent, parent.getString(R.string.job_limit))
                        } catch (e: Exception) {
                            Renrara.showDialog(parent,
                                "Users are limited to 10 jobs. " +
                                        "Please delete some from the Jobs tab and refresh to continue."
                            )
                        }
                    }
                    return
                }

                // Found an active job doc, inspect it
                val isFacesetExtract = (doc["jobType"].toString() == "facesetExtract")
                val isStarted = (doc["jobStatus"].toString() == "started")

                // Faceset extraction is tested first, so a started facesetExtract job clears the
                // job UI. Only other started jobs are shown with the busy dialog.
                when {
                    isFacesetExtract -> {
                        parent.updateJobUi(null)
                        try {
                            val prompt = parent.getString(R.string.faceset_extraction)
                            Renrara.showDialog(parent, prompt)
                        } catch (e: Exception) {
                            Renrara.showDialog(parent,
                                "You have a faceset queued for extraction. You will not be able " +
                                        "to create any jobs. You can still create a new faceset or edit others."
                            )
                        }
                    }

                    isStarted -> {
                        parent.updateJobUi(doc)
                        try {
                            val prompt = parent.getString(R.string.job_active)
                            Renrara.showDialog(parent, prompt)
                        } catch (e: Exception) {
                            Renrara.showDialog(parent,
                                "You already have a job active. Please wait for that job to be completed."
                            )
                        }
                    }

                    else -> {
                        parent.updateJobUi(doc)
                    }
                }
            }

        } else {
            // Codes other than 0, 1 and 2 get here, and only the first document of the result is
            // examined, while a null or empty result reloads the job list.
            if (paramId != 0 && paramId != 2) {
                val querySnapshot = if (task.isSuccessful) task.result as QuerySnapshot? else null
                val documents = querySnapshot?.documents
                if (documents.isNullOrEmpty()) {
                    parent.loadJobs()
                    return
                }

                val document = documents[0]
                if (!document.exists()) {
                    parent.loadJobs()
                    return
                }

                val isFacesetExtract = (document["jobType"].toString() == "facesetExtract")
                if (isFacesetExtract) {
                    // If its jobType is facesetExtract, we effectively just reload jobs
                    parent.loadJobs()
                    return
                }

                val isStarted = (document["jobStatus"].toString() == "started")
                if (isStarted) {
                    // If already started, we again simply reload
                    parent.loadJobs()
                    return
                }

                // Otherwise we build/show the job setup
                val docId = document.id
                // Reached only when the first document exists and is neither a faceset extraction
                // nor started.
                parent.openJobSetup(document)
                return
            } else if (paramId == 2) {
                // Code 2 expects a single DocumentSnapshot, and a failed task or a missing
                // document reloads the job list.
                if (task.isSuccessful) {
                    val snapshot = task.result!!
                    if ((snapshot as DocumentSnapshot).exists()) {
                        val docResult = task.result as DocumentSnapshot
                        parent.openJobSetup(docResult)
                        return
                    }
                }
                parent.loadJobs()
            } else {
                if (task.isSuccessful) {
                    val snapshot = task.result!!
                    // Code 0 deletes only the first match, in a GlobalScope coroutine that is tied
                    // to no screen lifecycle, and it does not call loadJobs. A failed task or an
                    // empty result falls through to loadJobs.
                    if (!(snapshot as QuerySnapshot).isEmpty) {
                        val firstResult = task.result!!
                        val docId = (firstResult as QuerySnapshot).documents[0].id
                        // Remove the matched job in the background
                        GlobalScope.launch {
                            parent.deleteJob(docId)
                        }
                        return
                    }
                }
                parent.loadJobs()
            }
        }
    }
}
