/*
 * When the input dialog is confirmed, shows progress and asks the main activity's view model to
 * create a face model from the typed text, swap type, both indices and the model id.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.DialogInterface

class InputDialogConfirmListener(
    private val activity: V6MainUiActivity,
    private val inputText: String,
    private val swapType: Int,
    private val sourceIndex: Int,
    private val targetIndex: Int,
    private val modelId: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.viewModel.showProgress("", true)

        activity.viewModel.createFaceModel(swapType, sourceIndex, targetIndex, inputText, modelId)
    }
}
