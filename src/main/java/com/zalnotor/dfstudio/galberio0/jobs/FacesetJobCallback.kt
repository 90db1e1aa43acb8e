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
import com.zalnotor.dfstudio.galberio0.R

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
                val callback: androidx.activity.t_2 = value as androidx.activity.t_2
                var job = this.target as FacesetJob
                // Takes one step per call, checked in order: hide t, else hide o, else call
                // callback.a(); with t and o both visible, the third call is the first to reach
                // callback.a().
                if(job.binding.t.visibility == View.VISIBLE)
                {
                    job.binding.t.visibility = View.INVISIBLE
                }
                else if(job.binding.o.visibility == View.VISIBLE)
                {
                    job.binding.o.visibility = View.INVISIBLE
                }
                else
                {
                    callback.a()
                }
                Unit
            }
            1 -> {
                val querySnapshot: L4.u_2 = value as L4.u_2
                val job: FacesetJob = this.target as FacesetJob
                val documents: List<L4.f_2> = querySnapshot.e()
                if(documents.isNotEmpty())
                {
                    // Sets facesetLoaded when any returned document's facesetId matches this
                    // job's; nothing here sets it back to false, so a true from an earlier run
                    // stays.
                    for(document: L4.f_2 in documents)
                    {
                        if (document.b("facesetId") == job.facesetId)
                        {
                            job.facesetLoaded = true
                        }
                    }
                }
                // When loaded, j, f, g and k are disabled and get no JobClickListener ids 0 to 3;
                // otherwise they get those handlers but keep whatever enabled state they already
                // had.
                if (job.facesetLoaded)
                {
                    job.binding.j.isEnabled = false
                    job.binding.f.isEnabled = false
                    job.binding.g.isEnabled = false
                    job.binding.k.isEnabled = false
                    job.setupNavigation(job.getString(R.string.title_label_faceset_used), false)
                } else {
                    job.binding.j.setOnClickListener(JobClickListener(job, 0))
                    job.binding.f.setOnClickListener(JobClickListener(job, 1))
                    job.binding.g.setOnClickListener(JobClickListener(job, 2))
                    job.binding.k.setOnClickListener(JobClickListener(job, 3))
                }
                // r shows facesetItems and q shows jobItems, each in a four-column grid.
                job.binding.r.adapter = JobMediaAdapter(
                    job,
                    job,
                    job.facesetItems
                )
                job.binding.r.layoutManager =
                    GridLayoutManager(
                        job,
                        4
                    )
                job.binding.q.adapter = JobMediaAdapter(
                    job,
                    job,
                    job.jobItems
                )
                job.binding.q.layoutManager =
                    GridLayoutManager(
                        job,
                        4
                    )
                job.binding.e.setOnClickListener(JobClickListener(job, 4))
                job.binding.m.setOnClickListener(JobClickListener(job, 5))
                job.binding.l.setOnClickListener(JobClickListener(job, 6))
                job.binding.i.setOnClickListener(JobClickListener(job, 7))
                job.binding.h.setOnClickListener(JobClickListener(job, 8))
                job.binding.v.addTextChangedListener(
                    FacesetJobTextWatcher(job)
                )
                job.refreshUi(true)
                Unit
            }
            2 -> {
                val value: Void? = value as Void?
                val job: FacesetJob = this.target as FacesetJob

                // Empties both lists before c() runs on each adapter; the safe call skips a
                // RecyclerView that has no adapter yet, and the refetch then passes through
                // dispatcher id 5 to end in id 6.
                job.facesetItems.clear()
                job.jobItems.clear()

                job.binding.r.adapter?.c()
                job.binding.q.adapter?.c()

                job.facesetsRef.l(job.facesetId).e()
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

                job.binding.r.adapter?.c()
                job.binding.q.adapter?.c()

                job.facesetsRef.l(job.facesetId).e()
                    .addOnSuccessListener(SuccessCallbackDispatcher(
                        8,
                        FacesetJobCallback(job, 9))
                            )
                Unit
            }
            // Shows the banner ad only when the query returned no documents
            4 -> {
                val querySnapshot: L4.u_2 = value as L4.u_2
                val job: FacesetJob = this.target as FacesetJob
                if(querySnapshot.isEmpty())
                {
                    val adRequest: c2.f_2 = c2.f_2(g5.c_2(15))
                    job.mAdView.a(adRequest)

                    job.loadInterstitialAd()
                }
                else
                {
                    job.mAdView.setVisibility(View.GONE)
                }
                Unit
            }
            5 -> {
                val value: Void? = value as Void?
                val job: FacesetJob = this.target as FacesetJob

                // Enabling f here is undone at the end of the branch, so f finishes disabled and j
                // enabled.
                job.binding.f.isEnabled = true
                job.binding.j.isEnabled = true

                job.binding.A.text = "Uploaded ${job.sourceItems.size} images"

                // k is enabled only below 500 items in total: 300 job plus 150 faceset items gives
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
                        job.binding.k.isEnabled = false
                    } else if (!job.facesetLoaded) {
                        job.binding.k.isEnabled = true
                    }
                } else {
                    Toast.makeText(
                        job,
                        "Images more than 500. Please delete some from set to submit.",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    job.binding.k.isEnabled = false
                }

                // Resets the upload state only after the message and limits are worked out, since
                // the message reads sourceItems.size.
                job.pendingCount = 0
                job.setUploadCount(0)
                job.binding.p.visibility = View.INVISIBLE
                job.sourceItems.clear()
                job.binding.z.text = ""

                job.binding.f.isEnabled = false
            }
            6 -> {
                val documentSnapshot: L4.f_2 = value as L4.f_2
                val job: FacesetJob = this.target as FacesetJob

                // The !! throws NullPointerException when the snapshot's e() returns null; ids 7
                // and 9 do the same.
                job.jobState = documentSnapshot.e()!!

                job.facesetName = job.jobState.facesetName
                job.refreshUi(true)
                Unit
            }
            7 -> {
                val documentSnapshot: L4.f_2 = value as L4.f_2
                val job: FacesetJob = this.target as FacesetJob

                job.jobState = documentSnapshot.e()!!
                job.facesetName = job.jobState.facesetName
                job.refreshUi(true)
                Unit
            }
            8 -> {
                val documentSnapshot: L4.f_2 = value as L4.f_2
                val job: FacesetJob = this.target as FacesetJob

                // A missing credits field defaults to 0, while a stored value that is not a Long
                // makes the cast throw; for example, credits 12 shows "Credits: 12" in v.
                job.lastRequestTime = (documentSnapshot.b("credits")
                        ?: 0L) as Long;
                job.binding.v.text = "Credits: ${job.lastRequestTime}"
                Unit
            }
            9 -> {
                val documentSnapshot: L4.f_2 = value as L4.f_2
                val job: FacesetJob = this.target as FacesetJob

                job.jobState = documentSnapshot.e()!!
                job.facesetName = job.jobState.facesetName
                job.refreshUi(true)
                Unit
            }
            10 -> {
                val documentSnapshot: L4.f_2 = value as L4.f_2
                val job: FacesetJob = this.target as FacesetJob

                job.jobState = documentSnapshot.e()!!
                job.facesetName = job.jobState.facesetName
                // Only this branch writes the name into u, before querying jobsRef with the
                // started and queued values and handing the result to id 1.
                job.binding.u.text = job.facesetName

                job.jobsRef.j(listOf(
                    "started",
                    "queued"
                )).c()
                    .addOnSuccessListener(SuccessCallbackDispatcher(
                        0,
                        FacesetJobCallback(job, 1))
                            )
                Unit
            }
            11 -> {
                val value: Void? = value as Void?
                val job: FacesetJob = this.target as FacesetJob

                job.binding.f.isEnabled = true
                job.binding.j.isEnabled = true

                // Reads pendingCount before it is reset below: with 10 sourceItems and
                // pendingCount 7 it shows "Uploaded 7 images, 3 images could be processed."
                job.binding.A.text = "Uploaded ${job.pendingCount} images, ${job.sourceItems.size - job.pendingCount} images could be processed."

                // Same 500-item limits and k rules as id 5.
                if (
                    job.jobItems.size < 500 && (job.jobItems.size + job.facesetItems.size) < 500
                ) {
                    if (job.facesetItems.size < 1) {
                        Toast.makeText(
                            job,
                            "Images less than 500. Please upload images to submit.",
                            Toast.LENGTH_SHORT
                        ).show()
                        job.binding.k.isEnabled = false
                    } else if (!job.facesetLoaded) {
                        job.binding.k.isEnabled = true
                    }
                } else {
                    Toast.makeText(
                        job,
                        "Images more than 500. Please delete some from set to submit.",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    job.binding.k.isEnabled = false
                }

                job.pendingCount = 0
                job.setUploadCount(0)
                job.sourceItems.clear()
                job.binding.p.visibility = View.INVISIBLE
                job.binding.z.text = ""

                job.binding.f.isEnabled = false
            }
            // Upload progress of a single item
            else -> {
                // Ratio of b to c.q as a percentage in Double: 512 over 2048 gives 25.0, drawn as
                // 25; a zero c.q gives Infinity or NaN, which toInt turns into Int.MAX_VALUE or 0.
                val percent:kotlin.Double = ((value as com.google.firebase.storage.t_2).b * 1.0) / (value.c.q * 1.0) * 100;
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
