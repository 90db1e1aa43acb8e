/*
 * Implements q by recoloring the view it was built with whenever a delivers a value. The value is
 * cast to String. Unless m.m.c.g.a(text, "") holds or the text is null, view gets the first fixed
 * background color; otherwise it gets the second. A null view is left unchanged. Kinds 0, 1 and 2
 * run identical steps, and any other kind throws NullPointerException.
 */
package unnamed;

import android.graphics.Color;
import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

import j.o.q;

public final class TabColorListener<T> implements q {
    public final int kind;
    public final Object view;

    public TabColorListener(int kind, Object view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final void a(Object value) {
        String text;
        switch (kind) {
            case 0: {
                // A value that is not a String fails this cast with ClassCastException before any
                // color is set.
                text = (String)value;
                if (!m.m.c.g.a(text, "") && text != null) {
                    TabLayout.i_2 activeTab = (TabLayout.i_2)view;
                    if (activeTab == null) {
                        return;
                    }

                    activeTab.setBackgroundColor(Color.parseColor("#8058B164"));
                    return;
                }

                TabLayout.i_2 idleTab = (TabLayout.i_2)view;
                if (idleTab == null) {
                    return;
                }

                idleTab.setBackgroundColor(Color.parseColor("#00000000"));
                return;
            }
            case 1: {
                text = (String)value;
                if (!m.m.c.g.a(text, "") && text != null) {
                    // view is cast to TabLayout.i_2 and held as a LinearLayout; a non-null view of
                    // another type throws ClassCastException here, while null passes the cast and
                    // returns just below.
                    LinearLayout activeTab = (TabLayout.i_2)view;
                    if (activeTab == null) {
                        return;
                    }

                    activeTab.setBackgroundColor(Color.parseColor("#8058B164"));
                    return;
                }

                LinearLayout idleTab = (TabLayout.i_2)view;
                if (idleTab == null) {
                    return;
                }

                idleTab.setBackgroundColor(Color.parseColor("#00000000"));
                return;
            }
            case 2: {
                text = (String)value;
                if (!m.m.c.g.a(text, "") && text != null) {
                    LinearLayout activeTab = (TabLayout.i_2)view;
                    if (activeTab == null) {
                        return;
                    }

                    activeTab.setBackgroundColor(Color.parseColor("#8058B164"));
                    return;
                }

                LinearLayout idleTab = (TabLayout.i_2)view;
                if (idleTab == null) {
                    return;
                }

                idleTab.setBackgroundColor(Color.parseColor("#00000000"));
                return;
            }
            default:
                throw null;
        }
    }
}
