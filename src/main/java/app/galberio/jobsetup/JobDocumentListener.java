package app.galberio.jobsetup;

import c.c.d.g0.y;

import n.a.p0;

/** Listener executed when the job's storage folder result has arrived; it starts the upload coroutine with it. */
public final class JobDocumentListener<TResult> implements c.c.b.c.m.g
{
    public final JobStatusListener owner;

    public JobDocumentListener(JobStatusListener owner)
    {
        this.owner = owner;
    }


    @Override
    public void a(Object obj)
    {
        y taskSnapshot = (y) obj;

        // Hands this listener and the task result to a new UploadFilesCoroutine.
        c.c.d.g0.l0.d.a0(p0.q, null, null, new UploadFilesCoroutine(this, taskSnapshot, null), 3, null);
    }
}
