/*
 * Takes the byte array a task yields, shows it decoded in the holder's thumbnail and writes the
 * same bytes unchanged to the given file; when task.r() is false it does nothing.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import m.m.c.g;

public final class ImageDownloadListener2<TResult> implements c.c.b.c.m.e<byte[]> {
    public final File file;
    public final JobItemFirestoreAdapter.JobItemViewHolder views;

    @Override
    public final void a(c.c.b.c.m.j_2<byte[]> task) {
        try {
            g.d(task, "it");
            if (task.r()) {
                byte[] bytes = task.n();
                byte[] imageBytes = task.n();
                g.b(bytes);
                // decodeByteArray gives null for bytes it cannot decode, which clears the
                // thumbnail, while the raw bytes below are still written.
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, bytes.length);
                this.views.thumbnail.setImageBitmap(bitmap);
                // try-with-resources closes the file stream even when write throws.
                try (FileOutputStream out = new FileOutputStream(this.file)) {
                    out.write(bytes);
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public ImageDownloadListener2(JobItemFirestoreAdapter.JobItemViewHolder jobItemViewHolder, File file) {
        this.views = jobItemViewHolder;
        this.file = file;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
