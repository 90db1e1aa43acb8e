/*
 * Handles the confirm button of a model-download dialog by starting that download on the main
 * dispatcher in the fragment's lifecycleScope (the downloader and the fragment's events set
 * LiveData values). caseIndex chooses the model download (V6SwapDeviceFragmentModelDownloadAction)
 * for 0 and the checkpoint download (V6SwapDeviceFragmentCheckpointDownloadAction) for any other
 * value. Before launching, it sets isPlaying and disables the
 * swap button, so start taps are ignored while the download runs.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ModelDownloadDialogClickListener(private val fragment: V6SwapDeviceFragment, private val downloadTask: DownloadDetails, private val caseIndex: Int): DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(caseIndex){
            0 -> {
                fragment.apply {
                    isPlaying = true
                    updateButton(binding.v4SwapDevice, false, animator = deviceAnimator)
                    // The coroutine is tied to the fragment's lifecycle, so it is cancelled along
                    // with the fragment.
                    lifecycleScope.launch(Dispatchers.Main) {
                        V6SwapDeviceFragmentModelDownloadAction(this@apply, downloadTask).run()
                    }
                }
            }
            else -> {
                fragment.apply {
                    isPlaying = true
                    updateButton(binding.v4SwapDevice, false, animator = deviceAnimator)
                    lifecycleScope.launch(Dispatchers.Main) {
                        V6SwapDeviceFragmentCheckpointDownloadAction(this@apply, downloadTask).run()
                    }
                }
            }
        }
    }
}
