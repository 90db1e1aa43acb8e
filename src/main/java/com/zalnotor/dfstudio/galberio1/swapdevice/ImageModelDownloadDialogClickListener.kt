/*
 * Handles the confirm button of the image screen's model-download dialog, starting the fragment's
 * model download (downloadFromModelDialog) for caseIndex 0 or its checkpoint download
 * (downloadDetailsAndMarkFailed) otherwise, on the main dispatcher. Unlike the video version, it
 * sets no flags and changes no buttons before the download starts.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageModelDownloadDialogClickListener(private val fragment: V6SwapImageDeviceFragment, private val downloadTask: DownloadDetails, private val caseIndex: Int): DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when(caseIndex){
            0 -> {
                fragment.apply {
                    // The download runs in the fragment's lifecycleScope, so it stops when the
                    // fragment is destroyed.
                    lifecycleScope.launch(Dispatchers.Main) {
                        downloadFromModelDialog(downloadTask)
                    }
                }
            }
            else -> {
                fragment.apply {
                    lifecycleScope.launch(Dispatchers.Main) {
                        downloadDetailsAndMarkFailed(downloadTask)
                    }
                }
            }
        }
    }
}
