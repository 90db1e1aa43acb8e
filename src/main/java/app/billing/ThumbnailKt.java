/*
 * Writes a small JPEG copy of an image Uri into a cache directory and returns the file name it
 * used. getFileName takes the name from the provider's display-name column or the last path
 * segment. resolveInCacheDir rejects any name whose canonical path leaves the cache directory. On
 * API 30 and up the platform's loadThumbnail fits the image to 100x100; older versions decode the
 * bounds first, pick a power-of-two sample size and decode again. Exceptions inside the try are
 * caught, so the name is returned even when no file was written.
 */
package app.billing;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class ThumbnailKt {
    /**
     * The name is computed before the try, so a failure in getFileName reaches the caller while
     * later failures do not. An existing file with the same name is overwritten.
     */
    public static final String createThumbnail(Context context, Uri uri, File cacheDir) {
        String fileName = getFileName(context, uri);
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                Bitmap thumbnail = context.getContentResolver().loadThumbnail(uri, new Size(100, 100), null);
                Intrinsics.checkNotNullExpressionValue(thumbnail, "context.contentResolver.…ri, Size(100, 100), null)");
                Bitmap bitmap = thumbnail;
                // A name such as ../x makes this throw IOException, which the catch below
                // swallows, so no file is written.
                File file = resolveInCacheDir(cacheDir, fileName);
                OutputStream outStream = (OutputStream) new FileOutputStream(file);
                OutputStream it = new BufferedOutputStream(outStream);
                // The output is JPEG at quality 90 whatever the source format was.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it);
                it.flush();
                it.close();
                new StringBuilder().append("file uri:").append(uri).toString();
                Intrinsics.checkNotNullParameter("createThumbnailCache", "tag");
            } else {
                Options options = new Options();
                // A bounds-only decode fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true;
                InputStream fis = context.getContentResolver().openInputStream(uri);
                // When the provider gives no stream, nothing is written and the name is still
                // returned.
                if (fis != null) {
                    BitmapFactory.decodeStream(fis, null, options);
                    // Grow the sample size until the decoded image has at most 22500 pixels
                    double suggestedScale = 1.0d;
                    while (true) {
                        // The scale doubles each step, since the decoder only honours powers of
                        // two. For example, 1000x800 is 800000 pixels. Scale 4 leaves 50000
                        // pixels, which is too many, and scale 8 leaves 12500, so the sample size
                        // becomes 8.
                        if ((1.0d / Math.pow(suggestedScale, 2)) * ((double) (options.outWidth * options.outHeight)) <= 22500.0d) {
                            break;
                        }
                        suggestedScale *= 2.0d;
                    }
                    Intrinsics.checkNotNullParameter("createThumbnailCache", "tag");
                    Options options2 = new Options();
                    // The cast loses nothing because the scale only ever holds powers of two.
                    options2.inSampleSize = (int) suggestedScale;
                    // The bounds pass consumed the stream, so open it again for the full decode
                    fis.close();
                    fis = context.getContentResolver().openInputStream(uri);
                    Bitmap btm = BitmapFactory.decodeStream(fis, null, options2);
                    // The second open can also yield null, so this close is guarded.
                    if (fis != null) {
                        fis.close();
                    }
                    // A null bitmap means the data could not be decoded; no file is written but
                    // the name is still returned.
                    if (btm != null) {
                        File file2 = resolveInCacheDir(cacheDir, fileName);
                        OutputStream outStream2 = (OutputStream) new FileOutputStream(file2);
                        OutputStream it2 = new BufferedOutputStream(outStream2);
                        btm.compress(Bitmap.CompressFormat.JPEG, 90, it2);
                        it2.flush();
                        it2.close();
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
            Intrinsics.checkNotNullParameter("createThumbnailCache", "tag");
        }
        return fileName;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the check.
     * The base gets a trailing separator so that a sibling directory such as cache2 does not pass
     * as inside cache. Example: cacheDir /data/c with name ../x resolves to /data/x, which lacks
     * the prefix /data/c/, so the method throws.
     */
    private static File resolveInCacheDir(File cacheDir, String fileName) throws IOException {
        File file = new File(cacheDir, fileName);
        String basePath = new File(cacheDir, ".").getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("File name outside cache directory: " + fileName);
        }
        return file;
    }

    /**
     * Only content Uris are queried. Other Uris, a query with no rows, or a null display name fall
     * back to the text after the last slash of the path; for example, /sdcard/a/b.jpg gives b.jpg.
     */
    public static final String getFileName(Context context, Uri uri) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        String result = null;
        String scheme = uri.getScheme();
        if (scheme != null && scheme.equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    }
                } catch (Throwable th) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    throw th;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result != null) {
            return result;
        }
        String result2 = uri.getPath();
        // A Uri with no path fails this null check and throws instead of returning a name.
        Intrinsics.checkNotNull(result2);
        int cut = result2.lastIndexOf('/');
        // A path with no slash is returned whole.
        if (cut == -1) {
            return result2;
        }
        String substring = result2.substring(cut + 1);
        Intrinsics.checkNotNullExpressionValue(substring, "(this as java.lang.String).substring(startIndex)");
        return substring;
    }
}
