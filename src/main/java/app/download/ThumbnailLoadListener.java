/*
 * Once task.r() is true, it reads an image file in two passes, first for its dimensions and then
 * for pixels at a sample size chosen from maxPixels, and shows the result in the holder's
 * thumbnail. The file, options and bitmap sit in the q fields of the three reference objects, so
 * they are shared with whoever built this listener: fileRef.q is the File, optionsRef.q the
 * BitmapFactory.Options, and bitmapRef.q receives the Bitmap. When task.r() is false, or showing
 * the bitmap throws, the thumbnail gets the ic_baseline_image_24 drawable.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.zalnotor.dfstudio.R;

import java.io.File;
import java.io.FileInputStream;

import m.m.c.g;

public final class ThumbnailLoadListener<TResult> implements c.c.b.c.m.e<c.c.d.g0.u.a> {
    public final JobItemFirestoreAdapter activity;
    public final m.m.c.p bitmapRef;
    public final m.m.c.p fileRef;
    public final int maxPixels;
    public final m.m.c.p optionsRef;
    public final JobItemFirestoreAdapter.JobItemViewHolder views;

    @Override
    public final void a(c.c.b.c.m.j_2<c.c.d.g0.u.a> task) {
        try {
            g.d(task, "it");
            if (task.r()) {
                try (FileInputStream boundsStream = new FileInputStream((File) this.fileRef.q)) {
                    // The returned bitmap is dropped; only the outWidth and outHeight written into
                    // optionsRef.q are used below.
                    BitmapFactory.decodeStream(boundsStream, null, (BitmapFactory.Options) this.optionsRef.q);
                }
                // grow the scale until the scaled pixel count fits within maxPixels
                double scale = 1.0d;
                // For example, 400x300 = 120000 pixels with maxPixels 10000: scale 2 gives 30000,
                // 3 gives 13333 and 4 gives 7500, so scale ends at 4; a product of zero or less
                // stays at 1.
                while (1 / Math.pow(scale, 2.0d) * ((double) (((BitmapFactory.Options) this.optionsRef.q).outWidth * ((BitmapFactory.Options) this.optionsRef.q).outHeight)) > ((double) this.maxPixels)) {
                    scale += 1.0d;
                }
                int outWidth = ((BitmapFactory.Options) this.optionsRef.q).outWidth;
                int outHeight = ((BitmapFactory.Options) this.optionsRef.q).outHeight;
                g.d("JobItemFirestoreAdapter", "tag");
                // A fresh Options object replaces the one read above, so the second decode carries
                // only inSampleSize, and the caller sees the new object through optionsRef.
                this.optionsRef.q = new BitmapFactory.Options();
                ((BitmapFactory.Options) this.optionsRef.q).inSampleSize = (int) scale;
                try (FileInputStream pixelStream = new FileInputStream((File) this.fileRef.q)) {
                    this.bitmapRef.q = BitmapFactory.decodeStream(pixelStream, null, (BitmapFactory.Options) this.optionsRef.q);
                }
                Bitmap bitmap = (Bitmap) this.bitmapRef.q;
                // A null bitmap leaves the thumbnail as it is.
                if (bitmap != null) {
                    JobItemFirestoreAdapter adapter = this.activity;
                    ImageView thumbnail = this.views.thumbnail;
                    if (adapter == null) {
                        throw null;
                    }
                    try {
                        thumbnail.setImageBitmap(bitmap);
                        return;
                    } catch (Exception exception) {
                        exception.getMessage();
                        g.d("JobItemFireStore.setThumbnail", "tag");
                        thumbnail.setImageResource(R.drawable.ic_baseline_image_24);
                        return;
                    }
                }
                return;
            }
            Exception exception = task.m();
            if (exception != null) {
                exception.getMessage();
            }
            g.d("JobItemFirestoreAdapter", "tag");
            this.views.thumbnail.setImageResource(R.drawable.ic_baseline_image_24);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public ThumbnailLoadListener(JobItemFirestoreAdapter jobItemFirestoreAdapter, m.m.c.p fileRef, m.m.c.p optionsRef, int maxPixels, m.m.c.p bitmapRef, JobItemFirestoreAdapter.JobItemViewHolder jobItemViewHolder) {
        this.activity = jobItemFirestoreAdapter;
        this.fileRef = fileRef;
        this.optionsRef = optionsRef;
        this.maxPixels = maxPixels;
        this.bitmapRef = bitmapRef;
        this.views = jobItemViewHolder;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
