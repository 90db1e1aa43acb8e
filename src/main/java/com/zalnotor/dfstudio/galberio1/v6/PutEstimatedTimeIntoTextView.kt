/*
 * Shows the formatted queue time estimate for a face model in a TextView.
 */
package com.zalnotor.dfstudio.galberio1.v6

import android.widget.TextView
import com.zalnotor.dfstudio.galberio1.swapdevice.V6SwapImageOnlineManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun V6SwapImageOnlineManager.putEstimatedTimeIntoTextView(faceModelId: String, textView: TextView) {
        val est = getEstimatedSwappingQueueFormattedTime(faceModelId)
        // View properties must be set on the main thread.
        withContext(Dispatchers.Main) {
            textView.text = est
        }
    }
