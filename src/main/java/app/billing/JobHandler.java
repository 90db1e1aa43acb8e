/*
 * Keeps one shared job-status object per process, created through the nested factory's getInstance
 * and stored in the static instance field. The constructor sets eight value holders of type p to
 * defaults: 201 for statusCode, "2" for jobVersion and empty strings for the rest. resetJobState
 * writes those same defaults back. loadUserJobs reads the signed-in user's users/<uid>/jobs
 * documents whose jobStatus is queued, started or not_started. When that read finishes, it either
 * publishes the first document through getJobs, or clears the jobs holder and resets the state.
 */
package app.billing;

import android.app.Application;

import c.c.b.c.m.j_2;
import c.c.b.c.m.l_2;
import c.c.d.q.g0.j0;
import c.c.d.q.q;
import c.c.d.y.k_2;
import c.c.d.y.y;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import j.o.p;

import m.m.c.g;

import java.util.ArrayList;
import java.util.Collection;

public final class JobHandler {

    /**
     * The single factory; its constructor ignores its argument, so null is passed.
     */
    public static final JobHandlerFactory factory = new JobHandlerFactory(null);
    /**
     * Written only inside getInstance under the factory's lock, and read there without the lock
     * once it is set.
     */
    public static JobHandler instance;

    public final p<Integer> statusCode;
    public final p<String> jobType;
    public final p<String> jobLabel;
    public final p<String> jobDetail;
    public final p<String> jobVersion;
    public final p<String> jobMessage;
    public final p<String> jobError;
    public final p<String> jobState;

    /**
     * getJobs reads its value; the constructor builds it from JobsLiveDataSupplier.instance.
     */
    public final m.b jobsLazy;

    public final FirebaseFirestore firestore;

    public static final class JobHandlerFactory {

        public JobHandlerFactory(m.m.c.e marker) {
        }

        /**
         * Double-checked creation: the outer null test avoids locking once a handler exists. The
         * inner test stops two threads that both saw null from building two handlers.
         */
        public final JobHandler getInstance(Application app) {
            JobHandler jobHandler;
            g.d(app, "app");
            if (instance == null) {
                synchronized (this) {
                    jobHandler = instance;
                    if (jobHandler == null) {
                        jobHandler = new JobHandler(app, null);
                        instance = jobHandler;
                    }
                }
            } else {
                jobHandler = instance;
            }
            return jobHandler;
        }
    }

    /**
     * Takes the default Firestore instance and gives each holder the same default that
     * resetJobState restores; neither argument is used.
     */
    public JobHandler(Application app, m.m.c.e marker) {
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.b();
        g.c(firebaseFirestore, "FirebaseFirestore.getInstance()");
        this.firestore = firebaseFirestore;
        this.jobsLazy = c.c.d.g0.l0.d.b0(JobsLiveDataSupplier.instance);

        this.statusCode = new p<Integer>(Integer.valueOf(201));
        this.jobType = new p<String>("");
        this.jobLabel = new p<String>("");
        this.jobDetail = new p<String>("");
        this.jobVersion = new p<String>("2");
        this.jobMessage = new p<String>("");
        this.jobError = new p<String>("");
        this.jobState = new p<String>("");
    }

    /**
     * Returns at once when no user is signed in. Otherwise results arrive later in the completion
     * listener, so callers must watch getJobs rather than expect a value on return.
     */
    public final void loadUserJobs() {
        q firebaseUser = FirebaseAuth.getInstance().f;
        if (firebaseUser != null) {
            // Newest job of the signed-in user that is still queued, started or not started
            j_2<y> userJobQuery =
                    c.b.b.a.a.G(c.b.b.a.a.u("users/"), ((j0) firebaseUser).r.q, "/jobs", this.firestore, "firebaseFirestore.collec\u2026{firebaseUser.uid}/jobs\")")
                            .n("jobStatus", m.j.a.a(new String[]{"queued", "started", "not_started"})).f(1L).c();
            userJobQuery.e(l_2.a, new c.c.b.c.m.e<y>() {
                @Override
                public final void a(j_2<y> task) {
                    g.d(task, "userJobQuery");
                    y res;
                    // If the task failed, reading its result throws and the listener returns
                    // without touching any holder, so the previous job and state stay as they
                    // were.
                    try {
                        res = task.n();
                    } catch (RuntimeException e) {
                        return;
                    }
                    g.b(res);
                    Collection documents = res.d();
                    g.c(documents, "userJobQuery.result!!.documents");
                    // An empty result means the user has no open job: the jobs holder gets null
                    // and every state holder returns to its default.
                    if (!(!documents.isEmpty())) {
                        JobHandler.this.getJobs().j(null);
                        JobHandler.this.resetJobState();
                        return;
                    }
                    // Only the first document is published; any others in the result are ignored.
                    ArrayList jobs = (ArrayList) documents;
                    jobs.size();
                    g.d("JobHandler", "tag");
                    String.valueOf(((k_2) jobs.get(0)).d("jobType"));
                    String.valueOf(((k_2) jobs.get(0)).d("jobStatus"));
                    g.d("JobHandler", "tag");
                    ((p) JobHandler.this.getJobs()).j(jobs.get(0));
                }
            });
        }
    }

    /**
     * Every call returns the holder kept by jobsLazy, built from JobsLiveDataSupplier.
     */
    public final p<k_2> getJobs() {
        return (p) this.jobsLazy.getValue();
    }

    /**
     * Restores exactly the constructor defaults, for example statusCode back to 201 and jobVersion
     * to "2".
     */
    public final void resetJobState() {
        this.statusCode.j(201);
        this.jobType.j("");
        this.jobLabel.j("");
        this.jobDetail.j("");
        this.jobVersion.j("2");
        this.jobMessage.j("");
        this.jobError.j("");
        this.jobState.j("");
    }
}
