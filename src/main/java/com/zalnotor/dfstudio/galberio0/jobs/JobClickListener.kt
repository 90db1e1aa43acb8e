/*
 * Routes every click on the faceset job screen through one listener, where the action code picks
 * what happens. Each branch reads and writes state held on the FacesetJob host: its view binding,
 * the selection lists, sourceKey and the jobState counts. The listener itself keeps only the job
 * and the code. Some branches install further listeners. SHOW_WARNING_LIMIT points the dismiss
 * button at DISMISS_WARNING, and CREATE_JOB_VALIDATION points the confirm button at CREATE_JOB, so
 * a job is created only after the cost panel has been shown. Remote results go on to
 * SuccessCallbackDispatcher, FailureHandler and JobUploadCompleteListener.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.content.Intent
import android.view.View
import android.widget.Button
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.utils.FacesetHelpActivity
import com.google.firebase.auth.FirebaseAuth
import kotlin.math.min

/**
 * Holds one fixed action code, so a separate instance is built for each button role.
 */
class JobClickListener(
    val job: FacesetJob,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (action) {
            SHOW_WARNING_LIMIT -> {
                job.binding.warningLayout.visibility = View.VISIBLE
                // DISMISS_WARNING has no branch of its own, so that click falls to the else
                // branch, which hides this layout again.
                job.binding.warningLayout.findViewById<Button>(R.id.dismiss_warning).setOnClickListener(
                    JobClickListener(job, DISMISS_WARNING)
                )
            }
            HELP_DIALOG -> {
                job.startActivity(Intent(job, FacesetHelpActivity::class.java))
            }
            PICK_IMAGES -> {
                job.binding.uploadStatusText.visibility = View.INVISIBLE
                // Asks for any image type with multi-select allowed; ActivityResultHandler with
                // UPLOAD_IMAGE reads the result from clipData for several files or from data for
                // one.
                val intent = Intent().setType("image/*")
                    .setAction(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                job.pickerLauncher.launch(intent)
            }
            SUBMIT_IMAGES_VALIDATION -> {
                // An upload starts only when the faceset isn't loaded, sourceItems has entries,
                // isFacesetLoaded2 reports true and facesetId is non-empty; it then locks the
                // controls and returns before the upload button is disabled below.
                if (!job.facesetLoaded) {
                    val selected = job.sourceItems
                    if (selected.isNotEmpty() && job.isFacesetLoaded2() && job.facesetId != "") {
                        job.binding.progressBar.visibility = View.VISIBLE
                        job.binding.uploadButton.isEnabled = false
                        job.binding.selectImagesButton.isEnabled = false
                        // This check is always true here because the outer condition already needs
                        // a non-empty list; JobUploadCompleteListener's UPLOAD_FINISHED later
                        // sets uploadCount to 0.
                        if (selected.isNotEmpty()) {
                            job.uploadCount = 1
                        }
                        return
                    }
                }
                // Reached when any precondition fails; the button stays disabled until a new pick
                // enables it in ActivityResultHandler.
                job.binding.uploadButton.isEnabled = false
            }
            DELETE_IMAGES_VALIDATION -> {
                // sourceKey is set to "source" or "extracted" by the tab actions below and chooses
                // which list a delete applies to.
                val sourceKey = job.sourceKey
                val selectedItems = job.selectedItems
                val extractedItems = job.pendingItems

                // Refuses a delete while a faceset is loaded or when the active tab's list is
                // empty; any other sourceKey passes this guard and takes the else path below.
                if (job.facesetLoaded ||
                    (sourceKey == "source" && selectedItems.isEmpty()) ||
                    (sourceKey == "extracted" && extractedItems.isEmpty())) {
                    job.binding.deleteButton.isEnabled = false
                    return
                }
                job.binding.progressBar.visibility = View.VISIBLE
                if (sourceKey == "source") {
                    if (selectedItems.isEmpty()) {
                        return
                    }
                    job.deleteCount = 1
                } else {
                    if (extractedItems.isEmpty()) {
                        return
                    }
                    job.deleteCount = 1
                }
            }
            CREATE_JOB_VALIDATION -> {
                // currentUser is asserted non-null, so this throws when no user is signed in.
                val docRef =
                        job.firestore.collection("users")
                            .document(
                                job.currentUser!!.uid
                            )
                val credits = job.jobState.facesetPreExtractedImageList.size
                val facesetImages = job.jobState.facesetIndex
                val availableFreeCredits = 20
                if ((credits + facesetImages) > availableFreeCredits) {
                    // Charges only for pre-extracted images beyond what remains of the 20 free
                    // after facesetIndex. With 25 images and facesetIndex 5, required = 25 - (20 -
                    // 5) = 10. With facesetIndex 30, min caps it at 20, so required = 25 - 0 = 25.
                    val required = job.jobState.facesetPreExtractedImageList.size -
                            (availableFreeCredits - min(job.jobState.facesetIndex, availableFreeCredits))
                    job.adCost = required.toLong()
                    job.binding.uploadedCountText.text =
                            "${job.jobState.facesetPreExtractedImageList.size} images uploaded. " +
                                    "You have reached your free quota of $availableFreeCredits images. Further images cost one credit each."
                    job.binding.costText.text = "Cost: ${job.adCost} Credits"
                } else {
                    job.adCost = 0L
                    job.binding.uploadedCountText.text = "${job.jobState.facesetPreExtractedImageList.size} images uploaded."
                    job.binding.costText.text = "Cost: Free"
                }
                // The confirm button is disabled here and nothing in this branch enables it again.
                // The credits result goes to SuccessCallbackDispatcher code 7 wrapping
                // SuccessCallback code 8; a failure goes to FailureHandler's
                // GET_CURRENT_USER_CREDITS.
                job.binding.confirmJobLayout.visibility = View.VISIBLE
                job.binding.confirmJobNotice.visibility = View.INVISIBLE
                job.binding.confirmJobButton.isEnabled = false
                job.binding.confirmJobButton.setOnClickListener(
                    JobClickListener(job, CREATE_JOB)
                )
                docRef.get()
                    .addOnSuccessListener(
                        SuccessCallbackDispatcher(
                            7,
                            FacesetJobCallback(job, 8)
                        )
                    )
                    .addOnFailureListener(
                        FailureHandler(job, FailureHandler.GET_CURRENT_USER_CREDITS)
                    )
            }
            CLOSE -> {
                job.finish()
            }
            CREATE_JOB -> {
                job.binding.progressBar.visibility = View.VISIBLE

                // At least one source image is needed before extraction can be requested.
                val diff = job.jobState.facesetSourceCount

                if (diff < 1) {
                    job.setupNavigation(
                        "You must have at least (1) images to submit. Please upload some more images to continue.",
                        false
                    )
                } else {
                    val maxSize = job.jobState.facesetExtractedCount

                    // Caps extracted images at 500, counting the new ones. With 480 extracted and
                    // 30 sources, the total is 510 and is rejected; with 470 and 30, the total is
                    // exactly 500 and passes.
                    when {
                        maxSize >= 500 -> {
                            job.setupNavigation(
                                "You are at the maximum amount of extracted images (500). Please delete some extracted images to continue.",
                                false
                            )
                        }
                        maxSize + diff > 500 -> {
                            job.setupNavigation(
                                "You will be above the maximum amount of extracted images (500). Please delete some images to continue.",
                                false
                            )
                        }
                        else -> {
                            // Reads the user from FirebaseAuth again rather than from
                            // job.currentUser; with no user the screen is closed.
                            val mUser = FirebaseAuth.getInstance().currentUser
                            if (mUser == null) {
                                job.finish()
                            } else {
                                val facesetIdentifier = mUser.uid
                                val facesetJobsRef =
                                        job.firestore.collection("/users/$facesetIdentifier/jobs")
                                // Built from the uid, "userId" and the statuses ended and failed.
                                // Its completion goes to JobUploadCompleteListener with
                                // CHECK_JOB_LIMIT, which allows creation below 10 results.
                                facesetJobsRef.whereEqualTo(
                                    "userId",
                                    facesetIdentifier
                                )
                                    .whereIn(
                                        "jobStatus", listOf(
                                            "ended",
                                            "failed"
                                        )
                                    )
                                    .get()
                                    .addOnCompleteListener(
                                        JobUploadCompleteListener(
                                            job,
                                            facesetJobsRef,
                                            JobUploadCompleteListener.CHECK_JOB_LIMIT
                                        )
                                    )
                            }
                        }
                    }
                }
                // Hides the confirmation panel on every outcome; validation failures report
                // through setupNavigation instead.
                job.binding.confirmJobLayout.visibility = View.INVISIBLE
            }
            PICKING_MODE_SOURCE -> {
                // Shows this tab's list, hides the other, and disables the tapped tab button while
                // re-enabling the other one.
                job.sourceKey = "source"
                job.binding.sourceRecyclerView.visibility = View.VISIBLE
                job.binding.extractedRecyclerView.visibility = View.INVISIBLE

                job.binding.extractedTabButton.isEnabled = true
                view!!.isEnabled = false

                if (!job.facesetLoaded) {
                    // Delete follows the shown tab's selection, and it is left alone while a
                    // faceset is loaded.
                    job.binding.deleteButton.isEnabled = !job.selectedItems.isNullOrEmpty()
                }
            }
            PICKING_MODE_EXTRACTED -> {
                job.sourceKey = "extracted"
                job.binding.sourceRecyclerView.visibility = View.INVISIBLE
                job.binding.extractedRecyclerView.visibility = View.VISIBLE

                job.binding.sourceTabButton.isEnabled = true
                view!!.isEnabled = false

                if (!job.facesetLoaded) {
                    job.binding.deleteButton.isEnabled = !job.pendingItems.isNullOrEmpty()
                }
            }
            else -> {
                // Also handles DISMISS_WARNING and any unknown code.
                job.binding.warningLayout.visibility = View.INVISIBLE
            }
        }
    }

    companion object {
        const val PICK_IMAGES = 0
        const val SUBMIT_IMAGES_VALIDATION = 1
        const val DELETE_IMAGES_VALIDATION = 2
        const val CREATE_JOB_VALIDATION = 3
        const val CLOSE = 4
        const val PICKING_MODE_SOURCE = 5
        const val PICKING_MODE_EXTRACTED = 6
        const val SHOW_WARNING_LIMIT = 7
        const val HELP_DIALOG = 8
        const val CREATE_JOB = 9
        const val DISMISS_WARNING = 10
    }
}
