/*
 * Clears jobsFragment.downloading on the adapter it was built with when b is called with an
 * exception; it touches no view.
 */
package app.download;

import m.m.c.g;

public final class DownloadFailureListener implements c.c.b.c.m.f {
    public final JobItemFirestoreAdapter activity;

    @Override
    public final void b(Exception exception) {
        g.d(exception, "it");
        g.d("downloadFile.q", "tag");
        this.activity.jobsFragment.downloading = false;
    }

    public DownloadFailureListener(JobItemFirestoreAdapter jobItemFirestoreAdapter) {
        this.activity = jobItemFirestoreAdapter;
    }
}
