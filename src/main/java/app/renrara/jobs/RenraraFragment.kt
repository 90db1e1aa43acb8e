/*
 * Runs the job-creation screen. On view creation it wires the buttons, overlays and two faceset
 * grids, follows the user's credit balance, and reads jobs, facesets and faceset purchases from
 * Firestore. refreshActiveJob reads the user's jobs newest first and picks the one whose status is
 * queued, started or not_started. It passes that job, or null, to applyJobLayout, which first
 * resets every overlay and then enables, hides and rewires the create, edit and delete controls
 * for that job's type and status. createJob either loads a job by id or asks a backend function to
 * make one, then sends the job through startJobSetup, which loads it into the activity's job
 * handler and opens JobSetup. The fields credits and requiredCredits are written by observers and
 * by applyJobLayout, and read by text watchers that decide whether the unlock and new-faceset
 * buttons are enabled.
 */
package app.renrara.jobs

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.billing.BillingManager
import app.faceset.FacesetAdapter
import app.faceset.FacesetItem
import app.login.RequestManager
import app.login.IdRegistry
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

/**
 * Fragment for deepfake job management.
 *
 * This fragment handles:
 * - Creation of different deepfake job types (image, video)
 * - Management of job states and layouts
 * - Interaction with Firestore for job data
 * - Advertisement display for job creation
 * - Faceset management for deepfake creation
 * - User credits display and management
 */
class RenraraFragment : Fragment() {
    // Studio activity reference
    lateinit var studioMasterActivity: StudioMasterActivity

    // True while the rewarded ad availability is being checked
    var isRefreshing = false

    // Credits needed to unlock the selected item
    var requiredCredits = 0

    // Current credit balance of the user
    var credits = 0

    /**
     * Tag prefix for log lines written by refreshUnlockState and createJob.
     */
    val logTag = "Renrara"

    // Number of finished jobs a user may keep
    private val userJobLimit = 10

    /**
     * Passed unchanged as the auth argument of the backend request in createJob.
     */
    var authToken = ""

    /**
     * Shared Firestore instance for the references below; several methods call
     * FirebaseFirestore.getInstance() again instead of using this field.
     */
    val firebaseFirestore: FirebaseFirestore = FirebaseFirestore.getInstance()

    /**
     * Captured once, when the fragment object is constructed. The references below dereference it
     * with !!, so a signed-in user is a precondition for constructing this fragment; without one,
     * construction throws NullPointerException.
     */
    val user = FirebaseAuth.getInstance().currentUser

    /**
     * Per-user jobs subcollection, queried by refreshActiveJob, onJobEnded, createJob and
     * checkQueuedJobs.
     */
    val jobsCollection: CollectionReference =
        firebaseFirestore.collection("/users/${user!!.uid}/jobs")

    /**
     * Same path as the purchases snapshot listener in onViewCreated, which builds the path by
     * hand.
     */
    val purchasesWithCreditsCollection: CollectionReference =
        firebaseFirestore.collection("/users/${user!!.uid}/purchasesWithCredits")

    /**
     * Read for its credits field when the new-faceset overlay opens, and parent of the rewardedAds
     * subcollection.
     */
    val userDocument: DocumentReference =
        firebaseFirestore.collection("/users").document(user!!.uid)

    /**
     * Queried by refreshUnlockState for ads whose createdTime falls after the refresh-interval
     * cutoff.
     */
    val rewardedAdsCollection: CollectionReference = userDocument.collection("rewardedAds")

    /**
     * Filled by the purchases listener with the facesetId of each processed purchase. There is no
     * duplicate check, so a later snapshot adds the same id again.
     */
    val unlockedFacesetIds = ArrayList<String>()

    /**
     * Backs the unlock grid (adapter flag true). The purchases listener flips unlocked on matching
     * entries and redraws the grid.
     */
    val unlockFacesets = ArrayList<FacesetItem>()

    /**
     * Backs the edit grid (adapter flag false); loadFacesets clears and refills it in place.
     */
    val facesets = ArrayList<FacesetItem>()

    /**
     * Sets up view components and event handlers when fragment is created.
     * Initializes credits display, overlay handlers, and click listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Cast throws ClassCastException if the host activity is not a StudioMasterActivity;
        // onResume checks isInitialized before relying on this field.
        studioMasterActivity = activity as StudioMasterActivity

        // Set up credits display
        val billingManager = BillingManager
            .getInstance(requireActivity().application)

        // Update UI when credits change
        billingManager.creditsLiveData
            .observe(viewLifecycleOwner, Observer { newCredits ->
                credits = newCredits
                // Setting this label's text fires the TextWatcher registered just below, which
                // re-evaluates the unlock button from the credits field that was assigned a line
                // earlier.
                requireView().findViewById<TextView>(IdRegistry.textViewCreditsCount).text =
                    "Credits: $newCredits"
                // The second label has its own watcher, which gates the new-faceset OK button at
                // 20 credits.
                requireView().findViewById<TextView>(IdRegistry.textViewCreditsCount2).text =
                    "Credits: $newCredits"
            })

        // Watch for credit changes to enable/disable unlock button
        requireView().findViewById<TextView>(IdRegistry.textViewCreditsCount).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            // Reads the credits and requiredCredits fields, not the label text. Example:
            // requiredCredits 30 and credits 25 shows the not-enough hint and disables unlock;
            // credits 30 enables it, because the comparison is strictly less-than.
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                val enableButton = if (credits < requiredCredits) {
                    // INVISIBLE rather than GONE, so the hint keeps its space and the layout does
                    // not shift when it toggles.
                    requireView().findViewById<TextView>(IdRegistry.textViewNotEnoughCredits).visibility =
                        View.VISIBLE
                    false
                } else {
                    requireView().findViewById<TextView>(IdRegistry.textViewNotEnoughCredits).visibility =
                        View.INVISIBLE
                    true
                }
                requireView().findViewById<Button>(IdRegistry.buttonUnlockWithCredits).isEnabled =
                    enableButton
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        // Set up unlock overlay click handler
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlayLayoutUnlock)
            .setOnClickListener(HideOnClickListener)
        // Set up faceset management buttons and click listeners
        val tabLayout =
            requireActivity().findViewById<View>(com.zalnotor.dfstudio.R.id.tabLayout) as TabLayout
        // This listener gets the activity's tab layout rather than the fragment; the number
        // selects the action inside StudioActionClickListener.
        requireView().findViewById<Button>(IdRegistry.buttonGetCreditsOpenStore)
            .setOnClickListener(
            StudioActionClickListener(
                6,
                tabLayout
            ))

        // showRestrictedMessage replaces this listener with an OverlayClickListener each time it
        // shows a message, so this one only holds until the first message.
        requireView().findViewById<Button>(IdRegistry.buttonRefreshJob)
            .setOnClickListener(
            StudioActionClickListener(
                7,
                this@RenraraFragment
            ))

        // Opening the new-faceset overlay disables OK first, then re-reads credits from the user
        // document rather than trusting the cached field.
        requireView().findViewById<Button>(IdRegistry.buttonFacesetCreateNew)
            .setOnClickListener {
                // OK stays disabled until one of the branches below sets the second credits label,
                // which fires the 20-credit watcher.
                requireView().findViewById<Button>(IdRegistry.newFacesetOk).isEnabled = false
                requireView().findViewById<ConstraintLayout>(IdRegistry.overlayNewFaceset).visibility =
                    View.VISIBLE

                // Both branches write the second credits label, so the watcher always runs once
                // the read finishes.
                userDocument.get()
                    .addOnSuccessListener { result: DocumentSnapshot ->
                        credits = try {
                            // Any value that does not print as an integer falls back to 0. For
                            // example, a missing field prints "null" and a double prints "12.0",
                            // and toInt throws on both.
                            result.get("credits").toString().toInt()
                        } catch (exception: Exception) {
                            0
                        }
                        // Triggers the watcher on this label, which enables OK only at 20 or more
                        // credits.
                        requireView().findViewById<TextView>(IdRegistry.textViewCreditsCount2).text =
                            "Credits: $credits"
                    }
                    .addOnFailureListener {
                        // On failure, credits becomes 0 and the label shows an error; the watcher
                        // then sees 0 < 20 and keeps OK disabled.
                        credits = 0
                        requireView().findViewById<TextView>(IdRegistry.textViewCreditsCount2).text =
                            "Credits: Error"
                    }
        }

        // OK starts disabled here too, so only the 20-credit watcher can enable it.
        requireView().findViewById<Button>(IdRegistry.newFacesetOk).isEnabled = false
        // StudioActionClickListener receives the fragment and a numeric action code, here 8 for OK
        // and 9 for cancel.
        requireView().findViewById<Button>(IdRegistry.newFacesetOk).setOnClickListener(
            StudioActionClickListener(
                8,
                this@RenraraFragment
            ))
        requireView().findViewById<Button>(IdRegistry.newFacesetCancel).setOnClickListener(
            StudioActionClickListener(
            9,
                this@RenraraFragment
            ))

        // Same pattern as the first watcher, but with a fixed threshold of 20 instead of
        // requiredCredits.
        requireView().findViewById<TextView>(IdRegistry.textViewCreditsCount2).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                // Example: credits 19 shows the second hint and disables OK; credits 20 hides the
                // hint and enables OK.
                val enableButton = if (credits < 20) {
                    requireView().findViewById<TextView>(IdRegistry.textViewNotEnoughCredits2).visibility =
                        View.VISIBLE
                    false
                } else {
                    requireView().findViewById<TextView>(IdRegistry.textViewNotEnoughCredits2).visibility =
                        View.INVISIBLE
                    true
                }
                requireView().findViewById<Button>(IdRegistry.newFacesetOk).isEnabled =
                    enableButton
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })

        // The edit grid adapter is built over facesets; loadFacesets mutates that list and then
        // calls notify methods on this adapter.
        requireView().findViewById<RecyclerView>(IdRegistry.recyclerFacesetEditContainer).adapter =
            FacesetAdapter(
                false,
                this@RenraraFragment,
                requireContext(),
                facesets
            )
        // Three columns, the same as the unlock grid.
        requireView().findViewById<RecyclerView>(IdRegistry.recyclerFacesetEditContainer).layoutManager =
            GridLayoutManager(requireContext(), 3)
        // Action codes 0 and 1 cover opening the edit list and its back button.
        requireView().findViewById<Button>(IdRegistry.buttonFacesetCreateEdit)
            .setOnClickListener(
            StudioActionClickListener(
                0,
                this@RenraraFragment
            ))
        requireView().findViewById<Button>(IdRegistry.selectFacesetBackButton).setOnClickListener(
            StudioActionClickListener(
            1,
                this@RenraraFragment
            ))

        // The unlock grid is built over unlockFacesets with the adapter flag true; the purchases
        // listener redraws it after marking items unlocked.
        requireView().findViewById<RecyclerView>(IdRegistry.recyclerFacesetUnlockContainer).adapter =
            FacesetAdapter(
                true,
                this@RenraraFragment,
                requireContext(),
                unlockFacesets
            )
        requireView().findViewById<RecyclerView>(IdRegistry.recyclerFacesetUnlockContainer).layoutManager =
            GridLayoutManager(requireContext(), 3)
        // Action codes 2 and 3 cover opening the unlock list and its back button.
        requireView().findViewById<Button>(IdRegistry.buttonFacesetCreateUnlock)
            .setOnClickListener(
            StudioActionClickListener(
                2,
                this@RenraraFragment
            ))
        requireView().findViewById<Button>(IdRegistry.unlockFacesetBackButton)
            .setOnClickListener(
            StudioActionClickListener(
                3,
                this@RenraraFragment
            ))
        // Declared before assignment so the listener lambda can remove its own registration. A
        // callback that runs before addSnapshotListener returns sees null, and the ?. skips the
        // remove.
        var purchasesListener: ListenerRegistration? = null
        // Listens to the user's credit purchases whose item is "faceset", marking matching unlock
        // entries as unlocked.
        purchasesListener = FirebaseFirestore.getInstance()
            .collection("users/" +
                    "${user!!.uid}/purchasesWithCredits")
            .whereEqualTo("item", "faceset")
            .addSnapshotListener { value: QuerySnapshot?, error: FirebaseFirestoreException? ->
                if (error != null) {
                    // On a listen error the registration is kept; only the log line is written.
                    MyLog.d("renrara.onCreate", "listen:error")
                    return@addSnapshotListener
                }

                // A null or empty snapshot skips this block and reaches the remove at the bottom.
                if (value != null && !value.isEmpty) {
                    // Starts true and turns false at the first document whose processed flag is
                    // not true.
                    var processedAll = true
                    for (doc in value.documents) {
                        // A missing document ends the registration.
                        if (!doc.exists()) {
                            purchasesListener?.remove()
                        } else if (doc.get("processed").toString()
                                .toBoolean()
                        ) {
                            unlockedFacesetIds.add(
                                doc.get("facesetId").toString()
                            )
                            // Every unlock entry with the same facesetId is marked, and the whole
                            // grid is redrawn for each match.
                            for (faceset in unlockFacesets) {
                                if (doc.get("facesetId").toString() ==
                                    faceset.facesetId
                                ) {
                                    faceset.unlocked = true
                                    // The adapter was set during onViewCreated, before this
                                    // listener was registered, which is what the !! relies on.
                                    requireView().findViewById<RecyclerView>(IdRegistry.recyclerFacesetUnlockContainer).adapter!!
                                        .notifyDataSetChanged()
                                }
                            }
                        } else {
                            processedAll = false
                        }

                        // Removing the registration stops future snapshots only; the loop still
                        // finishes the documents of this one.
                        if (processedAll) {
                            purchasesListener?.remove()
                        }
                    }
                    // Returns so the unconditional removal below runs only for null or empty
                    // snapshots.
                    return@addSnapshotListener
                }

                // Reached for a null or empty result, so this registration observes no later
                // purchase.
                purchasesListener?.remove()
            }

        // Shows the options container, then fills the queue labels from two chained reads.
        requireView().findViewById<Button>(IdRegistry.buttonGalberioSelectOptions).setOnClickListener {
            requireView().findViewById<ConstraintLayout>(IdRegistry.galberioSelectContainer).visibility =
                View.VISIBLE

            // Reads current queue sizes from application/queue, and on success reads the limits
            // from application/queueLimits. The labels change only when both reads succeed.
            FirebaseFirestore.getInstance()
                .collection("application")
                .document("queue")
                .get()
                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot>() { task ->
                    if (task.isSuccessful) {
                        // A missing or non-integer field makes parseInt throw here; nothing in
                        // this callback catches it.
                        val currentData = task.result!!
                        val smallQueue = Integer.parseInt(
                            currentData.get("smallQueue").toString())
                        val imageQueue = Integer.parseInt(
                            currentData.get("imageQueue").toString())
                        // Nested inside the first callback so that both the current values and the
                        // limits are in scope when the labels are built.
                        FirebaseFirestore.getInstance()
                            .collection("application")
                            .document("queueLimits")
                            .get()
                            .addOnCompleteListener(OnCompleteListener<DocumentSnapshot>{ task2 ->
                                if (task2.isSuccessful) {
                                    val maxData = task2.result!!
                                    val maxSmallQueue = Integer.parseInt(
                                        maxData.get("smallQueue").toString())
                                    val maxImageQueue = Integer.parseInt(
                                        maxData.get("imageQueue").toString())
                                    // The image label always shows plain count/limit; only the
                                    // small-video label marks a full queue.
                                    requireView().findViewById<TextView>(IdRegistry.galberioMultipleImageTitle).text =
                                        "Up to 10 Images\nQueue: $imageQueue/$maxImageQueue"
                                    // Example: smallQueue 5 with max 5 gives "Queue(full): 5/5",
                                    // and 4 with max 5 gives "Queue: 4/5".
                                    requireView().findViewById<TextView>(IdRegistry.galberioSingleVideoSmallTitle).text =
                                        if (smallQueue >= maxSmallQueue) {
                                            "10 Second Video\nQueue(full): $smallQueue/$maxSmallQueue"
                                        } else {
                                            "10 Second Video\nQueue: $smallQueue/$maxSmallQueue"
                                        }
                                }
                            })
                    }
                })
        }

        // Action codes 4 and 5 are bound to the delete buttons for active galberio and upscale
        // jobs.
        requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveGalberioJob)
            .setOnClickListener(
            StudioActionClickListener(
                4,
                this@RenraraFragment
            ))
        requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveUpscaleJob)
            .setOnClickListener(
                StudioActionClickListener(
                    5,
                    this@RenraraFragment
                ))
        // Picks the layout from the user's current jobs; it needs the view and activity, which
        // exist at this point.
        refreshActiveJob()
        // The global facesets collection is read and its result passed to FacesetsQueryListener
        // along with this fragment.
        val facesetsCollection: CollectionReference =
            FirebaseFirestore.getInstance().collection("facesets")
        facesetsCollection.get()
            .addOnSuccessListener(FacesetsQueryListener(this@RenraraFragment))

        // false fills the edit list silently: no selection overlay and no empty-list toast.
        loadFacesets(false)
    }

    /**
     * Loads the user's facesets into the edit list.
     * @param onboarding Whether to show the faceset selection overlay and the "no facesets" hint
     */
    fun loadFacesets(onboarding: Boolean) {
        // Built from the uid captured at construction, the same user as the other per-user paths.
        val facesetsCollection: CollectionReference =
            FirebaseFirestore.getInstance().collection("/users/" + user!!.uid + "/facesets")
        facesetsCollection.get()
            .addOnSuccessListener { task: QuerySnapshot ->
                if (view == null) {
                    MyLog.d("getFacesets", "return reason = view:$view")
                    return@addOnSuccessListener
                }

                // A non-empty result replaces the list. When the result is empty, the list keeps
                // its old contents and only onboarding shows a toast.
                if (task.documents.isNotEmpty()) {
                    if (onboarding) {
                        requireView().findViewById<ConstraintLayout>(IdRegistry.overlaySelectFaceset).visibility =
                            View.VISIBLE
                    }
                    val facesetAdapter = requireView().findViewById<RecyclerView>(IdRegistry.recyclerFacesetEditContainer).adapter
                    // Clearing the list and notifying a full change before re-adding keeps the
                    // adapter from referring to removed positions.
                    facesets.clear()
                    facesetAdapter!!.notifyDataSetChanged()
                    for (document in task.documents) {
                        val id = document.id
                        MyLog.d("getFacesets", "Retrieved facesetId: $id")

                        // facesetExtractedCount is parsed twice: once as whether it is above zero,
                        // and once as the count. A missing or non-integer count makes parseInt
                        // throw, which stops the loop partway.
                        val facesetItem =
                            FacesetItem(
                                id,
                                document.get("facesetName").toString(),
                                "",
                                false,
                                true,
                                Integer.parseInt(
                                    document.get("facesetExtractedCount")
                                        .toString()
                                ) > 0,
                                Integer.parseInt(
                                    document.get("facesetExtractedCount")
                                        .toString()))

                        facesets.add(facesetItem)
                        // Notifies the index just filled. For example, the third item added gives
                        // size 3 and notifies position 2.
                        facesetAdapter.notifyItemInserted(facesets.size - 1)
                    }

                } else if (onboarding) {
                    // Uses the nullable context, since this callback may run late; the view check
                    // above has already passed, though.
                    Toast.makeText(context,
                        "You have not created any facesets",
                        Toast.LENGTH_LONG).show()
                }

            }

    }

    /**
     * Creates the view hierarchy for the fragment.
     * Inflates the layout for the renrara fragment.
     *
     * @param inflater LayoutInflater to inflate views
     * @param container Parent view group
     * @param savedInstanceState Bundle containing saved instance data
     * @return root view of the inflated layout
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val root = inflater.inflate(com.zalnotor.dfstudio.R.layout.fragment_navigation_renrara, container, false)

        return root
    }

    /**
     * Checks rewarded ad availability when the fragment becomes active
     * and no ad is loaded or being checked.
     */
    override fun onResume() {
        super.onResume()
        // Returns until onViewCreated has assigned the activity reference.
        if (!this::studioMasterActivity.isInitialized) {
            return
        }

        // When ads are disabled, no ad availability check is started.
        if (studioMasterActivity.adsDisabled) {
            return
        }

        // Checks only when no ad is loaded and no check is in flight. refreshUnlockState sets
        // isRefreshing before querying, which stops a second resume from starting a parallel
        // check.
        if (studioMasterActivity.rewardedAd == null && !isRefreshing) {
            refreshUnlockState()
        }
    }

    /**
     * Opens job setup activity for the specified job document.
     *
     * This function:
     * 1. Verifies the current activity context
     * 2. Hands the job document to the activity's job handler and reloads it
     * 3. Launches the JobSetup activity
     * 4. Hides the creation overlay
     * 5. Updates the UI via applyJobLayout
     *
     * @param job Document snapshot containing job information to be edited
     */
    fun startJobSetup(job: DocumentSnapshot) {
        // Guards the requireView call below; the job callbacks that reach here can run after the
        // fragment has been detached.
        if (view == null || activity == null) {
            return
        }

        // A safe cast gives null for any other activity type; the job is then dropped and the
        // layout rebuilt from Firestore instead.
        val activity = activity as? StudioMasterActivity
        if (activity == null) {
            MyLog.d("renrara.startJobSetup", "no activity")
            refreshActiveJob()
            return
        }

        // The job is loaded into the activity's job handler and reloaded before JobSetup starts.
        activity.jobHandler.jobInfo.updateJob(job)
        activity.jobHandler.reloadData()

        // Create intent to launch the JobSetup activity
        val intent = Intent(context, JobSetup::class.java)
        MyLog.d("renrara.startJobSetup", "starting job setup as edit")
        // The intent carries no extras; the job reaches the activity's job handler above, not the
        // intent.
        startActivity(intent)

        // Hide the creation overlay
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlayFrameCreate).visibility = View.INVISIBLE

        // Update the UI to reflect the current job state
        applyJobLayout(job)
    }

    /**
     * Queries the user's ended or failed jobs and passes the result,
     * together with the given job details, to [EndedJobsListener].
     *
     * @param credits    Number of credits associated with the job
     * @param reminTime  Remaining time information for the job
     * @param jobId      ID of the job that ended
     * @param jobType    Type of the job (image, video, etc.)
     */
    fun onJobEnded(
        credits: Int,
        reminTime: String, jobId: String,
        jobType: String) {
        // Fetches every ended or failed job with no limit or order. The caller's values go along
        // unchanged to EndedJobsListener.
        jobsCollection.whereIn("jobStatus", listOf("ended", "failed"))
            .get()
            .addOnCompleteListener(EndedJobsListener(this, jobType, credits, reminTime, jobId))
    }

    /**
     * Refreshes the user's unlock state based on ad availability.
     * Counts the rewarded ads seen in the recent interval and
     * updates UI accordingly.
     */
    fun refreshUnlockState() {
        // Without a view, context or activity, nothing is checked and isRefreshing stays as it
        // was.
        if (view == null || context == null || activity == null) {
            return
        }

        MyLog.d(logTag, "Start checking for ads")
        // Set before any early return below, so each exit path that ends the check must clear it
        // again.
        isRefreshing = true

        // Get current user
        val firebaseAuth = FirebaseAuth.getInstance()
        // Re-read at call time rather than using the field, so a sign-out after construction is
        // seen here.
        val user = firebaseAuth.currentUser

        if (user == null || user.uid == "") {
            // findViewById returns null when the id is not in this layout; the button is changed
            // only if it exists.
            if (requireView().findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds) != null) {
                // getString can throw if the resource is missing or the fragment is detached; a
                // literal label is used instead.
                try {
                    requireView().findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds)
                        .setText(getString(com.zalnotor.dfstudio.R.string.store_button_text_no_ad))
                } catch (e: Exception) {
                    requireView().findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds)
                        .setText("No Ads")
                }
                requireView().findViewById<Button>(IdRegistry.buttonUnlockWithRewardedAds).isEnabled =
                    false
            }

            // Clearing both the ad and the flag lets a later onResume retry the check.
            studioMasterActivity.rewardedAd = null
            isRefreshing = false
            MyLog.d(logTag, "Could not retrieve user document uid")
            return
        }

        val uid = user.uid

        // Calculate the time range for the query
        val intervalInSeconds = Timestamp.now().seconds
        // intervalInSeconds holds the current epoch seconds. Example: at 1,000,000 with
        // refreshIntervalSeconds 3600, only ads with createdTime above 996,400 count. The limit
        // caps the result at retryLimit documents, and RewardedAdQueryListener receives the result
        // with the uid.
        val timeInSeconds = intervalInSeconds - studioMasterActivity.refreshIntervalSeconds
        // Query for ads seen in the required time interval, limited by maximum retries
        rewardedAdsCollection.whereGreaterThan("createdTime", timeInSeconds)
            .limit(studioMasterActivity.retryLimit.toLong())
            .get()
            .addOnCompleteListener(RewardedAdQueryListener(this, uid))
    }

    /**
     * Refreshes the UI based on the currently active job.
     * Queries the user's jobs, newest first, and updates the layout accordingly.
     */
    fun refreshActiveJob() {
        // Callers include the callbacks in createJob and startJobSetup, which may run after the
        // view is gone.
        if (view == null || context == null || activity == null) {
            return
        }

        // Query the user's jobs, newest first
        jobsCollection
            .orderBy("createdTime", Query.Direction.DESCENDING)
            .get()
            .addOnCompleteListener(OnCompleteListener<QuerySnapshot>() { task ->
                val result = task.result!!

                // Ordered newest first by createdTime.
                val jobs = result.documents
                var activeUserJob: DocumentSnapshot? = null

                // Check if there are any jobs
                if (jobs.isEmpty()) {
                    MyLog.d("renrara.refreshJob", "tag")
                    // No jobs, set no jobs layout
                    applyJobLayout(null)
                } else {
                    MyLog.d("renrara.refreshJob", "${jobs.size}")
                    // Look for an active job (queued, started, or not_started) and count the others
                    var activeJobCount = 0
                    // The last match wins, which is the oldest active job because the order is
                    // newest first. Example: queued (newest), ended, not_started (oldest) gives
                    // the not_started job, with activeJobCount 1.
                    for (job in jobs) {
                        val jobStatus = job.get("jobStatus").toString()
                        if (jobStatus in listOf(
                                "queued",
                                "started",
                                "not_started"
                            )
                        ) {
                            activeUserJob = job
                        } else {
                            // Despite its name, this counts the jobs outside the three active
                            // statuses, such as ended or failed.
                            activeJobCount++
                        }
                    }

                    // If no active job found, set no jobs layout
                    if (activeUserJob == null) {
                        MyLog.d("renrara.refreshJob", "tag")
                        applyJobLayout(null)

                        // Check if user has reached maximum job limit
                        if (activeJobCount <
                            userJobLimit) {
                            return@OnCompleteListener
                        }

                        // Reached only when there is no active job and at least userJobLimit (10)
                        // other jobs. Example: 9 finished jobs returns silently; 10 shows the
                        // limit message.
                        try {
                            // applyJobLayout(null) runs first because it clears the message card
                            // and hides the overlay. Shown in the other order, the reset would
                            // hide this message again.
                            showRestrictedMessage(
                                getString(
                                com.zalnotor.dfstudio.R.string.user_10_jobs_alert))
                        } catch (ignored: Exception) {
                            showRestrictedMessage(
                                "Users are limited to 10 jobs. Please delete some from the Jobs tab and refresh to continue.")
                        }

                        return@OnCompleteListener
                    }

                    // Handle active job case
                    val userJob = activeUserJob!!
                    // If job is a faceset extraction, show appropriate message
                    if (userJob.get("jobType").toString() ==
                        "facesetExtract") {
                        // A faceset extraction blocks new jobs: the layout is reset to the no-job
                        // state and the message is then shown over it.
                        applyJobLayout(null)

                        try {
                            showRestrictedMessage(getString(
                                com.zalnotor.dfstudio.R.string
                                    .faceset_job_active_alert))
                        } catch (ignored: Exception) {
                            showRestrictedMessage(
                                "You have a faceset queued for extraction. You will not be able to create any jobs. You can still create a new faceset or edit others.")
                        }

                        return@OnCompleteListener
                    }

                    // If job is not processing yet, just show it
                    if (userJob.get("jobStatus").toString() != "started") {
                        // Queued and not_started jobs get their layout with no message, leaving
                        // edit and delete usable.
                        applyJobLayout(userJob)
                        return@OnCompleteListener
                    }

                    // Job is in "started" state, show it with the appropriate message
                    MyLog.d("renrara.refreshJob", "tag")
                    // Only a started job gets both its layout and the wait message.
                    applyJobLayout(userJob)

                    try {
                        showRestrictedMessage(getString(
                            com.zalnotor.dfstudio.R.string.has_active_job_before_submit))
                    } catch (ignored: Exception) {
                        showRestrictedMessage(
                            "You already have a job active. Please wait for that job to be completed.")
                    }
                }
            })
    }

    /**
     * Configures the fragment UI based on the specified job state.
     * Sets up buttons, overlays, and visibility based on job type and status.
     *
     * @param job Document snapshot containing job information, or null if no job exists
     */
    fun applyJobLayout(job: DocumentSnapshot? = null) {
        // Also guards callbacks that reach here after the view is destroyed.
        if (view == null) {
            return
        }

        // Reset required credits and credits to zero
        requiredCredits = 0
        // The credits field is zeroed here. The watchers only re-run when a label's text changes,
        // so the unlock buttons reflect the new value after the next observer emission or credit
        // read.
        credits = 0

        // Initialize UI elements to default state
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlayFrameCreate).visibility = View.VISIBLE
        // Every overlay is hidden and the message cleared, so each call starts from the same
        // state. The creation cover stays up until the end of this method.
        requireView().findViewById<ConstraintLayout>(IdRegistry.galberioSelectContainer).visibility =
            View.INVISIBLE
        requireView().findViewById<CardView>(IdRegistry.jobCreateRestrictedCardView).visibility =
            View.INVISIBLE
        requireView().findViewById<TextView>(IdRegistry.jobCreateRestrictedText).text = ""
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlayLayoutUnlock).visibility =
            View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlayNewFaceset).visibility =
            View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlaySelectFaceset).visibility =
            View.INVISIBLE
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlayUnlockFaceset).visibility =
            View.INVISIBLE

        MyLog.d("refreshLayout", "Refresh")

        // Set up basic button click handlers
        requireView().findViewById<Button>(IdRegistry.galberioMultipleImageCreate).setOnClickListener(
            CreateJobClickListener(
                0, this@RenraraFragment
            ))
        requireView().findViewById<Button>(IdRegistry.galberioSingleVideoSmallCreate).setOnClickListener(
            CreateJobClickListener(
                1, this@RenraraFragment
            ))
        requireView().findViewById<Button>(IdRegistry.galberioSingleVideoCreate).setOnClickListener(
            CreateJobClickListener(
                2, this@RenraraFragment
            ))
        requireView().findViewById<Button>(IdRegistry.galberioSingleVideoLargeCreate).setOnClickListener(
            CreateJobClickListener(
                3, this@RenraraFragment
            ))
        requireView().findViewById<Button>(IdRegistry.buttonUpscaleMultipleImage).setOnClickListener(
            CreateJobClickListener(
                4, this@RenraraFragment
            ))

        // Upscale creation starts disabled and is re-enabled only in the no-job branch below.
        requireView().findViewById<Button>(IdRegistry.buttonUpscaleMultipleImage).isEnabled =
            false

        if (job != null) {
            // Missing fields print as "null", which matches no branch below, so only the resets
            // above apply.
            val jobType = job.get("jobType").toString()
            val uploadType = job.get("uploadType").toString()

            val status = job.get("jobStatus").toString()
            MyLog.d("setLayoutCanCreateJob", job.id)
            if (jobType == "galberio") {
                requireView().findViewById<Button>(IdRegistry.buttonGalberioSelectOptions).visibility = View.GONE
                // Any other status, such as ended, leaves the alert text and button states from
                // the previous call.
                when (status) {
                    "not_started" -> {
                        requireView().findViewById<TextView>(IdRegistry.textGalberioActiveAlert).text =
                            "You have an active job in setup."
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).isEnabled =
                            true
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).text =
                            "Setup"
                        requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveGalberioJob).isEnabled =
                            true
                    }
                    "queued" -> {
                        requireView().findViewById<TextView>(IdRegistry.textGalberioActiveAlert).text =
                            "You have an active job queued."
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).isEnabled =
                            true
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).text =
                            "Edit"
                        requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveGalberioJob).isEnabled =
                            true
                    }
                    "started" -> {
                        requireView().findViewById<TextView>(IdRegistry.textGalberioActiveAlert).text =
                            "You have an active job processing."
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).isEnabled =
                            false
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).text =
                            "Edit"
                        requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveGalberioJob).isEnabled =
                            false
                    }
                }
                
                // Shown for every status, including ones the switch above did not match.
                requireView().findViewById<TextView>(IdRegistry.textGalberioActiveAlert).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveGalberioJob).visibility =
                    View.VISIBLE
                requireView().findViewById<TextView>(IdRegistry.textDeleteRefundHint).visibility =
                    View.VISIBLE
                // One active galberio job also blocks upscale creation, so the upscale section
                // shows only the alert.
                requireView().findViewById<Button>(IdRegistry.buttonUpscaleMultipleImage).visibility =
                    View.GONE
                requireView().findViewById<TextView>(IdRegistry.textUpscaleActiveAlert).text =
                    "You can only have one active job. Please wait for that job to complete or delete it before creating a new one."
                requireView().findViewById<TextView>(IdRegistry.textUpscaleActiveAlert).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).visibility =
                    View.GONE
                requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveUpscaleJob).visibility =
                    View.GONE

                // The matching create button is enabled and rebound to a ModeClickListener, and
                // edit gets a DocumentClickListener carrying this job. The other create buttons
                // keep their listener and their enabled state from the previous call.
                when (uploadType) {
                    "multipleImage" -> {
                        requireView().findViewById<Button>(IdRegistry.galberioMultipleImageCreate).isEnabled =
                            true
                        requireView().findViewById<Button>(IdRegistry.galberioMultipleImageCreate).setOnClickListener(
                            ModeClickListener.modeOne
                        )
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).setOnClickListener(
                            DocumentClickListener(
                                3,
                                this@RenraraFragment, job)
                        )
                    }
                    "singleVideoSmall" -> {
                        requireView().findViewById<Button>(IdRegistry.galberioSingleVideoSmallCreate).isEnabled =
                            true
                        requireView().findViewById<Button>(IdRegistry.galberioSingleVideoSmallCreate).setOnClickListener(
                            ModeClickListener.modeZero
                        )
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).setOnClickListener(
                            DocumentClickListener(
                                0,
                                this@RenraraFragment, job)
                        )
                    }
                    "singleVideo" -> {
                        requireView().findViewById<Button>(IdRegistry.galberioSingleVideoCreate).isEnabled =
                            true
                        requireView().findViewById<Button>(IdRegistry.galberioSingleVideoCreate).setOnClickListener(
                            ModeClickListener.modeTwo
                        )
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).setOnClickListener(
                            DocumentClickListener(
                                4,
                                this@RenraraFragment, job
                            )
                        )
                    }
                    "singleVideoLarge" -> {
                        requireView().findViewById<Button>(IdRegistry.galberioSingleVideoLargeCreate).isEnabled =
                            true
                        requireView().findViewById<Button>(IdRegistry.galberioSingleVideoLargeCreate).setOnClickListener(
                            ModeClickListener.modeFour
                        )
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).setOnClickListener(
                            DocumentClickListener(
                                1,
                                this@RenraraFragment, job)
                        )
                    }
                }
            } else if (jobType == "upscale") {
                // The mirror case: an active upscale job hides all galberio job controls and shows
                // the alert instead.
                requireView().findViewById<Button>(IdRegistry.buttonGalberioSelectOptions).visibility = View.GONE
                requireView().findViewById<TextView>(IdRegistry.textGalberioActiveAlert).text =
                    "You can only have one active job. Please wait for that job to complete or delete it before creating a new one."
                requireView().findViewById<TextView>(IdRegistry.textGalberioActiveAlert).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).visibility =
                    View.GONE
                requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveGalberioJob).visibility =
                    View.GONE
                requireView().findViewById<TextView>(IdRegistry.textDeleteRefundHint).visibility =
                    View.GONE
                
                // The three statuses set the same controls as the galberio branch, applied to the
                // upscale edit and delete buttons.
                when (status) {
                    "queued" -> {
                        requireView().findViewById<TextView>(IdRegistry.textUpscaleActiveAlert).text =
                            "You have an active job queued."
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).isEnabled = true
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).text =
                            "Edit"
                        requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveUpscaleJob).isEnabled = true
                    }
                    "started" -> {
                        requireView().findViewById<TextView>(IdRegistry.textUpscaleActiveAlert).text =
                            "You have an active job processing."
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).isEnabled =
                            false
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).text =
                            "Edit"
                        requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveUpscaleJob).isEnabled =
                            false
                    }
                    "not_started" -> {
                        requireView().findViewById<TextView>(IdRegistry.textUpscaleActiveAlert).text =
                            "You have an active job in setup."
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).isEnabled =
                            true
                        requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).text =
                            "Setup"
                        requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveUpscaleJob).isEnabled =
                            true
                    }
                }
                requireView().findViewById<Button>(IdRegistry.buttonUpscaleMultipleImage).visibility =
                    View.GONE
                requireView().findViewById<TextView>(IdRegistry.textUpscaleActiveAlert).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveUpscaleJob).visibility =
                    View.VISIBLE

                // Only multipleImage uploads get an edit handler; for other upload types the edit
                // button keeps its earlier listener.
                if (uploadType == "multipleImage") {
                    requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).setOnClickListener(
                        DocumentClickListener(
                            2,
                            this@RenraraFragment, job)
                    )
                }
            }
        } else {
            // Without a job, the edit button is rebound and hidden, while every create button and
            // the options button are made usable.
            requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).setOnClickListener(
                ModeClickListener.modeThree
            )
            requireView().findViewById<Button>(IdRegistry.buttonGalberioSelectOptions).visibility =
                View.VISIBLE
            requireView().findViewById<Button>(IdRegistry.buttonGalberioSelectOptions).isEnabled =
                true
            requireView().findViewById<TextView>(IdRegistry.textGalberioActiveAlert).visibility =
                View.GONE
            requireView().findViewById<Button>(IdRegistry.buttonEditActiveGalberioJob).visibility =
                View.GONE
            requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveGalberioJob).visibility =
                View.GONE
            requireView().findViewById<TextView>(IdRegistry.textDeleteRefundHint).visibility =
                View.GONE
            requireView().findViewById<Button>(IdRegistry.buttonUpscaleMultipleImage).visibility =
                View.VISIBLE
            requireView().findViewById<Button>(IdRegistry.buttonUpscaleMultipleImage).isEnabled =
                true
            requireView().findViewById<TextView>(IdRegistry.textUpscaleActiveAlert).visibility =
                View.GONE
            requireView().findViewById<Button>(IdRegistry.buttonEditActiveUpscaleJob).visibility =
                View.GONE
            requireView().findViewById<Button>(IdRegistry.buttonDeleteActiveUpscaleJob).visibility =
                View.GONE
            requireView().findViewById<Button>(IdRegistry.galberioMultipleImageCreate).isEnabled =
                true
            requireView().findViewById<Button>(IdRegistry.galberioSingleVideoCreate).isEnabled =
                true
            requireView().findViewById<Button>(IdRegistry.galberioSingleVideoSmallCreate).isEnabled =
                true
            requireView().findViewById<Button>(IdRegistry.galberioSingleVideoLargeCreate).isEnabled =
                true
            requireView().findViewById<Button>(IdRegistry.buttonUpscaleMultipleImage).isEnabled =
                true
        }

        // Hides the cover shown at the start, once all controls reflect the job.
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlayFrameCreate).visibility = View.INVISIBLE
    }

    /**
     * Displays a message explaining why a job can't be created.
     * Shows a refresh option or an okay button based on message type.
     *
     * @param message Text to display
     * @param refresh Whether the button should refresh instead of just closing the message
     */
    private fun showRestrictedMessage(message: String, refresh: Boolean = false) {
        // Callers reach this from Firestore callbacks, so the view may already be gone.
        if (view == null) {
            return
        }

        // The button behaviour follows the flag: true binds OverlayClickListener code 0 labelled
        // "Refresh", false binds code 1 labelled "OK". Each call here uses the default false.
        if (refresh) {
            // Show refresh option
            requireView().findViewById<Button>(IdRegistry.buttonRefreshJob)
                .setOnClickListener(OverlayClickListener(0, this@RenraraFragment))
            requireView().findViewById<Button>(IdRegistry.buttonRefreshJob).text = "Refresh"
        } else {
            // Show okay option
            requireView().findViewById<Button>(IdRegistry.buttonRefreshJob)
                .setOnClickListener(OverlayClickListener(1, this@RenraraFragment))
            requireView().findViewById<Button>(IdRegistry.buttonRefreshJob).text = "OK"
        }
        // This is the same text view that applyJobLayout clears, so this must run after any layout
        // reset.
        requireView().findViewById<TextView>(IdRegistry.jobCreateRestrictedText).text = message

        // Both the cover and the card must be visible; applyJobLayout leaves both hidden.
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlayFrameCreate).visibility = View.VISIBLE

        requireView().findViewById<CardView>(IdRegistry.jobCreateRestrictedCardView).visibility = View.VISIBLE
    }

    /**
     * Opens the job with the given id, or creates a new job through the backend
     * when the id is empty and opens it for setup.
     */
    fun createJob(
        guid: String, refresh: Boolean = false, jobType: String = "",
        uploadType: String = ""
    ) {
        // Returns silently when hosted by any other activity type; nothing is shown and nothing is
        // refreshed.
        val activity = activity as? StudioMasterActivity ?: return

        // Show creation overlay
        requireView().findViewById<ConstraintLayout>(IdRegistry.overlayFrameCreate).visibility = View.VISIBLE

        // An empty guid means create a new job; any other value opens that existing job.
        if (guid == "") {
            // Create job using job type and upload type
            val jobDetails: MutableMap<String, Any> = HashMap()
            jobDetails["jobType"] = jobType
            jobDetails["uploadType"] = uploadType
            // The refresh parameter travels to the backend as the createdFromAd flag.
            jobDetails["createdFromAd"] = refresh

            // The coroutine is not bound to the fragment's lifecycle, so the request keeps running
            // if the fragment goes away.
            GlobalScope.launch {
                val requestManager = RequestManager.getInstance(requireContext())
                // A null response is handled below as a network error.
                val response: JSONObject? = requestManager.callFunction(
                    "https://functions.example/createJob-createJob", authToken,
                    jobDetails)

                // Toasts, Firestore listeners and view changes go back to the UI thread.
                activity.runOnUiThread {
                    MyLog.d("$logTag.createJob", "Response: $response")

                    // After a network error the layout is rebuilt from Firestore, which also
                    // removes the creation cover.
                    if (response == null) {
                        Toast.makeText(requireContext(), "Network error", Toast.LENGTH_LONG).show()
                        refreshActiveJob()
                        return@runOnUiThread
                    }

                    // Comparing the error value with != uses equals, so only an integer 0 counts
                    // as success. A missing error key makes get throw JSONException.
                    if (response.get("error") != 0) {
                        // Other error
                        Toast.makeText(
                            requireContext(),
                            "Error ${response.get("error")}: ${response.getString("message")}",
                            Toast.LENGTH_LONG
                        ).show()
                        refreshActiveJob()
                        return@runOnUiThread
                    }

                    // The response does not supply the new job. Next comes a lookup of the
                    // earliest active job by queuedTime, limited to one; Firestore's orderBy
                    // leaves out documents without queuedTime.
                    MyLog.d("$logTag.createJob", response.getString("message"))

                    // Job created successfully

                    if (context != null) {
                        Toast.makeText(context, "Job created", Toast.LENGTH_LONG)
                            .show()
                    }

                    // Get the newly created job
                    jobsCollection
                        .whereIn("jobStatus", listOf("queued", "started", "not_started"))
                        .orderBy("queuedTime")
                        .limit(1)
                        .get()
                        .addOnCompleteListener(OnCompleteListener<QuerySnapshot>() { task2 ->
                            val tempResult: QuerySnapshot? = task2.result
                            // A null result or no documents falls back to refreshActiveJob.
                            val tempSnapshot = tempResult?.documents
                            if (tempSnapshot == null || tempSnapshot.isEmpty()) {
                                refreshActiveJob()
                                return@OnCompleteListener
                            }

                            MyLog.d("renrara.createJob", "tag")
                            val job = tempSnapshot[0]
                            // The document is rechecked before use; a missing one also falls back
                            // to a refresh.
                            if (!job.exists()) {
                                MyLog.d("renrara.createJob", "does not exist")
                                refreshActiveJob()
                                return@OnCompleteListener
                            }

                            // An extraction or started job is not opened for setup;
                            // refreshActiveJob shows the matching restriction message instead.
                            if (job.get("jobType").toString() == "facesetExtract") {
                                refreshActiveJob()
                                return@OnCompleteListener
                            }

                            if (job.get("jobStatus").toString() == "started") {
                                MyLog.d("renrara.refreshJob", "tag")

                                refreshActiveJob()
                                return@OnCompleteListener
                            }

                            MyLog.d("renrara.createJob", job.id)
                            // Only a queued or not_started job of another type reaches setup.
                            startJobSetup(job)
                        })
                }
            }
        } else {
            // Opens an existing job by its document id.
            MyLog.d("$logTag.createJob", "guid")

            // Get the job document
            jobsCollection.document(guid)
                .get()
                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot>() { task ->
                    // Check if document exists
                    if (task.isSuccessful && task.result!!.exists()) {
                        // Job document exists, start job setup
                        startJobSetup(task.result!!)
                        // Skips the refresh, because startJobSetup has already applied the layout
                        // for this job.
                        return@OnCompleteListener
                    }

                    // Job document missing or query failed, refresh job
                    refreshActiveJob()
                })
        }
    }

    /**
     * Looks for a queued or not started job and hands the result to [QueuedJobsListener].
     */
    fun checkQueuedJobs() {
        // Without a view, context or activity, no query is made and the cover is not shown.
        if (view == null || context == null || activity == null) {
            return
        }

        // The cover goes up while the query runs; an exception here is swallowed so the query
        // still starts.
        try {
            requireView().findViewById<ConstraintLayout>(IdRegistry.overlayFrameCreate).visibility = View.VISIBLE
        } catch (ignored: Exception) {
        }

        // limit(1) with no order, so the query does not fix which of several matching jobs is
        // returned.
        jobsCollection
            .whereIn("jobStatus", listOf("queued", "not_started"))
            .limit(1)
            .get()
            .addOnCompleteListener(QueuedJobsListener(this@RenraraFragment))
    }

    /**
     * Attaches server side verification for the given user and the
     * full screen callback to the loaded rewarded ad.
     */
    fun showRewardedAd(userId: String) {
        // Server-side verification options attach this user id to the ad's reward verification.
        val options = ServerSideVerificationOptions.Builder()
            .setUserId(userId)
            .build()

        // Both calls use safe calls, so nothing is attached when no ad is loaded.
        studioMasterActivity.rewardedAd?.setServerSideVerificationOptions(options)

        // The callback receives this fragment.
        studioMasterActivity.rewardedAd?.setFullScreenContentCallback(UnlockAdCallback(this))
    }
}
