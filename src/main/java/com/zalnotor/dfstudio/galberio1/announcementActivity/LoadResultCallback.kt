/*
 * Boolean observer for the announcement screen, with kind choosing the reaction. Kinds 0 and 1
 * behave the same way: true shows the list, and false stops the refresh spinner and shows a
 * "Connection error" toast. Any other kind sets hasMore when the value is true and ignores false,
 * so paging is re-enabled only after a load has added items.
 */
package com.zalnotor.dfstudio.galberio1.announcementActivity

import android.widget.Toast

class LoadResultCallback : Function1<Boolean, Unit> {
    private var kind: Int
    private var activity: AnnouncementActivity

    constructor(
        activity: AnnouncementActivity,
        kind: Int
    ) {
        this.kind = kind
        this.activity = activity
    }

    override fun invoke(loaded: Boolean) {
        when (kind) {
            0 -> if (loaded) {
                activity.showList()
            } else {
                activity.swipeRefreshLayout.setRefreshing(false)
                Toast.makeText(activity, "Connection error", Toast.LENGTH_SHORT).show()
            }
            1 -> if (loaded) {
                activity.showList()
            } else {
                activity.swipeRefreshLayout.setRefreshing(false)
                Toast.makeText(activity, "Connection error", Toast.LENGTH_SHORT).show()
            }
            else -> if (loaded) {
                activity.hasMore = true
            }
        }
    }
}
