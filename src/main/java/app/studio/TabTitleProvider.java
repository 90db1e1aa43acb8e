/*
 * Names tabs by position through the shared stateless INSTANCE: positions 0 to 3 get fixed titles,
 * and any other position gets "Tab " followed by position + 1.
 */
package app.studio;

import com.google.android.material.tabs.TabLayout;

import m.m.c.g;

public final class TabTitleProvider implements c.c.b.d.k0.d.b {
    public static final TabTitleProvider INSTANCE = new TabTitleProvider();

    @Override
    public final void a(TabLayout.g tab, int position) {
        String title;
        g.d(tab, "tab");
        if (position == 0) {
            title = "Renrara";
        } else if (position == 1) {
            title = "Jobs";
        } else if (position == 2) {
            title = "Queue";
        } else if (position != 3) {
            StringBuilder sb = new StringBuilder();
            sb.append("Tab ");
            sb.append(position + 1);
            title = sb.toString();
        } else {
            title = "Store";
        }
        tab.b(title);
    }
}
