/*
 * Saves one job result file for the user when its download button is tapped. Below Android 10 it
 * records the cloud storage path and row position on the preview popup and opens the system
 * document picker, whose result is delivered to that popup. From Android 10 on it copies the
 * locally cached file, if present, into the shared Downloads collection through MediaStore and
 * shows a toast. Local files live under filesDir/jobs/jobId/fileName, the same layout the adapter
 * and BitmapDownloadListener use.
 */
package app.download;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public final class DownloadClickListener implements View.OnClickListener {
    public final JobPreviewItemAdapter adapter;
    public final JobPreviewItem jobItem;
    public final String fileName;
    public final String uploadType;
    public final String userId;
    public final String jobId;
    public final JobPreviewItemAdapter.ViewHolder holder;

    @Override
    public final void onClick(View it) {
        try {
            // The two directories are created one level at a time because mkdir does not create
            // missing parents, so the jobs directory must exist before the job directory.
            File jobsDir = new File(this.adapter.getContext().getFilesDir(), "jobs");
            if (!jobsDir.exists()) {
                jobsDir.mkdir();
            }

            File jobDir = new File(jobsDir, this.jobItem.jobId);
            if (!jobDir.exists()) {
                jobDir.mkdir();
            }

            File file = new File(jobDir, this.fileName);
            String mimeType;
            // Only the three video upload types map to video/mp4; every other value, null
            // included, is treated as a JPEG.
            if (!Objects.equals(this.uploadType, "singleVideo") && !Objects.equals(this.uploadType, "singleVideoSmall") && !Objects.equals(this.uploadType, "singleVideoLarge")) {
                mimeType = "image/jpeg";
            } else {
                mimeType = "video/mp4";
            }

            if (Build.VERSION.SDK_INT < 29) {
                String folder = Environment.DIRECTORY_DOWNLOADS;
                Uri pickerUri = Uri.parse(folder);
                StringBuilder pathBuilder = new StringBuilder();
                // The path matches the storage reference the adapter downloads from,
                // /users/uid/jobs/jobId/fileName.
                pathBuilder.append("/users/");
                pathBuilder.append(this.userId);
                pathBuilder.append("/jobs/");
                pathBuilder.append(this.jobId);
                pathBuilder.append('/');
                pathBuilder.append(this.fileName);
                String storageRefString = pathBuilder.toString();
                JobSingleImagePreviewPopUp previewPopUp = this.adapter.getPreviewPopUp();
                String fileName = this.fileName;
                int position = this.holder.getAdapterPosition();
                // These are set on the popup before the picker starts, since the picker result
                // goes to the popup rather than to this listener.
                previewPopUp.storageRefString = storageRefString;
                previewPopUp.itemPosition = position;
                // let the user choose where the file is saved
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addFlags(64);
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType(mimeType);
                intent.putExtra("android.intent.extra.TITLE", fileName);
                // The initial folder hint is added only from API 26, the level that defines this
                // extra.
                if (Build.VERSION.SDK_INT >= 26) {
                    intent.putExtra("android.provider.extra.INITIAL_URI", pickerUri);
                }
                previewPopUp.startActivityForResult(intent, previewPopUp.createDocumentRequestCode);
            } else {
                // The clicked button is hidden before copying; when no cached file exists, nothing
                // else happens.
                it.setVisibility(View.INVISIBLE);
                if (file.isFile()) {
                    Uri externalUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    ContentResolver resolver = this.adapter.getContext().getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("_display_name", this.fileName);
                    contentValues.put("mime_type", mimeType);
                    contentValues.put("_size", file.length());
                    // insert returns null if the provider cannot create the row, and the check
                    // that follows then throws NullPointerException.
                    Uri uri = resolver.insert(externalUri, contentValues);
                    Objects.requireNonNull(uri);
                    OutputStream outputStream = resolver.openOutputStream(uri);
                    // Any throwable from the copy is kept so the finally block can pass it along
                    // with the stream, and it is then rethrown unchanged.
                    Throwable failure = null;
                    try {
                        BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream);
                        bufferedStream.write(c.c.d.g0.l0.d.k0(new BufferedInputStream(new FileInputStream(file))));
                        bufferedStream.flush();

                        String message = "resolver: file exists in " + file.getAbsolutePath() + ": buffered copying to " + uri;
                        Toast.makeText(this.adapter.getContext(), "Downloaded " + this.fileName, Toast.LENGTH_SHORT).show();
                    } catch (Throwable e) {
                        failure = e;
                        throw e;
                    } finally {
                        c.c.d.g0.l0.d.i(outputStream, failure);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException from opening or writing leaves onClick unwrapped through rethrow.
            throw rethrow(e);
        }
    }

    public DownloadClickListener(JobPreviewItemAdapter adapter, JobPreviewItem jobItem, String fileName, String uploadType, String userId, String jobId, JobPreviewItemAdapter.ViewHolder holder) {
        this.adapter = adapter;
        this.jobItem = jobItem;
        this.fileName = fileName;
        this.uploadType = uploadType;
        this.userId = userId;
        this.jobId = jobId;
        this.holder = holder;
    }

    // rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
