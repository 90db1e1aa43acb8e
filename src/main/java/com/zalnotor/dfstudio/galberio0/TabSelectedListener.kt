/*
 * Colours the tabs of the V6 screens' tab strips as the selection moves (kind 2: the main screen's
 * page tabs, kind 3: the image-swap pages): the selected tab's label and icon take the app colour,
 * an unselected one turns white. owner is the screen whose tabs these are.
 */
package com.zalnotor.dfstudio.galberio0

import android.graphics.Color
import android.widget.TextView
import androidx.core.view.get
import com.google.android.material.tabs.TabLayout
import com.zalnotor.dfstudio.R

class TabSelectedListener(val owner: Any, val kind: Int) : TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab) {
        val color = tab.view.context.getColor(R.color.app_gradient_start)
        (tab.view[1] as? TextView)?.setTextColor(color)
        tab.icon?.setTint(color)
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
        (tab.view[1] as? TextView)?.setTextColor(Color.WHITE)
        tab.icon?.setTint(Color.WHITE)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
