/*
 * Success callback for a thumbnail byte download, built with the view holder and the cache file
 * chosen for that faceset. Whether the holder still shows this faceset is judged by comparing the
 * holder's thumbView tag with the file. Undecodable or missing bytes lead to neither display nor
 * save. Exceptions thrown while writing the file are rethrown unchanged.
 */
package app.faceset;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import c.c.b.c.m.e;
import c.c.b.c.m.j_2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Shows the downloaded thumbnail bytes in the holder, unless it was rebound to another faceset
 * meanwhile, and keeps a JPEG copy in file.
 */
public final class ThumbnailSaveListener<TResult> implements e<byte[]> {
    public final JobFacesetAdapter.JobFacesetViewHolder holder;
    public final File file;

    public ThumbnailSaveListener(JobFacesetAdapter.JobFacesetViewHolder holder, File file) {
        this.holder = holder;
        this.file = file;
    }

    @Override
    public final void a(j_2<byte[]> task) {
        try {
            m.m.c.g.d(task, "it");
            // Nothing happens when task.r() is false or the bytes are null.
            if (task.r()) {
                byte[] bytes = task.n();
                if (bytes != null) {
                    Bitmap decodeByteArray = BitmapFactory.decodeByteArray(task.n(), 0, bytes.length);
                    if (decodeByteArray != null) {
                        // The tag must equal this file. A holder that was recycled for another
                        // faceset carries a different tag, so the bitmap isn't shown there but is
                        // still saved below.
                        if (this.file.equals(this.holder.thumbView.getTag())) this.holder.thumbView.setImageBitmap(decodeByteArray);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(this.file));
                        try {
                            // JPEG quality 90. close sits in finally so that the stream is
                            // released even if compress or flush throws.
                            decodeByteArray.compress(Bitmap.CompressFormat.JPEG, 90, bufferedOutputStream);
                            bufferedOutputStream.flush();
                        } finally {
                            bufferedOutputStream.close();
                        }
                    }
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
