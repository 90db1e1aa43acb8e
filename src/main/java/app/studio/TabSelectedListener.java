/*
 * Tracks tab changes on StudioMasterActivity by storing the tab's d value in cachedVersion, which
 * JobStatusListener checks when a started job arrives; the a and b callbacks do nothing.
 */
package app.studio;

import com.zalnotor.dfstudio.galberio0.StudioMasterActivity;
import com.google.android.material.tabs.TabLayout;

public final class TabSelectedListener implements TabLayout.d {
    public final StudioMasterActivity activity;

    @Override
    public final void a(TabLayout.g tab) {
    }

    @Override
    public final void b(TabLayout.g tab) {
    }

    @Override
    public final void c(TabLayout.g tab) {
        // A null tab resets cachedVersion to null.
        this.activity.cachedVersion = tab != null ? Integer.valueOf(tab.d) : null;
    }

    public TabSelectedListener(StudioMasterActivity studioMasterActivity) {
        this.activity = studioMasterActivity;
    }
}
