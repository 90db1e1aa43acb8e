/*
 * Passes a click on a job list row, with the row's item, to one of two handlers on the studio's
 * downloader: kind 0 picks the primary, any other kind the secondary.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import com.google.firebase.firestore.DocumentSnapshot

class ItemClickListener(
    val owner: JobListAdapter,
    val item: DocumentSnapshot,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                (owner.source as V6DeepfakeStudio).faceModelDownloader.primaryHandler.value = item
            }

            else -> {
                (owner.source as V6DeepfakeStudio).faceModelDownloader.secondaryHandler.value = item
            }
        }
    }
}
