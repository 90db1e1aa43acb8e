package app.galberio.jobsetup;

import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup;
import com.google.android.material.tabs.TabLayout;

/** Gives the job setup tabs their titles, depending on the job type. */
public final class TabTitleStrategy implements c.c.b.d.k0.d.b
{
    /**
     * Only the galberio branch reads jobSetup, so only that branch needs it non-null.
     */
    public final JobSetup jobSetup;
    public final String jobType;


    public TabTitleStrategy(JobSetup jobSetup, String jobType)
    {
        this.jobSetup = jobSetup;
        this.jobType = jobType;
    }


    @Override
    public final void a(TabLayout.g tab, int position)
    {
        m.m.c.g.d(tab, "tab");

        String tabTitle;

        // Only "galberio" and "upscale" get titles; any other job type gets an empty title at
        // every position.
        if (m.m.c.g.a(jobType, "galberio"))
        {
            // Throws a NullPointerException for a galberio job built without a JobSetup.
            if (jobSetup == null) throw null;

            if (position == 0)
            {
                tabTitle = "Upload";
            } else if (position == 1)
            {
                tabTitle = "Faceset";
            } else if (position == 2)
            {
                tabTitle = "Submit";
            } else
            {
                // Positions past 2 fall back to a 1-based label: position 3 gives "Tab 4".
                StringBuilder sb = new StringBuilder();
                sb.append("Tab ");
                sb.append(position + 1);
                tabTitle = sb.toString();
            }
        } else if (m.m.c.g.a(jobType, "upscale"))
        {
            if (position == 0)
            {
                tabTitle = "Upload";
            } else if (position == 1)
            {
                tabTitle = "Upscale Options";
            } else if (position == 2)
            {
                tabTitle = "Submit";
            } else
            {
                StringBuilder sb = new StringBuilder();
                sb.append("Tab ");
                sb.append(position + 1);
                tabTitle = sb.toString();
            }
        } else
        {
            tabTitle = "";
        }

        tab.b(tabTitle);
    }
}
