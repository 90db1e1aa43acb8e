/*
 * Handles taps for V6SwapImageMainFragment, with the mode set at construction. Mode 0 opens the
 * system document picker for one image once a face model is selected. Any other mode clears the
 * job state held by faceSetManager.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.Intent
import android.view.View
import com.zalnotor.dfstudio.R

class V6SwapImageClickListener : View.OnClickListener {

    val fragment: V6SwapImageMainFragment
    val mode: Int

    constructor(
        fragment: V6SwapImageMainFragment,
        mode: Int
    ) {
        this.fragment = fragment
        this.mode = mode
    }

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                // Without a selected face model the picker is not opened, and only the
                // facemodelisnull message is shown.
                if (fragment.viewModel.selectedFaceModel.value == null) {
                    fragment.viewModel.showMessage(fragment.getString(R.string.facemodelisnull))
                } else {
                    val intent = Intent()
                        .setType("image/*")
                        .setAction("android.intent.action.OPEN_DOCUMENT")
                        .addCategory("android.intent.category.OPENABLE")
                        .putExtra("android.intent.extra.ALLOW_MULTIPLE", false)
                    fragment.resultLauncher.launch(intent)
                }
            }
            else -> {
                // The file name is emptied first; then downloadResult and jobUpdates are given
                // null and pendingJob is given false.
                fragment.viewModel.faceSetManager.originalFileName = ""
                fragment.viewModel.faceSetManager.downloadResult.value = null
                fragment.viewModel.faceSetManager.jobUpdates.value = null
                fragment.viewModel.faceSetManager.pendingJob.value = false
            }
        }
    }
}
