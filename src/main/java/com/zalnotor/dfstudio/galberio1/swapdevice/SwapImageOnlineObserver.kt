/*
 * Routes values from several observed sources into the swap-image fragment and its view model,
 * with the constructor's id choosing the branch every call takes, so one instance handles one kind
 * of value. Most branches cast the value and launch one of the owner's setup coroutines on its
 * lifecycle scope, which ties that work to the fragment's lifetime. Branch 5 prepares a per-result
 * folder under the app's files directory and records its location in shared preferences before the
 * owner saves the image there. Branch 9 decides whether ad buttons are enabled, and the last
 * branch turns a job snapshot into a delete confirmation dialog.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.annotation.SuppressLint
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.utils.AppState
import com.google.firebase.firestore.DocumentSnapshot
import com.google.android.gms.ads.rewarded.RewardedAd
import androidx.appcompat.app.AlertDialog.Builder as ConfirmDialogBuilder
import kotlinx.coroutines.launch
import java.io.File

/**
 * Implements a one-argument function type, so an instance can be handed over wherever such a
 * callback is expected; id must match the source being observed, because the cast in each branch
 * assumes that value type.
 */
class SwapImageOnlineObserver(val owner: V6SwapImageOnlineFragment, val id: Int) : (Any?) -> Unit {

    @SuppressLint("CommitPrefEdits", "SetTextI18n")
    override fun invoke(value: Any?) {

        // Only branches 7 and 8 assign str; every other branch leaves it at its initial empty
        // value.
        var str: String? = ""
        when(id) {
            0 -> {
                var snap = value as DocumentSnapshot?
                if (snap != null) {
                    // Clearing keepAdButtonsEnabled here changes what branch 9 decides later,
                    // since that flag alone can force the ad buttons on.
                    owner.viewModel.onlineManager.keepAdButtonsEnabled = false
                    owner.lifecycleScope.launch { owner.setUpOnlineSwapObservers3_1() }
                } else {
                    owner.lifecycleScope.launch { owner.setUpOnlineSwapObservers3_2() }
                }
            }
            1 -> {
                var imageInfo = value as String?
                if (imageInfo != "") {
                    owner.lifecycleScope.launch { owner.setUpOnlineSwapObservers4_1(imageInfo) }
                } else {
                    owner.viewModel.showProgress("", false)
                }
            }
            2 -> {
                var swappedFaceJob = value as DocumentSnapshot?
                owner.lifecycleScope.launch { owner.setUpOnlineSwapObservers5_1() }
            }
            3 -> {
                var downloadButtonEnabled = value as Boolean?
                owner.binding.downloadButton.isEnabled = downloadButtonEnabled!!
                owner.lifecycleScope.launch { owner.setUpOnlineSwapObservers6_1() }
            }
            4 -> {
                var isProcessing = value as Boolean?
                owner.lifecycleScope.launch { owner.setUpUI1_1() }
            }
            5 -> {
                var result = value as DocumentSnapshot
                var swapImageResultsDirectory: File =
                    File(owner.requireContext().filesDir, "swapImageOnlineResults")
                // The parent folder is created first because mkdir makes only one level, so the
                // per-result folder below would fail without it.
                if(!swapImageResultsDirectory.exists()){ swapImageResultsDirectory.mkdir() }
                var dirId = result.id
                var directory = File(swapImageResultsDirectory, dirId)
                if(!directory.exists()){ directory.mkdir() }
                var imageFileName = result.get("imageFileName")
                var imageFileName2 = "$imageFileName" + "_swapped.jpg"
                var e = owner.viewModel.preferences.edit()
                e.putString("PREF_SAVE_SWAP_IMAGE_RESULTS_FACE_MODEL_DIR_ID", dirId)
                e.putString("PREF_SAVE_SWAPPED_IMAGE_FILE_NAME", imageFileName2)
                // commit writes synchronously, so the directory id and file name are stored before
                // saveResult2 is launched.
                e.commit()
                var imageFile = File(directory, imageFileName2)
                owner.viewModel.showProgress("", true)
                owner.lifecycleScope.launch { owner.saveResult2(result, imageFile) }
            }
            6 -> {
                var model = value as FaceModel?
                owner.binding.downloadButton.isEnabled = false
                owner.lifecycleScope.launch { owner.setUpUI4_1() }
            }
            7 -> {
                str = value as String
                owner.viewModel.showMessage(str)
            }
            8 -> {
                str = value as String?
                owner.binding.messageText.text = str
            }
            9 -> {
                var ad = value as RewardedAd?
                if ((ad != null) || (owner.viewModel.onlineManager.keepAdButtonsEnabled)) {
                    owner.setAdButtonsEnabled(true)
                } else {
                    if (AppState.progressLiveData.value != null) {
                        owner.setAdButtonsEnabled(true)
                    } else {
                        owner.setAdButtonsEnabled(false)
                    }
                }
            }
            10 -> {
                var jobs = value as List<DocumentSnapshot>?
                if (owner.viewModel.onlineManager.jobListAdapter == null) {
                    var context = owner.requireContext()
                    var workTypes = owner.viewModel.onlineManager.workTypes
                    var manager = owner.viewModel.onlineManager
                    var adapter = JobListAdapter(context, manager, workTypes)
                    owner.viewModel.onlineManager.jobListAdapter = adapter
                    owner.binding.jobsRecyclerView.adapter = owner.viewModel.onlineManager.jobListAdapter
                    owner.binding.jobsRecyclerView.layoutManager = LinearLayoutManager(owner.requireContext())
                    owner.binding.jobsRecyclerView.adapter?.notifyDataSetChanged()
                } else {
                    owner.binding.jobsRecyclerView.adapter?.notifyDataSetChanged()
                }

            }
            else -> {
                var job = value as DocumentSnapshot
                var context = owner.requireContext()
                var builder = ConfirmDialogBuilder(context)
                var status = job.get("jobStatus").toString()
                var message = "Delete job?"
                // The refund note is added for any job whose status is not "ended" and whose
                // createdFromAd value prints as non-blank text.
                if ((status != "ended") && (!job.get("createdFromAd").toString().isBlank())) {
                    message += " Any credits you have spent will be refunded."
                }
                builder.setMessage(message)
                builder.setTitle("Delete Job")
                // The positive listener receives the job snapshot it acts on; the negative
                // listener only dismisses.
                builder.setPositiveButton(R.string.yes, ConfirmActionDialogListener(1, owner, job))
                builder.setNegativeButton(R.string.no, DismissClickListener(4))

                var alertDialog = builder.create()
                alertDialog.show()
                alertDialog.window?.setBackgroundDrawableResource(R.color.opaque_black)
            }
        }
    }

}
