/*
 * Reacts to each live update of one job document by reloading the queue, jobs and renrara tabs
 * and updating the activity's appConfig and registration fields. The jobStatus string picks the reaction,
 * and a missing or removed document clears the tracked job in the same way as ended or failed.
 */
package com.zalnotor.dfstudio.galberio0

import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio0.tabs.JobsTabFragment
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * EventListener that tracks job status changes in Firestore.
 */
class JobStatusListener(
    private val queueInfoTab: TabNavigationHome,
    private val jobsTab: JobsTabFragment,
    private val renraraTab: Renrara,
    private val activity: StudioMasterActivity,
    private val jobItem: DocumentSnapshot
) : EventListener<DocumentSnapshot> {

    override fun onEvent(snapshot: DocumentSnapshot?, exception: FirebaseFirestoreException?) {
        val documentSnapshot = snapshot

        if (exception != null) {
            // An error event returns without touching any tab or activity field.
            return
        }

        if (documentSnapshot == null || !documentSnapshot.exists()) {
            // Job no longer exists - clear state
            queueInfoTab.loaded = false
            queueInfoTab.initData()
            jobsTab.refreshJobs()
            renraraTab.loadJobs()
            activity.appConfig = null
            activity.registration?.remove()
            activity.viewModel.loadJobs()
            return
        }

        // appConfig is set to the jobItem given at construction, not to the snapshot from this event.
        activity.appConfig = jobItem
        // A missing field gives the string "null", which matches no case, so only appConfig changes.
        val status = documentSnapshot.get("jobStatus").toString()

        when (status) {
            "started" -> {
                // The loaded flag makes only the first started event reload the tabs. Later
                // started events only rebind the job, and only while versionCode is 0 or null.
                // With no itemBinding the method returns without binding.
                if (!queueInfoTab.loaded) {
                    queueInfoTab.loaded = true
                    queueInfoTab.initData()
                    jobsTab.refreshJobs()
                    renraraTab.loadJobs()
                } else if (activity.versionCode == 0 || activity.versionCode == null) {
                    queueInfoTab.bindJob(queueInfoTab.itemBinding ?: return, documentSnapshot)
                }
            }

            "ended", "failed" -> {
                queueInfoTab.loaded = false
                queueInfoTab.initData()
                jobsTab.refreshJobs()
                renraraTab.loadJobs()
                activity.appConfig = null
                activity.registration?.remove()
                activity.viewModel.loadJobs()
            }

            "not_started" -> {
            }

            "queued" -> {
                // queued reloads the tabs but leaves loaded as it was, so what a later started
                // event does still depends on the earlier value.
                queueInfoTab.initData()
                jobsTab.refreshJobs()
                renraraTab.loadJobs()
            }
        }
    }
}
