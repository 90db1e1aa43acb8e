/*
 * Records the result of loading an interstitial ad in the owning FacesetJob's interstitialAd
 * field. FullScreenAdCallback also reads and clears that field.
 */
package app.download;

import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob;

public final class InterstitialAdCallback extends c.c.b.c.a.a0.b {
    public final FacesetJob facesetJob;

    public InterstitialAdCallback(FacesetJob facesetJob) {
        this.facesetJob = facesetJob;
    }

    @Override
    public void a(c.c.b.c.a.l_2 adError) {
        m.m.c.g.d(adError, "adError");
        String str = this.facesetJob.tag;
        m.m.c.g.d(str, "tag");
        // On a load error the field is set to null, so no stale ad remains stored.
        this.facesetJob.interstitialAd = null;
    }

    @Override
    public void b(Object obj) {
        // The loaded object must be a c.c.b.c.a.a0.a, or the cast throws ClassCastException.
        c.c.b.c.a.a0.a interstitialAd = (c.c.b.c.a.a0.a) obj;
        m.m.c.g.d(interstitialAd, "interstitialAd");
        String str = this.facesetJob.tag;
        m.m.c.g.d(str, "tag");
        this.facesetJob.interstitialAd = interstitialAd;
    }
}
