/*
 * Handles a dialog button press by showing progress and then starting a download in the fragment's
 * lifecycle scope. Action 0 downloads only the selected face model, and any other action downloads
 * all models. The pressed button index is not consulted, because the behaviour is fixed by action
 * at construction.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.galberio1.R
import kotlinx.coroutines.launch

class TrainDialogClickListener(
    val fragment: V6TrainDeviceFragment,
    val trainingState: DownloadDetails,
    val action: Int) : DialogInterface.OnClickListener {
    override fun onClick(p1: DialogInterface?, p2: Int) {
        when (action) {
            0 -> {
                val sourceModel = fragment.viewModel.selectedFaceModel.value
                // Without a selected model nothing is launched and only a message is shown.
                if (sourceModel == null) {
                    fragment.viewModel.showMessage(fragment.getString(R.string.select_model))
                } else {
                    fragment.viewModel.showProgress("", true)

                    // The coroutine belongs to the fragment's lifecycleScope, so it is cancelled
                    // when the fragment is destroyed.
                    fragment.lifecycleScope.launch(kotlinx.coroutines.H_2.a) {
                        downloadModel(fragment, trainingState, sourceModel)
                    }
                }
            }
            else -> {
                fragment.viewModel.showProgress("", true)

                fragment.lifecycleScope.launch(kotlinx.coroutines.H_2.a) {
                    downloadAllModels(fragment, trainingState)
                }
            }
        }
    }
}
