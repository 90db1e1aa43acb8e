/*
 * Keeps jobSetup.interstitialAd in step with ad loading: b() casts the incoming object to the ad
 * type and stores it, while a() sets the field back to null when it receives an error.
 */
package app.galberio.jobsetup;

import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup;

public final class InterstitialAdCallback extends c.c.b.c.a.a0.b
{
    public final JobSetup jobSetup;

    public InterstitialAdCallback(JobSetup jobSetup)
    {
        super();
        this.jobSetup = jobSetup;
    }

    @Override
    public void a(c.c.b.c.a.l_2 adError)
    {
        m.m.c.g.d(adError, "adError");
        m.m.c.g.d(jobSetup.TAG, "tag");

        jobSetup.interstitialAd = null;
    }

    @Override
    public void b(Object obj)
    {
        c.c.b.c.a.a0.a aVar = (c.c.b.c.a.a0.a) obj;

        m.m.c.g.d(aVar, "interstitialAd");
        m.m.c.g.d(jobSetup.TAG, "tag");

        jobSetup.interstitialAd = aVar;
    }
}
