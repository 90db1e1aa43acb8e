/*
 * Starts the fragment's model download chain when the swapper posts swapRequest.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

internal class V6SwapDeviceFragmentMergeAction(
    private val fragment: V6SwapDeviceFragment
) {
    suspend fun run() {
        fragment.downloadModel()
    }
}
