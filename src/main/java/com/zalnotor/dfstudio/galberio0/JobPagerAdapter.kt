/*
 * Pager adapter over a list of fragments that its users fill in tab order (`fragments`, also read
 * as `pages`): the studio's four tabs, the job setup steps and the V6 screens' tabs. kind tells
 * the users apart and changes nothing here.
 */
package com.zalnotor.dfstudio.galberio0

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class JobPagerAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    val kind: Int
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    var fragments: ArrayList<Fragment> = ArrayList()

    var pages: ArrayList<Fragment>
        get() = fragments
        set(value) {
            fragments = value
        }

    override fun getItemCount(): Int = fragments.size

    override fun createFragment(position: Int): Fragment = fragments[position]
}
