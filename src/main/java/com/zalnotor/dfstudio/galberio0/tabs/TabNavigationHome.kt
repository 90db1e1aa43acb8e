/*
 * Shows a home tab that inflates its layout, collects the required child views into a
 * FragmentV6TrainDeviceBinding, tints four cards and starts two Firestore reads whose results go
 * to QueueStatusListener. onCreateView must run before onViewCreated, because onViewCreated and
 * initData read the lateinit binding that only onCreateView assigns. bindJob fills one
 * JobItemBinding from a job document. It builds a title,
 * then picks one of four display modes: queued, own upscale, another user's job, or own job with
 * per-stage progress rows, hiding unused rows through hideStageViews. Every duration shown goes
 * through formatDuration, and the thumbnail comes either from a Firebase Storage preview or from
 * the device's content resolver.
 */
package com.zalnotor.dfstudio.galberio0.tabs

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
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBindings
import app.auth.ClickDispatcher
import app.firestore.DocumentFields
import app.galberio.JobItemBinding
import com.zalnotor.dfstudio.R
import layouts.FragmentV6TrainDeviceBinding
import app.tabs.TabTitleProvider
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.storage.FirebaseStorage
import java.util.Date
import java.util.Objects

class TabNavigationHome : Fragment() {
    val TAG: String = "TabNavigationHome"
    var itemBinding: JobItemBinding? = null
    lateinit var binding: FragmentV6TrainDeviceBinding
    var loaded = false
    /**
     * Read once, when the tab object is constructed, not when it is shown. bindJob applies !! to
     * it in every non-queued branch, so those branches throw if no user was signed in at
     * construction.
     */
    val currentUser: FirebaseUser? = FirebaseAuth.getInstance().currentUser
    val firestore: FirebaseFirestore = FirebaseFirestore.getInstance()
    /**
     * The path is "users/" plus the user's uid plus "/jobs". bindJob compares the
     * same uid against each job's userId to decide whether the current user owns the job.
     */
    val jobsCollection: CollectionReference = firestore.collection("users/"+currentUser?.let {
        (it as FirebaseUser)
        it.uid
    } +"/jobs")
    val machinesCollection: CollectionReference = firestore.collection("machines")
    /**
     * Built once per instance from this tab and JobHandler::class. The three lambdas are not
     * evaluated here; they run against requireActivity() only when the lazy is first read.
     */
    val viewModel: Lazy<JobHandler> = createViewModelLazy(
        JobHandler::class,
        { requireActivity().viewModelStore },
        { requireActivity().defaultViewModelProviderFactory }
    )

    /**
     * Inflates the layout without attaching it to parent and checks that every required child
     * exists. Only then does it store the views it keeps in binding and return the root.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_navigation_home, parent, false)
        // Look up every required view; the id of the first missing one is reported below
        var id = 2131296331
        lookup@ while (true) {
            val linearLayout = ViewBindings.findChildViewById<View>(view, 2131296331) as LinearLayout? ?: break@lookup
            id = 2131296332
            val textView = ViewBindings.findChildViewById<View>(view, 2131296332) as TextView? ?: break@lookup
            id = 2131296333
            // Some lookups are only checked for presence and their results are discarded. A
            // missing one still aborts inflation with the same error.
            ViewBindings.findChildViewById<View>(view, 2131296333) as TextView? ?: break@lookup
            id = 2131296421
            val button = ViewBindings.findChildViewById<View>(view, 2131296421) as Button? ?: break@lookup
            id = 2131296443
            val firstCard = ViewBindings.findChildViewById<View>(view, 2131296443) as CardView? ?: break@lookup
            id = 2131296447
            val secondCard = ViewBindings.findChildViewById<View>(view, 2131296447) as CardView? ?: break@lookup
            id = 2131296448
            val thirdCard = ViewBindings.findChildViewById<View>(view, 2131296448) as CardView? ?: break@lookup
            id = 2131296449
            val fourthCard = ViewBindings.findChildViewById<View>(view, 2131296449) as CardView? ?: break@lookup
            id = 2131296453
            ViewBindings.findChildViewById<View>(view, 2131296453) as CardView? ?: break@lookup
            id = 2131296496
            ViewBindings.findChildViewById<View>(view, 2131296496) as ConstraintLayout? ?: break@lookup
            id = 2131296863
            val secondTextView = ViewBindings.findChildViewById<View>(view, 2131296863) as TextView? ?: break@lookup
            id = 2131296864
            ViewBindings.findChildViewById<View>(view, 2131296864) as TextView? ?: break@lookup
            id = 2131296918
            val thirdTextView = ViewBindings.findChildViewById<View>(view, 2131296918) as TextView? ?: break@lookup
            id = 2131296919
            ViewBindings.findChildViewById<View>(view, 2131296919) as TextView? ?: break@lookup
            id = 2131296954
            ViewBindings.findChildViewById<View>(view, 2131296954) as ImageView? ?: break@lookup
            // The root is the inflated view itself, cast to ConstraintLayout. If it is not one,
            // the cast throws ClassCastException instead of producing the missing-view message.
            val root = view as ConstraintLayout
            id = 2131297161
            val fourthTextView = ViewBindings.findChildViewById<View>(view, 2131297161) as TextView? ?: break@lookup
            id = 2131297162
            ViewBindings.findChildViewById<View>(view, 2131297162) as TextView? ?: break@lookup
            id = 2131297266
            val fifthTextView = ViewBindings.findChildViewById<View>(view, 2131297266) as TextView? ?: break@lookup
            id = 2131297267
            ViewBindings.findChildViewById<View>(view, 2131297267) as TextView? ?: break@lookup
            id = 2131297318
            val swipeRefreshLayout = ViewBindings.findChildViewById<View>(view, 2131297318) as SwipeRefreshLayout? ?: break@lookup
            id = 2131297498
            ViewBindings.findChildViewById<View>(view, 2131297498) as TextView? ?: break@lookup
            // binding is assigned only after every lookup has succeeded, so a partially filled
            // binding is never stored.
            val homeBinding = FragmentV6TrainDeviceBinding(0)
            homeBinding.linearLayout = linearLayout
            homeBinding.textView = textView
            homeBinding.button = button
            homeBinding.firstCard = firstCard
            homeBinding.secondCard = secondCard
            homeBinding.thirdCard = thirdCard
            homeBinding.fourthCard = fourthCard
            homeBinding.secondTextView = secondTextView
            homeBinding.thirdTextView = thirdTextView
            homeBinding.fourthTextView = fourthTextView
            homeBinding.fifthTextView = fifthTextView
            homeBinding.swipeRefreshLayout = swipeRefreshLayout
            binding = homeBinding
            return root
        }
        // Reached only through a break. getResourceName turns the numeric id of the missing view
        // into its resource name for the exception message.
        val resourceName = view.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    /**
     * Depends on onCreateView having set binding. initData runs before the button and refresh listeners are
     * attached, so the first load starts before either listener can react.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initData() // Initialize data and UI state
        // Set up click and refresh listeners
        (binding.button as Button).setOnClickListener(ClickDispatcher(5, this, view))
        (binding.swipeRefreshLayout as SwipeRefreshLayout).setOnRefreshListener(TabTitleProvider(10, this, view))
    }

    /**
     * Does nothing when there is no view. Otherwise it gives all four cards one color resource
     * resolved against the activity's theme, or a null theme when there is no activity. It then
     * starts two reads, both
     * reported through QueueStatusListener and told apart by its second argument: 0 for the
     * application/queue read and 1 for the jobs query.
     */
    fun initData() {
        if (view == null) return
        (binding.firstCard as CardView).setCardBackgroundColor(resources.getColor(R.color.colorTextDisabled, activity?.theme))
        (binding.thirdCard as CardView).setCardBackgroundColor(resources.getColor(R.color.colorTextDisabled, activity?.theme))
        (binding.fourthCard as CardView).setCardBackgroundColor(resources.getColor(R.color.colorTextDisabled, activity?.theme))
        (binding.secondCard as CardView).setCardBackgroundColor(resources.getColor(R.color.colorTextDisabled, activity?.theme))
        // addOnCompleteListener returns at once and the results arrive later on the listener, so
        // initData never waits for either read.
        firestore.collection("application").document("queue").get().addOnCompleteListener(QueueStatusListener(this, 0))
        // Only the current user's started jobs are queried.
        jobsCollection.whereIn("jobStatus", listOf("started")).get().addOnCompleteListener(QueueStatusListener(this, 1))
    }

    /**
     * Every field is read through a string template, so a missing field becomes the text "null"
     * and never matches "Completed", "queued" or any upload type. Exactly one of four branches
     * sets the row's visibility, tested in this order: queued, own upscale, a userId that differs
     * from the current user, then the full per-stage view for own jobs.
     */
    fun bindJob(item: JobItemBinding, job: DocumentSnapshot) {
        val userId = "${job.get("userId")}"
        val jobType = "${job.get("jobType")}"
        var uploadType = "${job.get("uploadType")}"
        // The label depends on jobType first and then on uploadType. For example, jobType
        // "facesetExtract" gives "Faceset" whatever uploadType is, and an unmatched pair gives an
        // empty label. The label, " (", the job id and ")" are appended in turn.
        var title = StringBuilder("${if (jobType == ("upscale")) {
            "Upscale Images"
        } else {
            if (jobType == ("facesetExtract")) {
                "Faceset"
            } else {
                if (uploadType == ("multipleImage")) {
                    "Galberio Images"
                } else {
                    if (uploadType == ("singleVideoSmall")) {
                        "Galberio Video(Small)"
                    } else {
                        if (uploadType == ("singleVideo")) {
                            "Galberio Video(Medium)"
                        } else {
                            if (uploadType == ("singleVideoLarge")) {
                                "Galberio Video(Large)"
                            } else {
                                ""
                            }
                        }
                    }
                }
            }
        }}").append(" (").append(job.id).append(')').toString()
        item.titleText.setText(title)
        val jobId = job.id
        var jobStatus = "${job.get("jobStatus")}"
        var videoExtractionStatus = "${job.get("jobProcessVideoExtractionStatus")}"
        var frameExtractionStatus = "${job.get("jobProcessFrameExtractionStatus")}"
        var trainingStatus = "${job.get("jobProcessTrainingStatus")}"
        var conversionStatus = "${job.get("jobProcessConversionStatus")}"
        var mergeStatus = "${job.get("jobProcessFrameMergeStatus")}"
        var videoExtractionOutput = "${job.get("jobProcessVideoExtractionOutput")}"
        var frameExtractionOutput = "${job.get("jobProcessFrameExtractionOutput")}"
        var trainingOutput = "${job.get("jobProcessTrainingOutput")}"
        var conversionOutput = "${job.get("jobProcessConversionOutput")}"
        var mergeOutput = "${job.get("jobProcessFrameMergeOutput")}"
        // Stage times are read through a_2.c and used only as Int arguments to formatDuration,
        // either singly or summed.
        var videoExtractionTime = DocumentFields.getInt(job, "jobProcessVideoExtractionTime")
        var frameExtractionTime = DocumentFields.getInt(job, "jobProcessFrameExtractionTime")
        var trainingTime = DocumentFields.getInt(job, "jobProcessTrainingTime")
        var conversionTime = DocumentFields.getInt(job, "jobProcessConversionTime")
        var mergeTime = DocumentFields.getInt(job, "jobProcessFrameMergeTime")
        var sourceVideoUserDevicePath = "${job.get("sourceVideoUserDevicePath")}"
        // A queued job shows only its status and elapsed time; all four stage rows are hidden.
        if (jobStatus == ("queued")) {
            // queuedTime must parse as a Long. The value from a_2(Date()).a minus queuedTime is
            // narrowed to Int, and formatDuration formats it as seconds.
            var queuedTimeInt = "${job.get("queuedTime")}".toLong()
            item.timeText.setText("${formatDuration((Timestamp(Date()).seconds-queuedTimeInt).toInt())} ago")
            item.statusText.setVisibility(VISIBLE)
            item.statusText.setText("Queued")
            item.timeText.setVisibility(VISIBLE)
            item.outputText.setVisibility(GONE)
            item.thumbnail.setVisibility(GONE)
            item.progressView.setVisibility(GONE)
            hideStageViews(item, "frameExtraction")
            hideStageViews(item, "training")
            hideStageViews(item, "conversion")
            hideStageViews(item, "merge")
        } else {
            // This test comes before the ownership test, so an upscale job owned by someone else
            // falls into the next branch and shows a summed time instead of the upscaling message.
            if (jobType == ("upscale") && (currentUser!! as FirebaseUser).uid == userId) {
                item.statusText.setVisibility(VISIBLE)
                item.statusText.setText("Processing...")
                item.outputText.setText("Upscaling images...")
                item.outputText.setVisibility(VISIBLE)
                item.timeText.setVisibility(GONE)
                item.thumbnail.setVisibility(GONE)
                item.progressView.setVisibility(VISIBLE)
                hideStageViews(item, "frameExtraction")
                hideStageViews(item, "training")
                hideStageViews(item, "conversion")
                hideStageViews(item, "merge")
            } else {
                // Another user's job shows only "Processing..." with the sum of all five stage
                // times. For example, 60+120+0+0+0 gives 180, shown as "3 minutes 0 seconds".
                if ((currentUser!! as FirebaseUser).uid != userId) {
                    item.statusText.setVisibility(VISIBLE)
                    item.statusText.setText("Processing...")
                    item.timeText.setText(formatDuration(videoExtractionTime+frameExtractionTime+trainingTime+conversionTime+mergeTime))
                    item.outputText.setVisibility(GONE)
                    item.timeText.setVisibility(VISIBLE)
                    item.thumbnail.setVisibility(GONE)
                    item.progressView.setVisibility(VISIBLE)
                    hideStageViews(item, "frameExtraction")
                    hideStageViews(item, "training")
                    hideStageViews(item, "conversion")
                    hideStageViews(item, "merge")
                } else {
                    // For image uploads the top status, time, output and spinner are hidden.
                    // frameExtractionLabel's layout param j is pointed at the thumbnail's id, and
                    // requestLayout then applies the change.
                    if (uploadType == ("multipleImage") || uploadType == ("singleImage")) {
                        (item.frameExtractionLabel.getLayoutParams() as ConstraintLayout.LayoutParams).topToBottom = item.thumbnail.getId()
                        item.frameExtractionLabel.requestLayout()
                        item.outputText.setVisibility(GONE)
                        item.statusText.setVisibility(GONE)
                        item.timeText.setVisibility(GONE)
                        item.progressView.setVisibility(GONE)
                    } else {
                        item.outputText.setVisibility(VISIBLE)
                        item.statusText.setVisibility(VISIBLE)
                        item.timeText.setVisibility(VISIBLE)
                        // The top spinner stays until video extraction reports exactly
                        // "Completed"; the comparison is case-sensitive.
                        if (videoExtractionStatus == ("Completed")) {
                            item.progressView.setVisibility(GONE)
                        } else {
                            item.progressView.setVisibility(VISIBLE)
                        }
                    }
                    // A stage row appears only once the previous stage is "Completed", and its own
                    // spinner stays until its own status is "Completed". Image uploads skip the
                    // video-extraction condition for this first row.
                    if (videoExtractionStatus == ("Completed") || uploadType == ("multipleImage") || uploadType == ("singleImage")) {
                        item.frameExtractionLabel.setVisibility(VISIBLE)
                        item.frameExtractionTimeText.setVisibility(VISIBLE)
                        item.frameExtractionOutputText.setVisibility(VISIBLE)
                        if (frameExtractionStatus == ("Completed")) {
                            item.frameExtractionProgress.setVisibility(GONE)
                        } else {
                            item.frameExtractionProgress.setVisibility(VISIBLE)
                        }
                    } else {
                        hideStageViews(item, "frameExtraction")
                    }
                    //Training Stage
                    if (frameExtractionStatus == ("Completed")) {
                        item.trainingLabel.setVisibility(VISIBLE)
                        item.trainingTimeText.setVisibility(VISIBLE)
                        item.trainingOutputText.setVisibility(VISIBLE)
                        if (trainingStatus == ("Completed")) {
                            item.trainingProgress.setVisibility(GONE)
                        } else {
                            item.trainingProgress.setVisibility(VISIBLE)
                        }
                    } else {
                        hideStageViews(item, "training")
                    }
                    //Conversion Stage
                    if (trainingStatus == "Completed" && jobType != ("facesetExtract")) {
                        item.conversionLabel.setVisibility(VISIBLE)
                        item.conversionTimeText.setVisibility(VISIBLE)
                        item.conversionOutputText.setVisibility(VISIBLE)
                        if (conversionStatus == ("Completed")) {
                            item.conversionProgress.setVisibility(GONE)
                        } else {
                            item.conversionProgress.setVisibility(VISIBLE)
                        }
                    } else {
                        hideStageViews(item, "conversion")
                    }
                    //Merge Stage
                    if (conversionStatus == ("Completed") && uploadType != ("multipleImage")) {
                        item.mergeLabel.setVisibility(VISIBLE)
                        item.mergeTimeText.setVisibility(VISIBLE)
                        item.mergeOutputText.setVisibility(VISIBLE)
                        if (mergeStatus == ("Completed")) {
                            item.mergeProgress.setVisibility(GONE)
                        } else {
                            item.mergeProgress.setVisibility(VISIBLE)
                        }
                    } else {
                        hideStageViews(item, "merge")
                    }
                    // Texts are set for every stage regardless of visibility, so hidden rows still
                    // hold this document's values without showing them.
                    item.timeText.setText(formatDuration(videoExtractionTime))
                    item.outputText.setText(videoExtractionOutput)
                    item.frameExtractionTimeText.setText(formatDuration(frameExtractionTime))
                    item.frameExtractionOutputText.setText(frameExtractionOutput)
                    item.trainingTimeText.setText(formatDuration(trainingTime))
                    item.trainingOutputText.setText(trainingOutput)
                    item.conversionTimeText.setText(formatDuration(conversionTime))
                    item.conversionOutputText.setText(conversionOutput)
                    item.mergeTimeText.setText(formatDuration(mergeTime))
                    item.mergeOutputText.setText(mergeOutput)
                    // Only the owner's non-image jobs reach the thumbnail loading below.
                    if (uploadType == ("multipleImage") || uploadType == ("singleImage") || (currentUser!! as FirebaseUser).uid != userId) {
                        item.thumbnail.setVisibility(GONE)
                    } else {
                        item.thumbnail.setVisibility(VISIBLE)
                        // Once both extraction statuses are "Completed", preview.jpg is requested
                        // from users/<uid>/jobs/<job id>/ in Firebase Storage. The completed task
                        // is handed to ImageLoadOrJobsRefreshListener(item, 0).
                        if (videoExtractionStatus == ("Completed") && frameExtractionStatus == ("Completed")) {
                            FirebaseStorage.getInstance().reference.child("/users/"+(currentUser!! as FirebaseUser).uid+"/jobs/"+job.id+"/preview.jpg").getBytes(4194304L).addOnCompleteListener(ImageLoadOrJobsRefreshListener(item, 0))
                        } else {
                            // Before both extractions complete, the device thumbnail is used, but
                            // only on API 29 or higher, where ContentResolver.loadThumbnail
                            // exists. On older releases the thumbnail stays visible without a new
                            // image.
                            if (Build.VERSION.SDK_INT >= 29) {
                                "attempting to get thumbnail from $sourceVideoUserDevicePath"
                                // The !! throws if n() or its contentResolver is null.
                                val contentResolver = context?.contentResolver!!
                                // An empty stored path skips the load and leaves the thumbnail
                                // image as it was.
                                if (!sourceVideoUserDevicePath.equals("")) {
                                    val uri = Uri.parse(sourceVideoUserDevicePath)
                                    try {
                                        // loadThumbnail is asked for a 100x100 size. Any exception
                                        // hides the thumbnail instead of failing the whole bind.
                                        item.thumbnail.setImageBitmap(contentResolver.loadThumbnail(uri, Size(100, 100), null))
                                        item.thumbnail.setAlpha(1.0f)
                                        Objects.toString(uri)
                                    } catch (e: Exception) {
                                        e.message
                                        item.thumbnail.setVisibility(GONE)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun hideStageViews(item: JobItemBinding, string: String) {
            if (string.equals("frameExtraction")) {
                item.frameExtractionLabel.setVisibility(GONE)
                item.frameExtractionTimeText.setVisibility(GONE)
                item.frameExtractionOutputText.setVisibility(GONE)
                item.frameExtractionProgress.setVisibility(GONE)
            }
            if (string.equals("training")) {
                item.trainingLabel.setVisibility(GONE)
                item.trainingTimeText.setVisibility(GONE)
                item.trainingOutputText.setVisibility(GONE)
                item.trainingProgress.setVisibility(GONE)
            }
            if (string.equals("conversion")) {
                item.conversionLabel.setVisibility(GONE)
                item.conversionTimeText.setVisibility(GONE)
                item.conversionOutputText.setVisibility(GONE)
                item.conversionProgress.setVisibility(GONE)
            }
            if (string.equals("merge")) {
                item.mergeLabel.setVisibility(GONE)
                item.mergeTimeText.setVisibility(GONE)
                item.mergeOutputText.setVisibility(GONE)
                item.mergeProgress.setVisibility(GONE)
            }
        }

        @JvmStatic
        fun formatDuration(seconds: Int): String {
            var hours = seconds / 3600
            var minutes = (seconds-hours*3600) / 60
            var remainingSeconds = (seconds-hours*3600)-minutes*60
            return if (hours >= 1) { "$hours hours $minutes minutes $remainingSeconds seconds" } else { "$minutes minutes $remainingSeconds seconds" }
        }
    }
}
