/*
 * Records tab.d, boxed, in jobSetup.pendingTab whenever c() is called, or null when the tab is
 * null; a() and b() ignore the tab and do nothing.
 */
package app.galberio.jobsetup;

import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup;
import com.google.android.material.tabs.TabLayout;

public final class TabSelectionListener implements TabLayout.d
{
    public final JobSetup jobSetup;

    public TabSelectionListener(JobSetup jobSetup)
    {
        this.jobSetup = jobSetup;
    }

    @Override
    public void a(TabLayout.g tab) {}
    @Override
    public void b(TabLayout.g tab) {}

    @Override
    public void c(TabLayout.g tab)
    {
         jobSetup.pendingTab = tab != null ? Integer.valueOf(tab.d) : null;
    }
}
