/*
 * Takes the downloaded job's input stream and hands it to JobsFragment.copyStream, which writes it
 * to the output stream and closes both. The output stream and download listener are set once at
 * construction, so one instance serves one download.
 */
package app.renrara.jobs;

import app.renrara.jobs.JobsFragment.DownloadListener;

import c.c.d.g0.i0;

import java.io.InputStream;
import java.io.OutputStream;

public final class JobDownloadListener implements i0.b {

    public final OutputStream stream;
    public final DownloadListener listener;

    @Override
    public final void a(i0.d taskSnapshot, InputStream inputStream) {
        m.m.c.g.d(taskSnapshot, "taskSnapshot");
        m.m.c.g.d(inputStream, "inputStream");
        JobsFragment fragment = listener.fragment;
        OutputStream output = stream;
        JobsFragment.copyStream(fragment, inputStream, output);
    }

    public JobDownloadListener(DownloadListener listener, OutputStream stream) {
        this.listener = listener;
        this.stream = stream;
    }
}
