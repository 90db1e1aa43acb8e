/*
 * Reacts to each event on an active job's document and passes the new state to the home queue,
 * jobs and store fragments reached through the ActiveJobHandler. A missing document, or an ended
 * or failed status, clears the active job and removes the activity's job listener registration
 * before calling getJobHandler().refresh(). A queued status only refreshes the three fragments,
 * and a started status marks the home fragment busy the first time it arrives. The job stored on
 * the activity is mapped from the snapshot given to the constructor.
 */
package app.studio;

import app.download.JobItemFireStore;

import c.c.d.y.k_2;
import c.c.d.y.l_2;
import c.c.d.y.p;
import c.c.d.y.u;

import com.zalnotor.dfstudio.galberio0.StudioMasterActivity$ActiveJobHandler;

import m.m.c.g;

public final class JobStatusListener<T> implements l_2 {
    /**
     * Document passed at construction; it is mapped to JobItemFireStore on every non-error event,
     * even when the delivered snapshot differs.
     */
    public final k_2 snapshot;
    public final StudioMasterActivity$ActiveJobHandler listener;

    @Override
    public final void a(Object obj, p error) {
        k_2 documentSnapshot = (k_2) obj;
        // An error leaves all fragment and activity state unchanged.
        if (error != null) {
            g.d("master.JobHandler", "tag");
            return;
        } else if (documentSnapshot == null || !documentSnapshot.a()) {
            g.d("master.JobHandler", "tag");
            this.listener.homeQueueFragment.hasActiveJob = false;
            this.listener.homeQueueFragment.refreshQueueInfo();
            this.listener.jobsFragment.formatDuration();
            this.listener.storeFragment.refreshJobStatus();
            this.listener.activity.activeJob = null;
            // The registration is removed, when present, before getJobHandler().refresh() is
            // called.
            u registration = this.listener.activity.jobListenerRegistration;
            if (registration != null) {
                registration.remove();
            }
            this.listener.activity.getJobHandler().refresh();
            return;
        } else {
            this.listener.activity.activeJob = this.snapshot.g(JobItemFireStore.class);
            JobItemFireStore jobItemFireStore = this.listener.activity.activeJob;
            // Mapping can yield null; the document id is copied into the job with setJobId only
            // when it does not.
            if (jobItemFireStore != null) {
                String jobId = this.snapshot.f();
                g.c(jobId, "activeJobDocument.id");
                jobItemFireStore.setJobId(jobId);
            }
            u jobRegistration;
            // String.valueOf turns a missing status into "null", which hits default and returns
            // without reaching the final tag call.
            switch (String.valueOf(documentSnapshot.d("jobStatus"))) {
                case "ended":
                    g.d("master.JobHandler", "tag");
                    this.listener.homeQueueFragment.hasActiveJob = false;
                    this.listener.homeQueueFragment.refreshQueueInfo();
                    this.listener.jobsFragment.formatDuration();
                    this.listener.storeFragment.refreshJobStatus();
                    this.listener.activity.activeJob = null;
                    jobRegistration = this.listener.activity.jobListenerRegistration;
                    if (jobRegistration == null) {
                        this.listener.activity.getJobHandler().refresh();
                        break;
                    }
                    jobRegistration.remove();
                    this.listener.activity.getJobHandler().refresh();
                    break;
                case "failed":
                    g.d("master.JobHandler", "tag");
                    this.listener.homeQueueFragment.hasActiveJob = false;
                    this.listener.homeQueueFragment.refreshQueueInfo();
                    this.listener.jobsFragment.formatDuration();
                    this.listener.storeFragment.refreshJobStatus();
                    this.listener.activity.activeJob = null;
                    jobRegistration = this.listener.activity.jobListenerRegistration;
                    if (jobRegistration == null) {
                        this.listener.activity.getJobHandler().refresh();
                        break;
                    }
                    jobRegistration.remove();
                    this.listener.activity.getJobHandler().refresh();
                    break;
                // not_started changes no state but still reaches the tag call after the switch.
                case "not_started":
                    break;
                case "queued":
                    this.listener.homeQueueFragment.refreshQueueInfo();
                    this.listener.jobsFragment.formatDuration();
                    this.listener.storeFragment.refreshJobStatus();
                    break;
                case "started":
                    g.d("master.JobHandler", "tag");
                    // On the first started event hasActiveJob flips to true and the fragments
                    // refresh; later started events go on to the cachedVersion check.
                    if (!this.listener.homeQueueFragment.hasActiveJob) {
                        this.listener.homeQueueFragment.hasActiveJob = true;
                        this.listener.homeQueueFragment.refreshQueueInfo();
                        this.listener.jobsFragment.formatDuration();
                        this.listener.storeFragment.refreshJobStatus();
                        boolean hasActiveJob = this.listener.homeQueueFragment.hasActiveJob;
                        break;
                    } else if ((this.listener.activity.cachedVersion == null
                            || this.listener.activity.cachedVersion.intValue() != 0)
                            && this.listener.activity.cachedVersion != null) {
                        return;
                    } else {
                        this.listener.homeQueueFragment.activeJob = documentSnapshot.g(JobItemFireStore.class);
                        JobItemFireStore homeActiveJob = this.listener.homeQueueFragment.activeJob;
                        if (homeActiveJob != null) {
                            String documentId = documentSnapshot.f();
                            g.c(documentId, "documentSnapshot.id");
                            homeActiveJob.setJobId(documentId);
                            this.listener.homeQueueFragment.updateActiveJobView(null, null);
                            return;
                        }
                        return;
                    }
                default:
                    return;
            }
            g.d("master.JobHandler", "tag");
        }
    }

    public JobStatusListener(StudioMasterActivity$ActiveJobHandler jobHandler, k_2 activeJobDocument) {
        this.listener = jobHandler;
        this.snapshot = activeJobDocument;
    }
}
