/*
 * Routes asynchronous results for the faceset job screen and for per-item upload progress into one
 * invoke method, with callbackId choosing the branch and target cast to FacesetJob or, for any
 * other id, to JobItemViewHolder. Several branches chain further work by wrapping a new instance
 * in SuccessCallbackDispatcher: id 10 issues a jobsRef query that lands in id 1, and ids 2 and 3
 * clear both item lists and refetch the faceset document, landing in id 6 or 9. Branches change
 * shared fields on the job, such as facesetLoaded, jobState, facesetName, pendingCount and
 * sourceItems, and most then call refreshUi(true).
 */
package com.zalnotor.dfstudio.galberio0.jobs

import app.faceset.JobMediaAdapter
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import com.zalnotor.dfstudio.R
import app.download.FacesetJobItem
import com.google.android.gms.ads.AdRequest
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.StreamDownloadTask

public class FacesetJobCallback(target: Any, callbackId: Int): Function1<Any?,Unit>
{
    /**
     * Fixed at construction and picks the single branch invoke runs, so one instance always
     * handles one kind of result.
     */
    private final val callbackId: Int = callbackId
    /**
     * Cast inside each branch, so pairing an id with the wrong target type throws
     * ClassCastException on the first invoke.
     */
    private final val target: Any = target

    public override fun invoke(value: Any?)
    {
        when(this.callbackId)
        {
            0 -> {
                val callback: androidx.activity.OnBackPressedCallback = value as androidx.activity.OnBackPressedCallback
                var job = this.target as FacesetJob
                // Takes one step per call, checked in order: hide the store, else hide the cost
                // panel, else leave the screen; with both visible, the third call is the first to
                // close it.
                if(job.binding.warningLayout.visibility == View.VISIBLE)
                {
                    job.binding.warningLayout.visibility = View.INVISIBLE
                }
                else if(job.binding.confirmJobLayout.visibility == View.VISIBLE)
                {
                    job.binding.confirmJobLayout.visibility = View.INVISIBLE
                }
                else
                {
                    callback.remove()
                    job.onBackPressedDispatcher.onBackPressed()
                }
                Unit
            }
            1 -> {
                val querySnapshot: QuerySnapshot = value as QuerySnapshot
                val job: FacesetJob = this.target as FacesetJob
                val documents: List<DocumentSnapshot> = querySnapshot.documents
                if(documents.isNotEmpty())
                {
                    // Sets facesetLoaded when any returned document's facesetId matches this
                    // job's; nothing here sets it back to false, so a true from an earlier run
                    // stays.
                    for(document: DocumentSnapshot in documents)
                    {
                        if (document.get("facesetId") == job.facesetId)
                        {
                            job.facesetLoaded = true
                        }
                    }
                }
                // When the faceset is in a job, the select, upload, delete and submit buttons are
                // disabled and get no JobClickListener ids 0 to 3; otherwise they get those
                // handlers but keep whatever enabled state they already had.
                if (job.facesetLoaded)
                {
                    job.binding.selectImagesButton.isEnabled = false
                    job.binding.uploadButton.isEnabled = false
                    job.binding.deleteButton.isEnabled = false
                    job.binding.submitJobButton.isEnabled = false
                    job.setupNavigation(job.getString(R.string.title_label_faceset_used), false)
                } else {
                    job.binding.selectImagesButton.setOnClickListener(JobClickListener(job, 0))
                    job.binding.uploadButton.setOnClickListener(JobClickListener(job, 1))
                    job.binding.deleteButton.setOnClickListener(JobClickListener(job, 2))
                    job.binding.submitJobButton.setOnClickListener(JobClickListener(job, 3))
                }
                // The source grid shows facesetItems and the extracted grid jobItems, each in a
                // four-column grid.
                job.binding.sourceRecyclerView.adapter = JobMediaAdapter(
                    job,
                    job,
                    job.facesetItems
                )
                job.binding.sourceRecyclerView.layoutManager =
                    GridLayoutManager(
                        job,
                        4
                    )
                job.binding.extractedRecyclerView.adapter = JobMediaAdapter(
                    job,
                    job,
                    job.jobItems
                )
                job.binding.extractedRecyclerView.layoutManager =
                    GridLayoutManager(
                        job,
                        4
                    )
                job.binding.closeButton.setOnClickListener(JobClickListener(job, 4))
                job.binding.sourceTabButton.setOnClickListener(JobClickListener(job, 5))
                job.binding.extractedTabButton.setOnClickListener(JobClickListener(job, 6))
                job.binding.getCreditsButton.setOnClickListener(JobClickListener(job, 7))
                job.binding.helpButton.setOnClickListener(JobClickListener(job, 8))
                job.binding.creditsText.addTextChangedListener(
                    FacesetJobTextWatcher(job)
                )
                job.refreshUi(true)
                Unit
            }
            2 -> {
                val value: Void? = value as Void?
                val job: FacesetJob = this.target as FacesetJob

                // Empties both lists before each adapter is notified; the safe call skips a
                // RecyclerView that has no adapter yet, and the refetch then passes through
                // dispatcher id 5 to end in id 6.
                job.facesetItems.clear()
                job.jobItems.clear()

                job.binding.sourceRecyclerView.adapter?.notifyDataSetChanged()
                job.binding.extractedRecyclerView.adapter?.notifyDataSetChanged()

                job.facesetsRef.document(job.facesetId).get()
                    .addOnSuccessListener(SuccessCallbackDispatcher(
                        5,
                        FacesetJobCallback(job, 6))
                            )
                Unit
            }
            3 -> {
                val value: Void? = value as Void?
                val job: FacesetJob = this.target as FacesetJob

                // Same sequence as id 2, but routed through dispatcher id 8 so it ends in id 9.
                job.facesetItems.clear()
                job.jobItems.clear()

                job.binding.sourceRecyclerView.adapter?.notifyDataSetChanged()
                job.binding.extractedRecyclerView.adapter?.notifyDataSetChanged()

                job.facesetsRef.document(job.facesetId).get()
                    .addOnSuccessListener(SuccessCallbackDispatcher(
                        8,
                        FacesetJobCallback(job, 9))
                            )
                Unit
            }
            // Shows the banner ad only when the query returned no documents
            4 -> {
                val querySnapshot: QuerySnapshot = value as QuerySnapshot
                val job: FacesetJob = this.target as FacesetJob
                if(querySnapshot.isEmpty())
                {
                    val adRequest: AdRequest = AdRequest.Builder().build()
                    job.adView.loadAd(adRequest)

                    job.loadInterstitialAd()
                }
                else
                {
                    job.adView.setVisibility(View.GONE)
                }
                Unit
            }
            5 -> {
                val value: Void? = value as Void?
                val job: FacesetJob = this.target as FacesetJob

                // Enabling the upload button here is undone at the end of the branch, so it finishes
                // disabled and the select button enabled.
                job.binding.uploadButton.isEnabled = true
                job.binding.selectImagesButton.isEnabled = true

                job.binding.uploadStatusText.text = "Uploaded ${job.sourceItems.size} images"

                // Submit is enabled only below 500 items in total: 300 job plus 150 faceset items gives
                // 450 and, while the faceset is not loaded, enables k; 300 plus 250 gives 550 and
                // disables it, and zero faceset items also disables it.
                if (
                        job.jobItems.size < 500 && (job.jobItems.size + job.facesetItems.size) < 500
                    ) {
                    if (job.facesetItems.size < 1) {
                        Toast.makeText(
                            job,
                            "Images less than 500. Please upload images to submit.",
                            Toast.LENGTH_SHORT
                        ).show()
                        job.binding.submitJobButton.isEnabled = false
                    } else if (!job.facesetLoaded) {
                        job.binding.submitJobButton.isEnabled = true
                    }
                } else {
                    Toast.makeText(
                        job,
                        "Images more than 500. Please delete some from set to submit.",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    job.binding.submitJobButton.isEnabled = false
                }

                // Resets the upload state only after the message and limits are worked out, since
                // the message reads sourceItems.size.
                job.pendingCount = 0
                job.uploadCount = 0
                job.binding.progressBar.visibility = View.INVISIBLE
                job.sourceItems.clear()
                job.binding.selectionText.text = ""

                job.binding.uploadButton.isEnabled = false
            }
            6 -> {
                val documentSnapshot: DocumentSnapshot = value as DocumentSnapshot
                val job: FacesetJob = this.target as FacesetJob

                // The !! throws NullPointerException when the document does not exist; ids 7 and 9
                // do the same.
                job.jobState = documentSnapshot.toObject(FacesetJobItem::class.java)!!

                job.facesetName = job.jobState.facesetName
                job.refreshUi(true)
                Unit
            }
            7 -> {
                val documentSnapshot: DocumentSnapshot = value as DocumentSnapshot
                val job: FacesetJob = this.target as FacesetJob

                job.jobState = documentSnapshot.toObject(FacesetJobItem::class.java)!!
                job.facesetName = job.jobState.facesetName
                job.refreshUi(true)
                Unit
            }
            8 -> {
                val documentSnapshot: DocumentSnapshot = value as DocumentSnapshot
                val job: FacesetJob = this.target as FacesetJob

                // A missing credits field defaults to 0, while a stored value that is not a Long
                // makes the cast throw; for example, credits 12 shows "Credits: 12".
                job.lastRequestTime = (documentSnapshot.get("credits")
                        ?: 0L) as Long;
                job.binding.creditsText.text = "Credits: ${job.lastRequestTime}"
                Unit
            }
            9 -> {
                val documentSnapshot: DocumentSnapshot = value as DocumentSnapshot
                val job: FacesetJob = this.target as FacesetJob

                job.jobState = documentSnapshot.toObject(FacesetJobItem::class.java)!!
                job.facesetName = job.jobState.facesetName
                job.refreshUi(true)
                Unit
            }
            10 -> {
                val documentSnapshot: DocumentSnapshot = value as DocumentSnapshot
                val job: FacesetJob = this.target as FacesetJob

                // A faceset document that no longer exists shows the load error.
                job.jobState = documentSnapshot.toObject(FacesetJobItem::class.java)
                    ?: return job.setupNavigation("Error loading faceset!", true)
                job.facesetName = job.jobState.facesetName
                // Only this branch shows the name, before querying jobsRef with the started and
                // queued values and handing the result to id 1.
                job.binding.facesetNameText.text = job.facesetName

                job.jobsRef.whereIn("jobStatus", listOf(
                    "started",
                    "queued"
                )).get()
                    .addOnSuccessListener(SuccessCallbackDispatcher(
                        0,
                        FacesetJobCallback(job, 1))
                            )
                Unit
            }
            11 -> {
                val value: Void? = value as Void?
                val job: FacesetJob = this.target as FacesetJob

                job.binding.uploadButton.isEnabled = true
                job.binding.selectImagesButton.isEnabled = true

                // Reads pendingCount before it is reset below: with 10 sourceItems and
                // pendingCount 7 it shows "Uploaded 7 images, 3 images could not be processed."
                job.binding.uploadStatusText.text = "Uploaded ${job.pendingCount} images, ${job.sourceItems.size - job.pendingCount} images could not be processed."

                // Same 500-item limits and submit rules as id 5.
                if (
                    job.jobItems.size < 500 && (job.jobItems.size + job.facesetItems.size) < 500
                ) {
                    if (job.facesetItems.size < 1) {
                        Toast.makeText(
                            job,
                            "Images less than 500. Please upload images to submit.",
                            Toast.LENGTH_SHORT
                        ).show()
                        job.binding.submitJobButton.isEnabled = false
                    } else if (!job.facesetLoaded) {
                        job.binding.submitJobButton.isEnabled = true
                    }
                } else {
                    Toast.makeText(
                        job,
                        "Images more than 500. Please delete some from set to submit.",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    job.binding.submitJobButton.isEnabled = false
                }

                job.pendingCount = 0
                job.uploadCount = 0
                job.sourceItems.clear()
                job.binding.progressBar.visibility = View.INVISIBLE
                job.binding.selectionText.text = ""

                job.binding.uploadButton.isEnabled = false
            }
            // Upload progress of a single item
            else -> {
                // Ratio of bytes transferred to total bytes as a percentage in Double: 512 over 2048
                // gives 25.0, drawn as 25; a zero total gives Infinity or NaN, which toInt turns
                // into Int.MAX_VALUE or 0.
                val percent:kotlin.Double = ((value as StreamDownloadTask.TaskSnapshot).bytesTransferred * 1.0) / (value.totalByteCount * 1.0) * 100;
                val progressBar: ProgressBar = (this.target as JobItemViewHolder).progressBar;
                progressBar.visibility = View.VISIBLE;
                // The true argument animates the bar to the new value, and visibility is set on
                // every call so the bar shows from the first progress event.
                progressBar.setProgress(percent.toInt(), true);
                Unit
            }
        }
    }

}
