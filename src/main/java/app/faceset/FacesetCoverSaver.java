/*
 * Completion callback for an image download in FacesetImageAdapter. It first reads only the image
 * bounds, picks an inSampleSize from maxPixels, then decodes, shows and caches the reduced bitmap.
 * optionsRef is a shared holder whose element is replaced by a fresh Options for each decoding
 * pass, so after onComplete it holds the Options of the last decode.
 */
package app.faceset;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Completion callback that decodes the downloaded bytes at a reduced size, shows the bitmap in
 * holder.thumbnail unless the holder was rebound to another image meanwhile, and writes it to
 * outputFile as JPEG at quality 90. When it.r() is false nothing is done.
 */
public final class FacesetCoverSaver<TResult> implements OnCompleteListener<byte[]> {
    public final Ref.ObjectRef optionsRef;
    public final int maxPixels;
    public final File outputFile;
    public final FacesetImageAdapter.ViewHolder holder;

    @Override
    public final void onComplete(Task<byte[]> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        if (it.r()) {
            try {
                byte[] buffer = it.n();
                Intrinsics.checkNotNull(buffer);
                optionsRef.element = new BitmapFactory.Options();
                ((BitmapFactory.Options)optionsRef.element).inJustDecodeBounds = true;
                // With inJustDecodeBounds set, no bitmap is made; only outWidth and outHeight are
                // filled, and both are -1 when the bytes cannot be decoded.
                BitmapFactory.decodeByteArray(buffer, 0, buffer.length, (BitmapFactory.Options)optionsRef.element);

                // Grow the factor until the scaled pixel count fits maxPixels, then step back by one.
                double resizeFactor = 1.0;
                // Example with maxPixels 1,000,000 and a 4000 by 3000 image: 12,000,000 divided by
                // 1, 4 and 9 still exceeds the limit, 16 gives 750,000 and stops the loop at 4,
                // and the step back leaves 3.
                while (true) {
                    double curSize = ((BitmapFactory.Options)optionsRef.element).outWidth * ((BitmapFactory.Options)optionsRef.element).outHeight;
                    if (!((double)1 / Math.pow(resizeFactor, (double)2) * curSize > (double)maxPixels)) {
                        break;
                    }
                    resizeFactor += 1.0;
                }

                // A factor of 1 is kept as is. A 2000 by 1500 image with limit 1,000,000 stops at
                // 2 and steps back to 1, so it is decoded at full size.
                if (resizeFactor > (double)1) {
                    resizeFactor -= 1.0;
                }
                String outputPath = outputFile.getAbsolutePath();
                int outWidth = ((BitmapFactory.Options)optionsRef.element).outWidth;
                int outHeight = ((BitmapFactory.Options)optionsRef.element).outHeight;
                String tag = "FacesetImageItemAdapter";

                // A fresh Options leaves inJustDecodeBounds false, so this pass returns a bitmap;
                // the decoder rounds a sample size such as 3 down to a power of two.
                optionsRef.element = new BitmapFactory.Options();
                ((BitmapFactory.Options)this.optionsRef.element).inSampleSize = (int)resizeFactor;

                Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, (BitmapFactory.Options)this.optionsRef.element);
                // Same tag check as in the cover listener: a holder rebound meanwhile keeps its
                // own image, while the file is still written.
                if (outputFile.equals(holder.thumbnail.getTag())) holder.thumbnail.setImageBitmap(bm);

                BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(this.outputFile));
                try {
                    bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    stream.flush();
                } finally {
                    stream.close();
                }
            } catch (Exception ex) {
                String message = ex.getMessage();
                String tag = "FacesetImageItemAdapter";
                try {
                    if (this.outputFile.isFile()) {
                        this.outputFile.delete();
                    }
                } catch (Exception deleteException) {
                    String deleteMsg = deleteException.getMessage();
                    String deleteTag = "FacesetImageItemAdapter";
                }
            }
        }
    }

    public FacesetCoverSaver(Ref.ObjectRef optionsRef,
                             int maxPixels,
                             File outputFile,
                             FacesetImageAdapter.ViewHolder holder) {
        this.optionsRef = optionsRef;
        this.maxPixels = maxPixels;
        this.outputFile = outputFile;
        this.holder = holder;
    }
}
