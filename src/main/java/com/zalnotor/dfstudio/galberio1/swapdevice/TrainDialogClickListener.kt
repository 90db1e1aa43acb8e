/*
 * Handles a dialog button press by showing progress and then starting a download in the fragment's
 * lifecycle scope. Action 0 downloads the selected face model's file (ModelDownloadConfirm), and any
 * other action its checkpoint (CheckpointDownloadConfirm). The pressed button index is not consulted, because the behaviour is fixed by action
 * at construction.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrainDialogClickListener(
    val fragment: V6TrainDeviceFragment,
    val trainingState: DownloadDetails,
    val action: Int) : DialogInterface.OnClickListener {
    override fun onClick(p1: DialogInterface?, p2: Int) {
        when (action) {
            0 -> {
                val sourceModel = fragment.v6DeepfakeStudio.selectedFaceModel.value
                // Without a selected model nothing is launched and only a message is shown.
                if (sourceModel == null) {
                    fragment.v6DeepfakeStudio.showMessage(fragment.getString(R.string.select_model))
                } else {
                    fragment.v6DeepfakeStudio.showProgress("", true)

                    // The coroutine belongs to the fragment's lifecycleScope, so it is cancelled
                    // when the fragment is destroyed.
                    fragment.lifecycleScope.launch(Dispatchers.Main) {
                        ModelDownloadConfirm(fragment, trainingState, sourceModel).run()
                    }
                }
            }
            else -> {
                fragment.v6DeepfakeStudio.showProgress("", true)

                fragment.lifecycleScope.launch(Dispatchers.Main) {
                    CheckpointDownloadConfirm(fragment, trainingState).run()
                }
            }
        }
    }
}
