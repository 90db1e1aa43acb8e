/*
 * Handles the end of a download task for a job row. On success it fills that row's progress bar to
 * 100 when the list and row are on screen, and shows a toast even if the view lookups throw. On
 * failure it calls holder.dialog.i(). Both branches clear the fragment's isDownloading flag, so
 * another download can start.
 */
package app.renrara.jobs;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.login.IdRegistry;

import c.c.b.c.m.OnCompleteListener;
import c.c.b.c.m.Task;
import c.c.d.g0.i0;

import m.m.c.Intrinsics;

/**
 * Holds a DownloadHolder to reach the fragment, the row position and the dialog.
 */
public final class DownloadCompleteListener<TResult> implements OnCompleteListener<i0.d> {
        public final DownloadHolder holder;

        @Override
        public final void onComplete(Task<i0.d> it) {
            Intrinsics.d(it, "it");
            if (it.r()) {
                try {
                    // The list may be gone from the cached views, as when the fragment's view is
                    // destroyed, so the bar update is skipped rather than failing.
                    if ((RecyclerView)this.holder.fragment.getCachedView(IdRegistry.recyclerJobs) != null) {
                        RecyclerView recyclerJobs = (RecyclerView)this.holder.fragment.getCachedView(IdRegistry.recyclerJobs);
                        Intrinsics.c(recyclerJobs, "recyclerJobs");
                        // findViewByPosition returns null for a row that is not laid out, such as
                        // one scrolled off screen; that case updates nothing.
                        View row = recyclerJobs.getLayoutManager().findViewByPosition(this.holder.downloadPosition);
                        if (row != null) {
                        ProgressBar progressBar = (ProgressBar)row.findViewById(IdRegistry.jobListDownloadProgressBar);
                        Intrinsics.c(progressBar, "recyclerJobs[currentDown…obListDownloadProgressBar");
                        // 0 is View.VISIBLE, so a bar hidden during setup appears before being set
                        // to full.
                        progressBar.setVisibility(0);
                        RecyclerView recyclerView = (RecyclerView)this.holder.fragment.getCachedView(IdRegistry.recyclerJobs);
                        Intrinsics.c(recyclerView, "recyclerJobs");
                        ((ProgressBar)(row.findViewById(IdRegistry.jobListDownloadProgressBar))).setProgress(100, true);
                        }
                    }
                } finally {
                    // Sits in finally, so the user is told the download finished even when the row
                    // lookups throw.
                    Toast.makeText(this.holder.fragment.o(), "Download complete!", Toast.LENGTH_LONG).show();
                }
            } else {
                DownloadHolder holder = this.holder;
                String tag = this.holder.fragment.logTag;
                holder.dialog.i();
                // The exception message is read but not shown or logged.
                Exception exception = it.m();
                if (exception != null) {
                    exception.getMessage();
                }

                Intrinsics.d(tag, "tag");
            }

            // Runs after either branch, so a failed download also frees the fragment to start a
            // new one.
            this.holder.fragment.isDownloading = false;
        }

        public DownloadCompleteListener(DownloadHolder holder) {
            super();
            this.holder = holder;
        }
    }
