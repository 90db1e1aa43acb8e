/*
 * Reacts to each live update of one job document by reloading the queue, jobs and renrara tabs
 * and updating the activity's helper and settings fields. The jobStatus string picks the reaction,
 * and a missing or removed document clears the tracked job in the same way as ended or failed.
 */
package com.zalnotor.dfstudio.galberio0

import app.firestore.FirestoreListener2
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio0.tabs.JobsTabFragment
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import com.google.firebase.firestore.FirebaseFirestoreException

/**
 * FirestoreListener2 that tracks job status changes in Firestore.
 */
class JobStatusListener(
    private val queueInfoTab: TabNavigationHome,
    private val jobsTab: JobsTabFragment,
    private val renraraTab: Renrara,
    private val activity: StudioMasterActivity,
    private val jobItem: L4.f_2
) : FirestoreListener2 {

    override fun onEvent(snapshot: Any?, exception: FirebaseFirestoreException?) {
        val documentSnapshot = snapshot as L4.f_2?

        if (exception != null) {
            // An error event returns without touching any tab or activity field.
            return
        }

        if (documentSnapshot == null || !documentSnapshot.a()) {
            // Job no longer exists - clear state
            queueInfoTab.loaded = false
            queueInfoTab.initData()
            jobsTab.refreshJobs()
            renraraTab.loadJobs()
            activity.helper = null
            activity.settings?.a()
            activity.viewModel.h()
            return
        }

        // helper is set to the jobItem given at construction, not to the snapshot from this event.
        activity.helper = jobItem
        // A missing field gives the string "null", which matches no case, so only helper changes.
        val status = documentSnapshot.b("jobStatus").toString()

        when (status) {
            "started" -> {
                // The loaded flag makes only the first started event reload the tabs. Later
                // started events only rebind the job, and only while pendingVersion is 0 or null.
                // With no itemBinding the method returns without binding.
                if (!queueInfoTab.loaded) {
                    queueInfoTab.loaded = true
                    queueInfoTab.initData()
                    jobsTab.refreshJobs()
                    renraraTab.loadJobs()
                } else if (activity.pendingVersion == 0 || activity.pendingVersion == null) {
                    queueInfoTab.bindJob(queueInfoTab.itemBinding ?: return, documentSnapshot)
                }
            }

            "ended", "failed" -> {
                queueInfoTab.loaded = false
                queueInfoTab.initData()
                jobsTab.refreshJobs()
                renraraTab.loadJobs()
                activity.helper = null
                activity.settings?.a()
                activity.viewModel.h()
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
