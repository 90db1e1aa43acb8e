/*
 * Reacts to a click according to tabId: codes 0 and 1 hide the given ConstraintLayout, and any
 * other code selects the tab at index 3 of the given TabLayout.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.tabs.TabLayout

class TabClickListener(private val selectedTab: ViewGroup, private val tabId: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (tabId) {
            1 -> {
                (selectedTab as ConstraintLayout).visibility = View.INVISIBLE
            }
            0 -> {
                (selectedTab as ConstraintLayout).visibility = View.INVISIBLE
            }
            else -> {
                // The view passed in must match the code or the cast throws. If the layout has
                // fewer than four tabs, getTabAt returns null and the click does nothing.
                val layout = selectedTab as TabLayout
                val currentTabIndex = 3
                val tabPosition = layout.getTabAt(currentTabIndex)
                if (tabPosition != null) {
                    val targetTab = tabPosition
                    val tabState = targetTab.parent
                        ?: throw IllegalArgumentException("Tab not attached to a TabLayout")
                    tabState.selectTab(targetTab, true)
                }
            }
        }
    }
}
