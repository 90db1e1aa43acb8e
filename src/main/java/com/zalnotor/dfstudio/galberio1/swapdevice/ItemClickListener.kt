/*
 * Passes a click on a job list row, with the row's item, to one of two handlers on the studio's
 * downloader: kind 0 picks the primary, any other kind the secondary.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import jobs.JobItem

class ItemClickListener(
    val owner: JobListAdapter,
    val item: JobItem,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                (owner.source as V6DeepfakeStudio).faceModelDownloader.primaryHandler.h(item)
            }

            else -> {
                (owner.source as V6DeepfakeStudio).faceModelDownloader.secondaryHandler.h(item)
            }
        }
    }
}
