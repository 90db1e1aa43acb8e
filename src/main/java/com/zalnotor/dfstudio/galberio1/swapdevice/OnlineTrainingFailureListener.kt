/*
 * Handles a failed online training task by setting the fragment's cutoffTimestamp from a Timestamp
 * of the current moment and then showing the default error.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.Timestamp
import java.util.Date

class OnlineTrainingFailureListener(
    val fragment: V6TrainOnlineFragment) : OnFailureListener {
    override fun onFailure(p0: Exception) {
        fragment.cutoffTimestamp = Timestamp(Date()).seconds
        fragment.viewModel.showDefaultError()
    }

}
