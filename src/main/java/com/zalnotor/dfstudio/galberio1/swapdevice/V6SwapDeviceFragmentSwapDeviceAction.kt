/*
 * Starts the same download chain when the extractor posts deviceSwapRequest.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

internal class V6SwapDeviceFragmentSwapDeviceAction(
    private val fragment: V6SwapDeviceFragment
) {
    suspend fun run() {
        fragment.downloadModel()
    }
}
