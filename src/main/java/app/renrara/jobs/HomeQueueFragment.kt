/*
 * Shows the signed-in user's place in a shared processing queue and the jobs currently running on
 * machines, all read from Firestore each time refreshQueueInfo runs. Each refresh fires two
 * independent reads. The first reads the shared queue-count document, which, together with the job
 * held by JobHandler, fills the counters and the position text. The second queries the user's own
 * jobs, and its callback then reads every machine document and rebuilds the active-job list.
 * updateActiveJobView draws one job card as a queued view, a compact view for other users' jobs,
 * or a staged progress view for the user's own job. Every callback runs on the main thread and
 * checks that the fragment still has a view before touching widgets, since a result can arrive
 * after the view is destroyed.
 */
package app.renrara.jobs

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.login.IdRegistry
import app.billing.JobHandler
import app.download.JobItemFireStore
import com.zalnotor.dfstudio.R
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import java.math.BigDecimal

class HomeQueueFragment : Fragment() {
    /**
     * Set when the started-job query returns a document. activeJob and activeJobView below hold
     * that job and its inflated card, and updateActiveJobView falls back to them when it is called
     * with a null view or job.
     */
    private var hasActiveJob = false
    private var activeJob: JobItemFireStore? = null
    private var activeJobView: View? = null
    /**
     * The user is read once, when the fragment instance is created, and userJobsRef below is built
     * from that uid at the same moment, so a later change of user does not change which jobs
     * collection is queried.
     */
    private val currentUser = FirebaseAuth.getInstance().currentUser
    private val firestore = FirebaseFirestore.getInstance()
    private val userJobsRef = firestore.collection("users/${currentUser?.uid}/jobs")
    private val machinesRef = firestore.collection("machines")
    /**
     * Must be assigned before the queue callback in refreshQueueInfo reads it. onViewCreated
     * assigns it ahead of the first refresh, and onResume fetches it again from the same factory.
     */
    private lateinit var jobHandler: JobHandler

    override fun onResume() {
        jobHandler = JobHandler.factory.getInstance(requireActivity().application)
        super.onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_navigation_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before refreshQueueInfo so that the lateinit field is set by the time the queue
        // callback calls getJobs().
        jobHandler = JobHandler.factory.getInstance(requireActivity().application)
        refreshQueueInfo()
        // The button and the swipe gesture do the same work: ask JobHandler to reload the user's
        // jobs, then rerun the Firestore reads. The toast appears at once, before any of those
        // asynchronous reads finish.
        view.findViewById<Button>(IdRegistry.buttonRefreshHome).setOnClickListener {
            jobHandler.loadUserJobs()
            refreshQueueInfo()
            Toast.makeText(view.context, "Refreshed", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<SwipeRefreshLayout>(IdRegistry.swipeRefreshQueueInfo).setOnRefreshListener {
            jobHandler.loadUserJobs()
            refreshQueueInfo()
            Toast.makeText(view.context, "Refreshed", Toast.LENGTH_SHORT).show()
            // The spinner is cleared straight away rather than when the reads complete, so it only
            // shows while the gesture is handled.
            requireView().findViewById<SwipeRefreshLayout>(IdRegistry.swipeRefreshQueueInfo).isRefreshing = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Splits a count of seconds with integer division. For example, 3725 gives 1 hour (3725 /
     * 3600), 2 minutes (125 / 60) and 5 seconds, printed as "1 hours 2 minutes 5 seconds". Below
     * one hour the hours part is dropped, so 125 gives "2 minutes 5 seconds".
     */
    private fun formatDuration(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val remainingSeconds = seconds % 60

        return if (hours >= 1) {
            "$hours hours $minutes minutes $remainingSeconds seconds"
        } else {
            "$minutes minutes $remainingSeconds seconds"
        }
    }

    /**
     * Hides the title, time, output and progress icon of one named stage row of a job card. A
     * stage name not listed here leaves the card untouched.
     */
    private fun hideStageProgress(view: View, stage: String) {
        when (stage) {
            "frameExtraction" -> {
                view.findViewById<TextView>(IdRegistry.frameExtractionTitleText).visibility = GONE
                view.findViewById<TextView>(IdRegistry.frameExtractionTimeText).visibility = GONE
                view.findViewById<TextView>(IdRegistry.frameExtractionOutputText).visibility = GONE
                view.findViewById<ProgressBar>(IdRegistry.frameExtractionProgressIcon).visibility = GONE
            }

            "training" -> {
                view.findViewById<TextView>(IdRegistry.trainingTitleText).visibility = GONE
                view.findViewById<TextView>(IdRegistry.trainingTimeText).visibility = GONE
                view.findViewById<TextView>(IdRegistry.trainingOutputText).visibility = GONE
                view.findViewById<ProgressBar>(IdRegistry.trainingProgressIcon).visibility = GONE
            }

            "conversion" -> {
                view.findViewById<TextView>(IdRegistry.conversionTitleText).visibility = GONE
                view.findViewById<TextView>(IdRegistry.conversionTimeText).visibility = GONE
                view.findViewById<TextView>(IdRegistry.conversionOutputText).visibility = GONE
                view.findViewById<ProgressBar>(IdRegistry.conversionProgressIcon).visibility = GONE
            }

            "merge" -> {
                view.findViewById<TextView>(IdRegistry.mergeTitleText).visibility = GONE
                view.findViewById<TextView>(IdRegistry.mergeTimeText).visibility = GONE
                view.findViewById<TextView>(IdRegistry.mergeOutputText).visibility = GONE
                view.findViewById<ProgressBar>(IdRegistry.mergeProgressIcon).visibility = GONE
            }
        }
    }

    /**
     * Rebuilds the home screen from Firestore. The two top-level reads are not ordered against
     * each other, so the counters and position text may be filled before or after the active-job
     * list. The machines read is nested inside the user-jobs callback so that the list is cleared
     * and the user's own job inserted before other users' jobs are appended.
     */
    private fun refreshQueueInfo() {
        // requireView throws when no view exists, so the refresh is skipped entirely before
        // onViewCreated or after the view is destroyed.
        if(view == null) return
        // All four queue cards are reset to the disabled color first. The callback below then
        // highlights at most the one card matching the user's queued job, so an earlier highlight
        // does not linger.
        requireView().findViewById<CardView>(IdRegistry.cardActiveQueue).setCardBackgroundColor(
            resources.getColor(
                R.color.colorTextDisabled, this.activity?.theme))
        requireView().findViewById<CardView>(IdRegistry.cardLargeVideoQueue).setCardBackgroundColor(
            resources.getColor(
                R.color.colorTextDisabled, this.activity?.theme))
        requireView().findViewById<CardView>(IdRegistry.cardSmallVideoQueue).setCardBackgroundColor(
            resources.getColor(
                R.color.colorTextDisabled, this.activity?.theme))
        requireView().findViewById<CardView>(IdRegistry.cardImageQueue).setCardBackgroundColor(
            resources.getColor(
                R.color.colorTextDisabled, this.activity?.theme))

        // If this read fails, nothing in the callback runs, and the counters keep whatever text
        // they had.
        val queueDocRef = firestore.collection("application").document("queue")
        queueDocRef.get()
            .addOnCompleteListener(TaskExecutors.MAIN_THREAD, OnCompleteListener<DocumentSnapshot> { task ->
                if (task.isSuccessful) {

                    if(view == null) return@OnCompleteListener
                    val queueDoc = task.result!!

                    val queueCountMap = HashMap<String, Int>()

                    // Each count falls back to 0 when the field is missing or is not an integer
                    // string. A missing field prints as "null" and a value such as 5.0 prints as
                    // "5.0", and both make toInt throw.
                    queueCountMap["smallQueue"] = try {
                        queueDoc.get("smallQueue").toString().toInt()
                    } catch (ex: Exception) {
                        0
                    }

                    queueCountMap["imageQueue"] = try {
                        queueDoc.get("imageQueue").toString().toInt()
                    } catch (ex: Exception) {
                        0
                    }

                    queueCountMap["largeQueue"] = try {
                        queueDoc.get("largeQueue").toString().toInt()
                    } catch (ex: Exception) {
                        0
                    }

                    queueCountMap["largeQueue2"] = try {
                        queueDoc.get("largeQueue2").toString().toInt()
                    } catch (ex: Exception) {
                        0
                    }

                    requireView().findViewById<TextView>(IdRegistry.smallVideoQueueCount).text = "${queueCountMap["smallQueue"]}"
                    requireView().findViewById<TextView>(IdRegistry.imageQueueCount).text = "${queueCountMap["imageQueue"]}"
                    // The large-video counter shows the sum of the two large queues, so counts of
                    // 3 and 4 display as 7.
                    requireView().findViewById<TextView>(IdRegistry.largeVideoQueueCount).text = "${queueCountMap["largeQueue"]!! + queueCountMap["largeQueue2"]!!}"

                    // The job is whatever JobHandler currently holds, converted with toObject.
                    // When nothing is held, job is null and the not-in-queue text at the end of
                    // this callback is shown.
                    val job = jobHandler.getJobs().value?.toObject(JobItemFireStore::class.java)

                    if (job != null) {

                        // A queued job needs the user's own document for its position, so a
                        // further read is made and this callback returns without writing the
                        // not-in-queue text. The position text is filled only if that read
                        // succeeds.
                        if (job.jobStatus == "queued" ) {
                            firestore.collection("users").document(currentUser!!.uid)
                                .get()
                                .addOnSuccessListener(TaskExecutors.MAIN_THREAD, OnSuccessListener<DocumentSnapshot> { userDoc ->
                                    if (view != null) {
                                        // A missing or unparsable queuedPosition becomes 0, which
                                        // is handled the same as not being in the queue.
                                        var queuedPosition = 0
                                        try {
                                            queuedPosition = userDoc.get("queuedPosition").toString().toInt()
                                        } catch (ex: Exception) {
                                            queuedPosition = 0
                                        }

                                        if(queuedPosition == 0) {
                                            requireView().findViewById<TextView>(IdRegistry.queuePositionText).text = "You are not in the queue. Submit a job to enter the queue."
                                            return@OnSuccessListener
                                        }

                                        var queueType = ""
                                        var estimatedQueueTimeText = ""

                                        // The card of the matching queue is highlighted and its
                                        // counter changes to position/total. For example, position
                                        // 3 in large queues of 5 and 2 shows "3/7". An unlisted
                                        // upload type leaves the cards untouched and the queue
                                        // name empty.
                                        when (job.uploadType) {
                                            "singleVideo" -> {
                                                queueType = "Large Video Queue"
                                                requireView().findViewById<CardView>(IdRegistry.cardLargeVideoQueue).setCardBackgroundColor(Color.parseColor("#23A635"))
                                                requireView().findViewById<TextView>(IdRegistry.largeVideoQueueCount).text = "${queuedPosition}/${queueCountMap["largeQueue2"]!! + queueCountMap["largeQueue"]!!}"
                                            }
                                            "singleVideoLarge" -> {
                                                queueType = "Large Video Queue"
                                                requireView().findViewById<CardView>(IdRegistry.cardLargeVideoQueue).setCardBackgroundColor(Color.parseColor("#23A635"))
                                                requireView().findViewById<TextView>(IdRegistry.largeVideoQueueCount).text = "${queuedPosition}/${queueCountMap["largeQueue2"]!! + queueCountMap["largeQueue"]!!}"
                                            }
                                            "singleVideoSmall" -> {
                                                queueType = "Small Video Queue"
                                                requireView().findViewById<CardView>(IdRegistry.cardSmallVideoQueue).setCardBackgroundColor(Color.parseColor("#23A635"))
                                                requireView().findViewById<TextView>(IdRegistry.smallVideoQueueCount).text = "${queuedPosition}/${queueCountMap["smallQueue"]}"
                                            }
                                            "multipleImage" -> {
                                                queueType = "Image Queue"
                                                requireView().findViewById<CardView>(IdRegistry.cardImageQueue).setCardBackgroundColor(Color.parseColor("#23A635"))
                                                requireView().findViewById<TextView>(IdRegistry.imageQueueCount).text = "${queuedPosition}/${queueCountMap["imageQueue"]}"
                                            }
                                        }

                                        // The estimated hours grow linearly with the position. At
                                        // position 7, singleVideo gives 1 + 21/7 = 4.0 and
                                        // singleVideoLarge gives 5.0. singleVideoSmall at position
                                        // 15 gives 0.133 + 1 = 1.133, shown as "1.1", and
                                        // multipleImage at position 24 gives the same 1.1. Other
                                        // types give 0.0.
                                        val estimatedQueueTime: Double = when (job.uploadType) {
                                            "singleVideo" -> 1 + (queuedPosition * 3.0 / 7.0)
                                            "singleVideoLarge" -> 2 + (queuedPosition * 3.0 / 7.0)
                                            "singleVideoSmall" -> ((1.0/7.5) + (1.0/15.0) * queuedPosition)
                                            "multipleImage" -> ((1.0/7.5) + (1.0/24.0) * queuedPosition)
                                            else -> 0.0
                                        }
                                        estimatedQueueTimeText ="Estimated queue time: %.1f hours".format(estimatedQueueTime)
                                        // The result reads, for example, "Your queue position: 7
                                        // in Large Video Queue" with "Estimated queue time: 4.0
                                        // hours" on a second line.
                                        requireView().findViewById<TextView>(IdRegistry.queuePositionText).text = "Your queue position: $queuedPosition in $queueType\n$estimatedQueueTimeText"
                                    }
                                })
                            return@OnCompleteListener
                        } else if (job.jobStatus == "started" ) {
                            // A started job only turns on the active-queue card here; its details
                            // are drawn by the user-jobs query below.
                            requireView().findViewById<TextView>(IdRegistry.queuePositionText).text = "Your job is now active."
                            requireView().findViewById<CardView>(IdRegistry.cardActiveQueue).setCardBackgroundColor(Color.parseColor("#23A635"))
                            return@OnCompleteListener
                        }
                    }
                    // Reached when no job is held or its status is neither queued nor started.
                    requireView().findViewById<TextView>(IdRegistry.queuePositionText).text = "You are not in the queue. Submit a job to enter the queue."
                }
            })

        // A second, independent read: the user's jobs whose jobStatus equals the value produced by
        // c.c.d.g0.l0.d.c0("started"), followed by a read of the machines collection.
        userJobsRef.whereEqualTo(
            "jobStatus",
            c.c.d.g0.l0.d.c0("started")
        )
            .get()
            .addOnCompleteListener(TaskExecutors.MAIN_THREAD,
                OnCompleteListener<QuerySnapshot> { userJobRefQuery ->
                if(view == null) return@OnCompleteListener
                val parentView = view?.findViewById<LinearLayout>(R.id.activeJobViewContainer)
                var activeJobCount = 0

                if(parentView != null) {
                    val parentViewCount = parentView.childCount
                    // Removes the last child count minus one times, keeping only the container's
                    // first child. With 4 children the guard passes for i = 1, 2 and 3, so one
                    // child remains; with 0 children the range is empty.
                    for(i in 1..parentViewCount) {
                        if(i-1 < parentViewCount - 1) parentView.removeViewAt(parentView.childCount - 1)
                    }

                    // Only the first matching document is shown. Its document id is set on the job
                    // object so the card title can display it.
                    val userJobDocuments = userJobRefQuery.result?.documents
                    if (!userJobDocuments.isNullOrEmpty()) {
                        // The counter starts at 1 when the user has a started job.
                        activeJobCount++
                        val jobItemFireStoreObject = userJobDocuments[0].toObject(JobItemFireStore::class.java) ?: return@OnCompleteListener
                        hasActiveJob = true
                        activeJob = jobItemFireStoreObject
                        activeJob!!.setJobId(userJobDocuments[0].id)
                        activeJobView = (LayoutInflater.from(parentView.context)).inflate(
                            R.layout.active_job_item,
                            parentView,
                            false
                        )

                        updateActiveJobView(
                            activeView = activeJobView,
                            jobItem = activeJob
                        )
                        // Index 1 puts the user's job directly after the container's retained
                        // first child, ahead of the other users' cards appended below.
                        parentView.addView(activeJobView, 1)
                    }

                    machinesRef
                        .get()
                        .addOnCompleteListener(TaskExecutors.MAIN_THREAD, OnCompleteListener<QuerySnapshot> { machineDocQuery ->

                        val queries = if (view == null) null else
                            if (machineDocQuery.isSuccessful && machineDocQuery.result != null)
                                machineDocQuery.result?.documents else
                                null

                        if (!queries.isNullOrEmpty()) {
                            // Each machine document describes the job it runs. lastActivity may be
                            // a decimal string, so BigDecimal parses it and toInt truncates it,
                            // turning "120.9" into 120. A value later than now is clamped to now,
                            // and the running time (lastActivity minus startedTime) is clamped at
                            // 0. For example, startedTime 100 and lastActivity 400 show "5 minutes
                            // 0 seconds".
                            queries.forEach { userJobDocument ->
                                var lastActivity = BigDecimal(userJobDocument.get("lastActivity").toString()).toInt()
                                val seconds = Timestamp.now().seconds
                                if (lastActivity > seconds) lastActivity = Timestamp.now().seconds.toInt()
                                var totalDuration = lastActivity - userJobDocument.get("startedTime").toString().toInt()
                                if(totalDuration < 0) totalDuration = 0
                                val jobId = userJobDocument.get("jobId").toString()
                                val jobType = userJobDocument.get("jobType").toString()
                                val uploadType = userJobDocument.get("uploadType").toString()
                                val userId = userJobDocument.get("userId").toString()
                                // The count changes per document. Another user's recent machine
                                // adds 1. Another user's stale machine adds 1 and later subtracts
                                // 1. The current user's own machine subtracts 1. For example, one
                                // own started job, its own machine, two recent other machines and
                                // one stale other machine give 1 - 1 + 2 + 0 = 2.
                                if (!(currentUser?.uid == userId)) {
                                    activeJobCount++
                                }

                                //only show other users' jobs whose machine was active within the last 90 seconds
                                if (!(currentUser?.uid == userId) && (Timestamp.now().seconds - lastActivity < 90)) {
                                    val currentNotActiveJobView =
                                        (LayoutInflater.from(parentView.context)).inflate(
                                            R.layout.active_job_item,
                                            parentView,
                                            false
                                        )
                                    // The card is attached at the end of the container before its
                                    // fields are filled, so cards appear in the order of the
                                    // machine documents.
                                    parentView.addView(currentNotActiveJobView, parentView.childCount)
                                    if (view == null || currentNotActiveJobView == null) {
                                        return@forEach
                                    }

                                    // jobType is checked before uploadType, so an upscale or
                                    // faceset job gets that name whatever its upload type. An
                                    // unmatched job shows an empty name before its id.
                                    val jobName = when {
                                        jobType == "upscale" -> "Upscale Images"
                                        jobType == "facesetExtract" -> "Faceset"
                                        uploadType == "multipleImage" -> "Galberio Images"
                                        uploadType == "singleVideoSmall" -> "Galberio Video(Small)"
                                        uploadType == "singleVideo" -> "Galberio Video(Medium)"
                                        uploadType == "singleVideoLarge" -> "Galberio Video(Large)"
                                        else -> ""
                                    }

                                    currentNotActiveJobView.findViewById<TextView>(IdRegistry.activeJobID).text =
                                        "$jobName ($jobId)"

                                    // Other users' cards show only the running time from the
                                    // machine document under a "Processing..." title. The preview,
                                    // the output text and every later stage row are hidden.
                                    currentNotActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).text =
                                        formatDuration(totalDuration)
                                    currentNotActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).visibility =
                                        GONE
                                    currentNotActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).visibility =
                                        VISIBLE
                                    currentNotActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).text =
                                        "Processing..."
                                    currentNotActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).visibility =
                                        VISIBLE
                                    currentNotActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionOutputText).visibility =
                                        GONE
                                    currentNotActiveJobView.findViewById<ProgressBar>(IdRegistry.videoExtractionProgressIcon).visibility =
                                        VISIBLE

                                    hideStageProgress(
                                        currentNotActiveJobView,
                                        "frameExtraction"
                                    )
                                    hideStageProgress(
                                        currentNotActiveJobView,
                                        "training"
                                    )
                                    hideStageProgress(
                                        currentNotActiveJobView,
                                        "conversion"
                                    )
                                    hideStageProgress(currentNotActiveJobView, "merge")
                                } else {
                                    // jobs of the current user and stale jobs of others are not counted
                                    activeJobCount--
                                }
                            }
                        }

                        // Wrapped because requireView throws if the view was destroyed while the
                        // machines read was pending.
                        try { requireView().findViewById<TextView>(IdRegistry.activeQueueCount).text = activeJobCount.toString() } catch (ex: Exception) {
                        }
                    })
                }
            })
    }

    /**
     * Fills one job card. When either argument is null, both the card and the job come from the
     * activeJobView and activeJob fields instead. The method returns without changes if those are
     * also null or the fragment has no view.
     */
    private fun updateActiveJobView(activeView: View?, jobItem: JobItemFireStore?) {
        if(view == null) {
            return
        }
        val currentActiveJobView = if(activeView == null || jobItem == null) this.activeJobView else activeView
        val currentActiveJob = if(activeView == null || jobItem == null) this.activeJob else jobItem
        if (currentActiveJobView == null || currentActiveJob == null) return
        val jobName = when {
            currentActiveJob.jobType == "upscale" -> "Upscale Images"
            currentActiveJob.jobType == "facesetExtract" -> "Faceset"
            currentActiveJob.uploadType == "multipleImage" -> "Galberio Images"
            currentActiveJob.uploadType == "singleVideoSmall" -> "Galberio Video(Small)"
            currentActiveJob.uploadType == "singleVideo" -> "Galberio Video(Medium)"
            currentActiveJob.uploadType == "singleVideoLarge" -> "Galberio Video(Large)"
            else -> ""
        }

        currentActiveJobView.findViewById<TextView>(IdRegistry.activeJobID).text = "$jobName (${currentActiveJob.jobId})"
        // A job that is not queued is drawn as an own upscale job, an own job with stage rows, or
        // another user's job. A queued job shows the time since it was queued.
        if (currentActiveJob.jobStatus != "queued") {

            // An own upscale job reports no stages, so it shows a fixed "Upscaling images..." line
            // with a spinner and all stage rows hidden.
            if(currentActiveJob.jobType == "upscale" && currentUser!!.uid == currentActiveJob.userId) {


                currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).visibility = GONE
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).visibility = VISIBLE
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).text = "Processing..."
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).visibility = GONE
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionOutputText).visibility = VISIBLE
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionOutputText).text = "Upscaling images..."
                currentActiveJobView.findViewById<ProgressBar>(IdRegistry.videoExtractionProgressIcon).visibility = VISIBLE

                hideStageProgress(currentActiveJobView, "frameExtraction")
                hideStageProgress(currentActiveJobView, "training")
                hideStageProgress(currentActiveJobView, "conversion")
                hideStageProgress(currentActiveJobView, "merge")

            } else if (currentUser!!.uid == currentActiveJob.userId) {

                // Image uploads have no video extraction step. Those rows are hidden, and the
                // frame extraction title is re-anchored under the preview image so no gap is left
                // where the video rows were.
                if(currentActiveJob.uploadType == "multipleImage" || currentActiveJob.uploadType == "singleImage") {
                    val frameExtractionTitleLayoutParam = currentActiveJobView.findViewById<TextView>(IdRegistry.frameExtractionTitleText).layoutParams as ConstraintLayout.LayoutParams
                    val activeJobPreviewId = currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).id
                    frameExtractionTitleLayoutParam.topToBottom = activeJobPreviewId
                    currentActiveJobView.findViewById<TextView>(IdRegistry.frameExtractionTitleText).requestLayout()

                    currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).visibility = GONE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).visibility = GONE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionOutputText).visibility = GONE
                    currentActiveJobView.findViewById<ProgressBar>(IdRegistry.videoExtractionProgressIcon).visibility = GONE
                } else {
                    currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionOutputText).visibility = VISIBLE
                    // Within each stage, the spinner stays visible until that stage's status is
                    // "Completed".
                    currentActiveJobView.findViewById<ProgressBar>(IdRegistry.videoExtractionProgressIcon).visibility =
                        if (currentActiveJob.jobProcessVideoExtractionStatus == "Completed") GONE else VISIBLE
                }

                // Stages appear in sequence. Frame extraction appears once video extraction
                // completes, and image uploads start at this stage. Training follows frame
                // extraction, conversion follows training except for faceset jobs, and merge
                // follows conversion except for multipleImage uploads. A stage not yet reached is
                // hidden through hideStageProgress.
                if (currentActiveJob.jobProcessVideoExtractionStatus == "Completed" || currentActiveJob.uploadType == "singleImage" || currentActiveJob.uploadType == "multipleImage" ) {
                    currentActiveJobView.findViewById<TextView>(IdRegistry.frameExtractionTitleText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.frameExtractionTimeText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.frameExtractionOutputText).visibility = VISIBLE
                    currentActiveJobView.findViewById<ProgressBar>(IdRegistry.frameExtractionProgressIcon).visibility =
                        if (currentActiveJob.jobProcessFrameExtractionStatus == "Completed") GONE else VISIBLE
                } else {
                    hideStageProgress(currentActiveJobView, "frameExtraction")
                }

                if (currentActiveJob.jobProcessFrameExtractionStatus == "Completed") {
                    currentActiveJobView.findViewById<TextView>(IdRegistry.trainingTitleText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.trainingTimeText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.trainingOutputText).visibility = VISIBLE
                    currentActiveJobView.findViewById<ProgressBar>(IdRegistry.trainingProgressIcon).visibility =
                        if (currentActiveJob.jobProcessTrainingStatus == "Completed") GONE else VISIBLE
                } else {
                    hideStageProgress(currentActiveJobView, "training")
                }

                if (currentActiveJob.jobProcessTrainingStatus == "Completed" && currentActiveJob.jobType != "facesetExtract") {
                    currentActiveJobView.findViewById<TextView>(IdRegistry.conversionTitleText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.conversionTimeText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.conversionOutputText).visibility = VISIBLE
                    currentActiveJobView.findViewById<ProgressBar>(IdRegistry.conversionProgressIcon).visibility =
                        if (currentActiveJob.jobProcessConversionStatus == "Completed") GONE else VISIBLE
                } else {
                    hideStageProgress(currentActiveJobView, "conversion")
                }

                if (currentActiveJob.jobProcessConversionStatus == "Completed" && currentActiveJob.uploadType != "multipleImage") {
                    currentActiveJobView.findViewById<TextView>(IdRegistry.mergeTitleText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.mergeTimeText).visibility = VISIBLE
                    currentActiveJobView.findViewById<TextView>(IdRegistry.mergeOutputText).visibility = VISIBLE
                    currentActiveJobView.findViewById<ProgressBar>(IdRegistry.mergeProgressIcon).visibility =
                        if (currentActiveJob.jobProcessFrameMergeStatus == "Completed") GONE else VISIBLE
                } else {
                    hideStageProgress(currentActiveJobView, "merge")
                }

                // Times and outputs are written to every stage row, hidden ones included, so a row
                // shows current values as soon as it becomes visible.
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).text = formatDuration(currentActiveJob.jobProcessVideoExtractionTime)
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionOutputText).text = currentActiveJob.jobProcessVideoExtractionOutput
                currentActiveJobView.findViewById<TextView>(IdRegistry.frameExtractionTimeText).text = formatDuration(currentActiveJob.jobProcessFrameExtractionTime)
                currentActiveJobView.findViewById<TextView>(IdRegistry.frameExtractionOutputText).text = currentActiveJob.jobProcessFrameExtractionOutput
                currentActiveJobView.findViewById<TextView>(IdRegistry.trainingTimeText).text = formatDuration(currentActiveJob.jobProcessTrainingTime)
                currentActiveJobView.findViewById<TextView>(IdRegistry.trainingOutputText).text = currentActiveJob.jobProcessTrainingOutput
                currentActiveJobView.findViewById<TextView>(IdRegistry.conversionTimeText).text = formatDuration(currentActiveJob.jobProcessConversionTime)
                currentActiveJobView.findViewById<TextView>(IdRegistry.conversionOutputText).text = currentActiveJob.jobProcessConversionOutput
                currentActiveJobView.findViewById<TextView>(IdRegistry.mergeTimeText).text = formatDuration(currentActiveJob.jobProcessFrameMergeTime)
                currentActiveJobView.findViewById<TextView>(IdRegistry.mergeOutputText).text = currentActiveJob.jobProcessFrameMergeOutput
                // The preview is shown only for the user's own video uploads. Once video and frame
                // extraction have both completed, it is downloaded from Storage, capped at 1024 *
                // 1024 * 4 = 4194304 bytes, and drawn by PreviewLoadListener when the download
                // finishes. Before that, on API 29 and above, a 100 by 100 thumbnail of the source
                // file on this device is used. Below API 29 the image view keeps whatever it
                // already holds.
                if (currentUser?.uid == currentActiveJob.userId && currentActiveJob.uploadType != "multipleImage" && currentActiveJob.uploadType != "singleImage") {
                    currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).visibility = VISIBLE
                    if (currentActiveJob.jobProcessVideoExtractionStatus == "Completed" && currentActiveJob.jobProcessFrameExtractionStatus == "Completed") {
                        FirebaseStorage.getInstance().reference
                            .child("/users/${currentUser?.uid}/jobs/${currentActiveJob.jobId}/preview.jpg")
                            .getBytes(1024L * 1024 * 4)
                            .addOnCompleteListener(TaskExecutors.MAIN_THREAD,
                                PreviewLoadListener(currentActiveJobView)
                            )
                        return
                    }  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        val fileUri = currentActiveJob.sourceVideoUserDevicePath
                        val contentResolver: ContentResolver = context?.contentResolver!!
                        // Skipped when no device path is stored. If the file can no longer be
                        // read, loadThumbnail throws and the preview is hidden.
                        if (fileUri != "") {
                            val uri = Uri.parse(fileUri)
                            try {
                                val thumbnail: Bitmap = contentResolver.loadThumbnail(
                                    uri, Size(100, 100), null)
                                currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).setImageBitmap(thumbnail)
                                currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).alpha = 1.0f
                            } catch (ex: Exception) {
                                currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).visibility = GONE
                            }
                        }
                    }
                } else {
                    currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).visibility = GONE
                }

            } else {

                // Another user's job shows the sum of all five stage times as one total. For
                // example, 60 + 120 + 600 + 300 + 45 = 1125 seconds displays as "18 minutes 45
                // seconds".
                val totalProcessTime = (currentActiveJob.jobProcessVideoExtractionTime +
                        currentActiveJob.jobProcessFrameExtractionTime +
                        currentActiveJob.jobProcessTrainingTime +
                        currentActiveJob.jobProcessConversionTime +
                        currentActiveJob.jobProcessFrameMergeTime)
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).text = formatDuration(totalProcessTime)

                currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).visibility = GONE
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).visibility = VISIBLE
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).text = "Processing..."
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).visibility = VISIBLE
                currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionOutputText).visibility = GONE
                currentActiveJobView.findViewById<ProgressBar>(IdRegistry.videoExtractionProgressIcon).visibility = VISIBLE

                hideStageProgress(currentActiveJobView, "frameExtraction")
                hideStageProgress(currentActiveJobView, "training")
                hideStageProgress(currentActiveJobView, "conversion")
                hideStageProgress(currentActiveJobView, "merge")
            }
        } else {
            // queuedTime is compared with the current time in seconds, so a job queued 125 seconds
            // ago shows "2 minutes 5 seconds ago".
            val timeElapsed = Timestamp.now().seconds - currentActiveJob.queuedTime
            currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).text = formatDuration(timeElapsed.toInt()) + " ago"

            currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).visibility = GONE
            currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).visibility = VISIBLE
            currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTitleText).text = "Queued"
            currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionTimeText).visibility = VISIBLE
            currentActiveJobView.findViewById<TextView>(IdRegistry.videoExtractionOutputText).visibility = GONE
            currentActiveJobView.findViewById<ProgressBar>(IdRegistry.videoExtractionProgressIcon).visibility = GONE

            hideStageProgress(currentActiveJobView, "frameExtraction")
            hideStageProgress(currentActiveJobView, "training")
            hideStageProgress(currentActiveJobView, "conversion")
            hideStageProgress(currentActiveJobView, "merge")
        }
    }

    /**
     * Declared without inner, so it holds only the card it draws into and no reference to the
     * fragment. A failed download leaves the card unchanged.
     */
    class PreviewLoadListener(private val currentActiveJobView: View): OnCompleteListener<ByteArray> {
        override fun onComplete(task: Task<ByteArray>) {
            if (task.isSuccessful) {
                // decodeByteArray returns null for bytes it cannot decode, in which case
                // setImageBitmap clears the image instead of throwing.
                val bitmap =
                    BitmapFactory.decodeByteArray(task.result, 0, task.result!!.size)
                try {
                    currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview)
                        .setImageBitmap(bitmap)
                    currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).alpha = 1f
                } catch (ex: Exception) {
                    currentActiveJobView.findViewById<ImageView>(IdRegistry.activeJobPreview).visibility = GONE
                }
            }
        }
    }
}
