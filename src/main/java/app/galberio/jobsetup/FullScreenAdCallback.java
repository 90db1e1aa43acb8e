/*
 * Of the three callbacks, only c() changes state, by clearing jobSetup.interstitialAd; a() and b()
 * make just the tag call with jobSetup.TAG and leave the field as it is.
 */
package app.galberio.jobsetup;

import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup;

public final class FullScreenAdCallback extends c.c.b.c.a.k_2
{
    public final JobSetup jobSetup;

    public FullScreenAdCallback(JobSetup jobSetup)
    {
        super();
        this.jobSetup = jobSetup;
    }


    @Override
    public void b(c.c.b.c.a.a error)
    {
        m.m.c.g.d(jobSetup.TAG, "tag");
    }

    @Override
    public void c()
    {
        m.m.c.g.d(jobSetup.TAG, "tag");

        jobSetup.interstitialAd = null;
    }

    @Override
    public void a()
    {
        m.m.c.g.d(jobSetup.TAG, "tag");
    }
}
