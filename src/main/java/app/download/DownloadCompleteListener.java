/*
 * Reacts to completion of a download task started from JobSingleImagePreviewPopUp. When task.r()
 * returns true, it shows a long "Download complete!" toast and returns. Otherwise it calls i() on
 * the listener's downloadReference and reads the message of the task's m() exception without
 * showing it.
 */
package app.download;

import android.widget.Toast;

import c.c.d.g0.i0;

import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp;

public final class DownloadCompleteListener<TResult> implements c.c.b.c.m.e<i0.d> {
    public final JobSingleImagePreviewPopUp.DownloadListener listener;

    public DownloadCompleteListener(JobSingleImagePreviewPopUp.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    public final void a(c.c.b.c.m.j_2<i0.d> task) {
        m.m.c.g.d(task, "it");
        if (task.r()) {
            Toast.makeText(this.listener.outer, "Download complete!", 1).show();
            return;
        }
        String str = this.listener.outer.tag;
        this.listener.downloadReference.i();
        Exception exception = task.m();
        // m() may return null, so the message is read only when an exception object is present.
        if (exception != null) {
            exception.getMessage();
        }
        m.m.c.g.d(str, "tag");
    }
}
