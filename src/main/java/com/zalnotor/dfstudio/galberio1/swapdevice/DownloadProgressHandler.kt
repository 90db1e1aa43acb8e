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
                val snapshot = p1 as com.google.firebase.storage.t_2
                owner.uploadState.h("Downloading file")
                val progress = owner.downloadProgress
                // Multiplying by 1.0 forces floating-point division, so b=512 and c.q=2048 give
                // 25.0.
                val d = (1.0 * snapshot.b) / (1.0 * snapshot.c.q) * 100
                progress.h(d)
                Objects.toString(progress.d())
                // Dividing by 1024 twice turns 1048576 into 1.0.
                owner.jobError.h((1.0 * snapshot.b) / 1024 / 1024)
                owner.swapResult.h((1.0 * snapshot.c.q / 1024) / 1024)
            }
            else -> {
                owner.downloadProgress.h(100.0)
            }
        }
        return Unit
    }
}
