/*
 * Dispatches a confirmed dialog choice to one of six actions chosen by the action code. target and
 * payload are untyped, and each branch casts them to the screen and data it expects, so a
 * mismatched pair throws ClassCastException on click. Most branches show progress and then launch
 * a job in the screen's lifecycleScope. The two delete-request branches instead check a busy flag
 * and launch in the manager's own scope.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.DialogInterface
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.firestore.DocumentSnapshot
import com.zalnotor.dfstudio.galberio1.v6.sendDeleteJobRequest
import kotlinx.coroutines.launch

class ConfirmActionDialogListener(
    private val action: Int,
    private val target: Any,
    private val payload: Any
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (action) {
            0 -> {
                // Action 0 expects a V6MainUiActivity with a FaceModel and runs the activity's
                // deleteCheckpoint.
                val activity = target as V6MainUiActivity
                val model = payload as FaceModel
                activity.viewModel.showProgress("", true)
                activity.lifecycleScope.launch {
                    activity.deleteCheckpoint(model)
                }
            }

            1 -> {
                val fragment = target as V6SwapImageOnlineFragment
                val document = payload as DocumentSnapshot
                fragment.viewModel.showProgress("", true)
                val manager = fragment.viewModel.faceSetManager
                // If networkBusy is already true, the click only posts an error and an empty
                // pending status. Otherwise the flag is set before launching, so further confirms
                // are rejected for as long as it stays true.
                if (manager.networkBusy) {
                    manager.errorMessage.postValue("Network busy...")
                    manager.pendingStatus.postValue("")
                } else {
                    manager.networkBusy = true
                    // id and faceModelId are both taken from the payload and passed unchanged to
                    // sendDeleteJobRequest; faceModelId is turned into a string with toString.
                    val id = document.id
                    val faceModelId = document.get("faceModelId").toString()
                    manager.scope.launch {
                        manager.sendDeleteJobRequest(id, faceModelId)
                    }
                }
            }

            2 -> {
                // Action 2 expects a V6SwapOnlineFragment with a FaceModel and runs
                // setUpUIAlertJob.
                val fragment = target as V6SwapOnlineFragment
                val model = payload as FaceModel
                fragment.viewModel.showProgress("", true)
                fragment.lifecycleScope.launch {
                    setUpUIAlertJob(fragment, model)
                }
            }

            3 -> {
                val fragment = target as V6SwapOnlineFragment
                val document = payload as DocumentSnapshot
                fragment.viewModel.showProgress("", true)
                val downloader = fragment.viewModel.faceModelDownloader
                // Action 3 repeats the action 1 guard, using the face model downloader's isBusy
                // flag and downloadState in place of the manager's fields.
                if (downloader.isBusy) {
                    downloader.errorMessage.postValue("Network busy...")
                    downloader.downloadState.postValue("")
                } else {
                    downloader.isBusy = true
                    val id = document.id
                    val faceModelId = document.get("faceModelId").toString()
                    downloader.scope.launch {
                        downloader.sendDeleteJobRequest(id, faceModelId)
                    }
                }
            }

            4 -> {
                // Action 4 expects a V6TrainOnlineFragment with a document and runs
                // cancelTrainingJob.
                val fragment = target as V6TrainOnlineFragment
                val doc = payload as DocumentSnapshot
                fragment.viewModel.showProgress("", true)
                fragment.viewModel.showProgress("", true)
                fragment.lifecycleScope.launch {
                    fragment.cancelTrainingJob(doc)
                }
            }

            else -> {
                // Any other code treats target as a V6SwapMainFragment and payload as a
                // FloatingActionButton. It resets that button's defaults without a refresh, shows
                // a removal message, and resets the video swap directly rather than in a
                // coroutine.
                val fragment = target as V6SwapMainFragment
                val item = payload as View
                fragment.updateActionButtonDefaults(
                    item as FloatingActionButton,
                    doRefresh = false
                )
                fragment.viewModel.showProgress("Removing video...", true)
                fragment.viewModel.resetVideoSwap()
            }
        }
    }
}
