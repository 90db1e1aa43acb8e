/*
 * Converts task.b against task.this$0.q into a percentage and shows it on the saver's progress
 * bar; MediaStoreSaveListener attaches it with u(...).
 */
package app.download;

import c.c.d.g0.i0;

import m.m.c.g;

public final class DownloadProgressListener<ProgressT> implements c.c.d.g0.b0 {
    public final MediaStoreSaveListener saver;

    @Override
    public void a(Object obj) {
        i0.d task = (i0.d) obj;
        g.d(task, "task");
        // For example, task.b 512 and q 2048 give 0.25 * 100 = 25.0, which the int cast below
        // turns into 25.
        double percent = task.b * 1.0 / (task.this$0.q * 1.0) * 100;
        try {
            this.saver.views.progressBar.setVisibility(0);
            this.saver.views.progressBar.setProgress((int) percent, true);
        } finally {
            long totalBytes = task.this$0.q;
            g.d("downloadFile.q", "tag");
        }
    }

    public DownloadProgressListener(MediaStoreSaveListener mediaStoreSaveListener) {
        this.saver = mediaStoreSaveListener;
    }
}
