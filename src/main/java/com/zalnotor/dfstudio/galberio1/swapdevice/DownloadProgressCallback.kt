/*
 * Turns Storage download snapshots into values posted to the V6SwapOnlineManager; kind 0 reports
 * progress, and other kinds mark completion.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.firebase.storage.StreamDownloadTask
import com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager

class DownloadProgressCallback(val owner: V6SwapOnlineManager, val kind: Int) : (Any?) -> Unit {

    override fun invoke(task: Any?) {
        when (kind) {
            0 -> {
                val taskSnapshot = task as StreamDownloadTask.TaskSnapshot
                owner.jobStatus.postValue("Downloading file")
                // For example, 5,242,880 of 10,485,760 bytes gives 50.0 percent, 5.0 MB and 10.0
                // MB; a zero total gives NaN or Infinity.
                val progress = (1.0 * taskSnapshot.bytesTransferred) / taskSnapshot.totalByteCount
                owner.progress.postValue(progress * 100)
                owner.progress.value.toString()
                owner.swapResult.postValue(1.0 * taskSnapshot.bytesTransferred / 1024 / 1024)
                owner.queueInfo.postValue(1.0 * taskSnapshot.totalByteCount / 1024 / 1024)
            }
            else -> {
                owner.progress.postValue(100.0)
            }
        }
    }

}
