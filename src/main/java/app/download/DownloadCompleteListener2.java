/*
 * Registered by MediaStoreSaveListener on its download task: when task.r() is true it shows the
 * progress bar at 100 and a long toast, otherwise it calls i() on the saver's storage reference,
 * and in both cases it clears jobsFragment.downloading.
 */
package app.download;

import android.widget.Toast;

import c.c.d.g0.i0;

import m.m.c.g;

public final class DownloadCompleteListener2<TResult> implements c.c.b.c.m.e<i0.d> {
    public final MediaStoreSaveListener saver;

    @Override
    public final void a(c.c.b.c.m.j_2<i0.d> task) {
        g.d(task, "it");
        if (task.r()) {
            try {
                this.saver.views.progressBar.setVisibility(0);
                this.saver.views.progressBar.setProgress(100, true);
            } finally {
                Toast.makeText(this.saver.activity.context, "Download complete!", 1).show();
            }
        } else {
            this.saver.storageRef.i();
            task.m();
            g.d("downloadFile.q", "tag");
        }
        this.saver.activity.jobsFragment.downloading = false;
    }

    public DownloadCompleteListener2(MediaStoreSaveListener mediaStoreSaveListener) {
        this.saver = mediaStoreSaveListener;
    }
}
