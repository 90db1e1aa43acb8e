/*
 * Handles a failed credits lookup for a FacesetJob. It zeroes the job's startTimeMillis field,
 * which the credit listeners use as the credit count, and shows "Credits: Error".
 */
package app.download;

import android.widget.TextView;

import app.login.IdRegistry;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

public final class CreditsErrorListener implements c.c.b.c.m.f {
    public final FacesetJob facesetJob;

    public CreditsErrorListener(FacesetJob facesetJob) {
        this.facesetJob = facesetJob;
    }

    @Override
    public final void b(Exception exc) {
        m.m.c.g.d(exc, "it");
        // Zeroing the count means CreditsTextWatcher then compares 0 with endTimeMillis, so any
        // positive endTimeMillis keeps the unlock button disabled.
        this.facesetJob.startTimeMillis = 0;
        TextView textView = (TextView) this.facesetJob.findCachedView(IdRegistry.textViewCreditsCount);
        m.m.c.g.c(textView, "textViewCreditsCount");
        textView.setText("Credits: Error");
    }
}
