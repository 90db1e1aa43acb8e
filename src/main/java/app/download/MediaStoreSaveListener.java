/*
 * Starts saving a stored video into the device Downloads collection: it reads the size from the
 * metadata, inserts a MediaStore row named after the job id and opens that row for writing. It
 * then hands a StreamCopyTask holding that stream to the storage reference's k().
 * DownloadProgressListener and DownloadCompleteListener2 are attached to the returned task, and
 * they reach the progress bar, context, jobs fragment and storage reference through this object's
 * fields.
 */
package app.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.OutputStream;

import m.m.c.g;

public final class MediaStoreSaveListener<TResult> implements c.c.b.c.m.g {
    public final JobItemFirestoreAdapter activity;
    public final JobItemFireStore item;
    public final c.c.d.g0.e0 storageRef;
    public final JobItemFirestoreAdapter.JobItemViewHolder views;

    @Override
    public void a(Object obj) {
        try {
            c.c.d.g0.d0 metadata = (c.c.d.g0.d0) obj;
            g.c(metadata, "storageMetaData");
            long sizeBytes = metadata.j_4;
            Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            g.c(uri, "MediaStore.Downloads.EXTERNAL_CONTENT_URI");
            ContentResolver contentResolver = this.activity.context.getContentResolver();
            ContentValues contentValues = new ContentValues();
            StringBuilder sb = new StringBuilder();
            sb.append(this.item.jobId);
            sb.append(".mp4");
            // For example, jobId "abc123" gives the display name "abc123.mp4"; these keys are the
            // MediaStore display name, MIME type, size and relative path columns.
            contentValues.put("_display_name", sb.toString());
            contentValues.put("mime_type", "video/mp4");
            contentValues.put("_size", Long.valueOf(sizeBytes));
            contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
            Uri itemUri = contentResolver.insert(uri, contentValues);
            if (itemUri != null) {
                OutputStream outputStream = contentResolver.openOutputStream(itemUri, "rw");
                if (outputStream != null) {
                    // The copy task gets this listener and the open stream; the bytes are written
                    // by StreamCopyTask, not here.
                    c.c.d.g0.f0 downloadTask = this.storageRef.k(new StreamCopyTask(this, outputStream));
                    downloadTask.u(new DownloadProgressListener<>(this));
                    downloadTask.t(new DownloadCompleteListener2<>(this));
                    return;
                }
                return;
            }
            // Reached only when insert returns null; the flag is cleared here because on this path
            // no listener is created to clear it.
            g.d("downloadFile.q", "tag");
            this.activity.jobsFragment.downloading = false;
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public MediaStoreSaveListener(JobItemFirestoreAdapter jobItemFirestoreAdapter, JobItemFireStore jobItemFireStore, c.c.d.g0.e0 storageRef, JobItemFirestoreAdapter.JobItemViewHolder jobItemViewHolder) {
        this.activity = jobItemFirestoreAdapter;
        this.item = jobItemFireStore;
        this.storageRef = storageRef;
        this.views = jobItemViewHolder;
    }

    /**
     * Rethrows any Throwable without wrapping it; the generic cast is erased, so checked
     * exceptions pass through a method that declares none.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
