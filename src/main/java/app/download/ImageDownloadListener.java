/*
 * Feeds a download stream into a file. On each a() call it passes the received input stream and
 * the output stream fixed at construction to JobSingleImagePreviewPopUp.copyStream, along with the
 * listener's outer popup.
 */
package app.download;

import c.c.d.g0.i0;

import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp;

import java.io.InputStream;
import java.io.OutputStream;

public final class ImageDownloadListener implements i0.b {
    public final JobSingleImagePreviewPopUp.DownloadListener listener;
    public final OutputStream outputStream;

    /**
     * The output stream is supplied by the caller and is used as-is for every a() call.
     */
    public ImageDownloadListener(JobSingleImagePreviewPopUp.DownloadListener listener, OutputStream outputStream) {
        this.listener = listener;
        this.outputStream = outputStream;
    }

    @Override
    public final void a(i0.d snapshot, InputStream inputStream) {
        m.m.c.g.d(snapshot, "taskSnapshot");
        m.m.c.g.d(inputStream, "inputStream");
        JobSingleImagePreviewPopUp.copyStream(this.listener.outer, inputStream, this.outputStream);
    }
}
