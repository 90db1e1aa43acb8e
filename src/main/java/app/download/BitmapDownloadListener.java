/*
 * Handles the finished byte download for one preview row. On success it caches the bytes in a
 * local file, reads the image bounds, picks a sample factor from the pixel limit, decodes a scaled
 * bitmap and shows it with the row's download button. A failed task leaves the row untouched. The
 * Options object travels through the shared optionsHolder, which the adapter creates and fills
 * first.
 */
package app.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.jvm.internal.Ref.ObjectRef;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class BitmapDownloadListener implements OnCompleteListener<byte[]> {
    /**
     * Target for the cached copy; once written, later binds in the adapter decode from this file
     * instead of downloading again.
     */
    public final File file;
    public final ObjectRef optionsHolder;
    public final int maxPixels;
    public final JobPreviewItemAdapter.ViewHolder holder;

    @Override
    public final void onComplete(Task<byte[]> it) {
        try {
            if (it.isSuccessful()) {
                byte[] result = it.getResult();

                // The cache file is written before any decoding, and try-with-resources closes the
                // stream on both the normal and the failing path.
                try (FileOutputStream fos = new FileOutputStream(this.file)) {
                    fos.write(result);
                }

                // A new Options with inJustDecodeBounds makes the decode below fill only outWidth
                // and outHeight, allocating no pixels.
                this.optionsHolder.element = new Options();
                ((Options)this.optionsHolder.element).inJustDecodeBounds = true;
                Objects.requireNonNull(result);
                BitmapFactory.decodeByteArray(it.getResult(), 0, result.length, (Options)this.optionsHolder.element);
                // Example with maxPixels 600000 and a 2000 x 1500 image of 3000000 pixels: factor
                // 2 gives 750000, still above the limit, and factor 3 gives 333333, so the loop
                // stops at 3 and the step below lowers it to 2.
                double multiplier = 1.0D;

                // sample factor: one less than the smallest one that brings the image under maxPixels
                while(1.0D / Math.pow(multiplier, (double)2)
                        * (double)(((Options)this.optionsHolder.element).outWidth
                        * ((Options)this.optionsHolder.element).outHeight)
                        > (double)this.maxPixels) {
                    ++multiplier;
                }

                if (multiplier > 1.0D) {
                    --multiplier;
                }

                int imageWidth = ((Options)this.optionsHolder.element).outWidth;
                int imageHeight = ((Options)this.optionsHolder.element).outHeight;
                // A fresh Options is needed because the previous one still has inJustDecodeBounds
                // set, which would return no bitmap.
                this.optionsHolder.element = new Options();
                ((Options)this.optionsHolder.element).inSampleSize = (int)multiplier;
                Bitmap bitmap = BitmapFactory.decodeByteArray(it.getResult(), 0, result.length, (Options)this.optionsHolder.element);

                (this.holder.getResultImage()).setImageBitmap(bitmap);
                (this.holder.getResultDownload()).setVisibility(View.VISIBLE);
            }
        } catch (IOException e) {
            // An IOException from the file write leaves onComplete unwrapped through rethrow.
            throw rethrow(e);
        }
    }

    public BitmapDownloadListener(File file, ObjectRef optionsHolder, int maxPixels, JobPreviewItemAdapter.ViewHolder holder) {
        this.file = file;
        this.optionsHolder = optionsHolder;
        this.maxPixels = maxPixels;
        this.holder = holder;
    }

    // rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
