/*
 * Resets a manager's download progress to 0.0 when a download fails. Kind 0 casts owner to
 * V6SwapImageOnlineManager and any other kind casts it to V6SwapOnlineManager, so an owner of the
 * wrong type throws ClassCastException.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.android.gms.tasks.OnFailureListener
import com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager
import java.io.File

class DownloadFailureListener(
    val owner: Any,
    val file: File,
    val kind: Int,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        when (kind) {
            0 -> {
                val manager = owner as V6SwapImageOnlineManager
                manager.downloadProgress.value = 0.0
                file.absolutePath
                e.message
            }
            else -> {
                val manager = owner as V6SwapOnlineManager
                manager.progress.value = 0.0
                file.absolutePath
                e.message
            }
        }
    }
}
