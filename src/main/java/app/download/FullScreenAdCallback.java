/*
 * Ad callback for a FacesetJob. a() and b() only pass the job's tag to m.m.c.g.d. c() clears the
 * job's interstitialAd, so code that later reads that field finds no ad. InterstitialAdCallback
 * uses the same field.
 */
package app.download;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

public final class FullScreenAdCallback extends c.c.b.c.a.k_2 {
    public final FacesetJob facesetJob;

    public FullScreenAdCallback(FacesetJob facesetJob) {
        this.facesetJob = facesetJob;
    }

    @Override
    public void a() {
        String str = this.facesetJob.tag;
        m.m.c.g.d(str, "tag");
    }

    @Override
    public void b(c.c.b.c.a.a adError) {
        String str = this.facesetJob.tag;
        m.m.c.g.d(str, "tag");
    }

    @Override
    public void c() {
        String str = this.facesetJob.tag;
        m.m.c.g.d(str, "tag");
        // After this, the job holds no ad until InterstitialAdCallback.b stores a new one.
        this.facesetJob.interstitialAd = null;
    }
}
