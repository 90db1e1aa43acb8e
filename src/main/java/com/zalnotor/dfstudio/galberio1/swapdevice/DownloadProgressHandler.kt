/*
 * Sends download progress into V6SwapImageOnlineManager's values. Kind 0 sets the status text, a
 * percentage and two megabyte figures from each snapshot; any other kind just sets progress to
 * 100.0.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import java.util.Objects

class DownloadProgressHandler(
    val owner: V6SwapImageOnlineManager,
    val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                val snapshot = p1 as com.google.firebase.storage.StreamDownloadTask.TaskSnapshot
                owner.uploadState.value = "Downloading file"
                val progress = owner.downloadProgress
                // Multiplying by 1.0 forces floating-point division, so 512 of 2048 bytes give
                // 25.0.
                val d = (1.0 * snapshot.bytesTransferred) / (1.0 * snapshot.totalByteCount) * 100
                progress.value = d
                Objects.toString(progress.value)
                // Dividing by 1024 twice turns 1048576 into 1.0.
                owner.jobError.value = (1.0 * snapshot.bytesTransferred) / 1024 / 1024
                owner.swapResult.value = (1.0 * snapshot.totalByteCount / 1024) / 1024
            }
            else -> {
                owner.downloadProgress.value = 100.0
            }
        }
        return Unit
    }
}
