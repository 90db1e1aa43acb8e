/*
 * Completes the cache path that FacesetAdapter.onBindViewHolder starts: the file written here is
 * the one a later bind of the same faceset finds with isFile and decodes without downloading.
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

/**
 * Shows a downloaded cover, unless the holder was rebound to another faceset meanwhile, and caches
 * it as JPEG at quality 90 in outputFile.
 */
public final class FacesetCoverLoadListener<TResult> implements OnCompleteListener<byte[]> {
    public final FacesetAdapter.FacesetViewHolder holder;
    public final File outputFile;

    @Override
    public final void onComplete(Task<byte[]> it) {
        try {
            Intrinsics.checkNotNullParameter(it, "it");
            // When it.r() is false, the result is null, or the bytes do not decode into a bitmap,
            // both the view and the cache file stay unchanged.
            if (it.r()) {
                byte[] result = it.n();
                if (result != null) {
                    byte[] buffer = it.n();

                    Bitmap bm = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    if (bm != null) {
                        // File.equals compares paths, so a holder rebound to another faceset,
                        // whose tag is a different file, keeps its own image; the cache file is
                        // written either way.
                        if (this.outputFile.equals(this.holder.thumbView.getTag())) this.holder.thumbView.setImageBitmap(bm);
                        // FileOutputStream truncates any existing file; the finally block closes
                        // it even when compress or flush throws.
                        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(this.outputFile));
                        try {
                            bm.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public FacesetCoverLoadListener(FacesetAdapter.FacesetViewHolder holder, File outputFile) {
        this.holder = holder;
        this.outputFile = outputFile;
    }

    // Passes checked I/O exceptions through without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased at run time, so the original throwable is thrown unchanged; the
        // declared return type only lets the caller write throw.
        throw (T) thrown;
    }
}
