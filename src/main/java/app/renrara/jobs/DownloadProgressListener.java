/*
 * Shows download progress in the job list. Each callback turns the task's counters into a
 * percentage and sets it on the progress bar in the row at the holder's position, but only while
 * the job list can be found.
 */
package app.renrara.jobs;

import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import app.renrara.jobs.JobsFragment.DownloadListener;
import app.login.IdRegistry;

import c.c.d.g0.b0;
import c.c.d.g0.i0;

public final class DownloadProgressListener<ProgressT> implements b0 {
    /**
     * Gives both the fragment whose views are looked up and the row position that is updated.
     */
    public final DownloadListener holder;

    @Override
    public void a(Object value) {
        i0.d task = (i0.d) value;
        m.m.c.g.d(task, "task");

        // Percentage of task.b over task.this$0.q, computed in floating point by the 1.0 factors;
        // with b = 250 and q = 1000 this is 25.0, which setProgress receives as 25.
        double progress = task.b * 1.0 / (task.this$0.q * 1.0) * (double)100;
        String tag;

        try {
           View recyclerView = holder.fragment.findViewCached(IdRegistry.recyclerJobs);

            // A null lookup, when the fragment has no view, skips the bar update without error.
            if (recyclerView != null) {
                RecyclerView recyclerJobs = (RecyclerView) holder.fragment.findViewCached(IdRegistry.recyclerJobs);
                m.m.c.g.c(recyclerJobs, "recyclerJobs");

                ProgressBar progressView = (ProgressBar) i.a.b.a.a.t(recyclerJobs, holder.position).findViewById(IdRegistry.jobListDownloadProgressBar);
                m.m.c.g.c(progressView, "recyclerJobs[currentDown\u2026obListDownloadProgressBar");
                // The bar is made visible on every callback before its value is set.
                progressView.setVisibility(View.VISIBLE);
                progressView = (ProgressBar)
                        i.a.b.a.a.t((RecyclerView)holder.fragment.findViewCached(IdRegistry.recyclerJobs), holder.position)
                                .findViewById(IdRegistry.jobListDownloadProgressBar);
                progressView.setProgress( (int)progress, true);
            }

        } finally {
            tag = holder.fragment.logTag;

            m.m.c.g.d(tag , "tag");
        }
    }

    public DownloadProgressListener(DownloadListener holder) {
        this.holder = holder;
    }
}
