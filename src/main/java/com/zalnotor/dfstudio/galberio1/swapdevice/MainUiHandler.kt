/*
 * Names the V6 main screen's page tabs for the TabLayoutMediator that MainUiCallback 11 attaches
 * (kind 1): position 0 the image swap, 1 the video swap, 2 the training page.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.zalnotor.dfstudio.R

class MainUiHandler(val activity: V6MainUiActivity, val kind: Int) : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = activity.getString(
            when (position) {
                0 -> R.string.v6_tab_image_swap
                1 -> R.string.v6_tab_video_swap
                else -> R.string.v6_tab_train
            }
        )
    }
}
