/*
 * Handles the fetched job document in one of three ways. A status other than not_started ends the
 * activity, and the four single-file upload types set the upload count to 1. For multipleImage it
 * first looks up the job's storage folder and passes that result to JobDocumentListener. Any other
 * upload type with a not_started status does nothing.
 */
package app.galberio.jobsetup;

import android.app.Activity;

import c.c.d.g0.e0;
import c.c.d.g0.v;
import c.c.d.g0.y;
import c.c.d.q.g0.j0;

/**
 * called when we get the status of the job.
 * if it is 'not_started' then we will upload the job. Otherwise we finish the current activity.
 */
public final class JobStatusListener<TResult> implements c.c.b.c.m.g
{
    public final JobSetupUploadTab fragment;

    public JobStatusListener(JobSetupUploadTab fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void a(Object obj)
    {
        c.c.d.y.k_2 jobDocument = (c.c.d.y.k_2) obj;

        Object jobStatus = jobDocument.d("jobStatus");
        // if job is being processed stop here and don't upload
        if (!m.m.c.g.a(jobStatus, "not_started"))
        {
            Activity activity;

            m.m.c.g.d("renrara.uploadFile", "tag");

            activity = fragment.f();
            // When fragment.f() returns null there is no activity to finish, so the listener just
            // returns.
            if (activity == null) return;

            activity.finish();
        }

        else if (m.m.c.g.a(fragment.uploadType, "singleImage") || m.m.c.g.a(fragment.uploadType, "singleVideo") || m.m.c.g.a(fragment.uploadType, "singleVideoSmall") || m.m.c.g.a(fragment.uploadType, "singleVideoLarge"))
        {
            JobSetupUploadTab.setUploadCount(fragment, 1);
        }

        else if (m.m.c.g.a(fragment.uploadType, "multipleImage"))
        {
            v storage = v.c();
            m.m.c.g.c(storage, "FirebaseStorage.getInstance()");

            e0 storageRef = storage.e();
            m.m.c.g.c(storageRef, "FirebaseStorage.getInstance().reference");

            // The path has the form /users/<user value>/jobs/<jobId>; for example, user value abc
            // and jobId 42 give /users/abc/jobs/42.
            StringBuilder sb = new StringBuilder();
            sb.append("/users/");

            String str;

            c.c.d.q.q currentUser = fragment.currentUser;
            if (currentUser != null) str = ((j0) currentUser).r.q;
            else str = null;

            sb.append(str);
            sb.append("/jobs/");
            sb.append(fragment.jobId);

            c.c.b.c.m.j_2<y> task = storageRef.a(sb.toString()).l();
            UploadErrorLogger errorLogger = UploadErrorLogger.instance;
            c.c.b.c.m.j0 taskImpl = (c.c.b.c.m.j0) task;
            // throw null raises a NullPointerException here, before any listener is attached.
            if (taskImpl == null) throw null;

            // Failure goes to the shared UploadErrorLogger instance, and success goes to a new
            // JobDocumentListener that keeps this listener as its owner.
            taskImpl.g(c.c.b.c.m.l_2.a, errorLogger);
            taskImpl.i(c.c.b.c.m.l_2.a, new JobDocumentListener<>(this));
        }
    }
}
