/*
 * Handles a successful credits lookup for a FacesetJob. It reads the result's "credits" value
 * through d("credits"), stores it in the job's startTimeMillis field and writes it into the
 * credits text view.
 */
package app.download;

import android.widget.TextView;

import app.login.IdRegistry;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

public final class CreditsQueryListener<TResult> implements c.c.b.c.m.g {
    public final FacesetJob facesetJob;

    public CreditsQueryListener(FacesetJob facesetJob) {
        this.facesetJob = facesetJob;
    }

    @Override
    public void a(Object obj) {
        FacesetJob job;
        long credits;
        Object value = ((c.c.d.y.k_2) obj).d("credits");
        // A missing "credits" value counts as 0 credits. Any non-null value must be a Long, or the
        // cast throws ClassCastException.
        if (value == null) {
            job = this.facesetJob;
            credits = 0;
        } else {
            job = this.facesetJob;
            credits = ((Long) value).longValue();
        }
        job.startTimeMillis = credits;
        TextView textView = (TextView) this.facesetJob.findCachedView(IdRegistry.textViewCreditsCount);
        m.m.c.g.c(textView, "textViewCreditsCount");
        // Setting this text fires CreditsTextWatcher once it is attached, which re-evaluates the
        // unlock button against the new count.
        textView.setText("Credits: " + this.facesetJob.startTimeMillis);
    }
}
