/*
 * Runs the job dashboard tab. On creation it checks that the inflated layout holds every required
 * view. It then wires buttons, text watchers, lists and Firestore listeners, and keeps the job
 * controls in step with the user's current job. Firestore queries, HTTP calls made through
 * UserRequestHelper and button clicks are handed to listener objects built with this fragment and
 * an integer selector, so those objects can only reach back through the public methods here. The
 * taskBackground overlay is shown while work is under way and hidden when updateJobUi or
 * openJobSetup settles the screen. Most methods first check that the view, context and activity
 * still exist, because results arrive asynchronously.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBindings
import app.auth.ClickDispatcher
import app.auth.DispatchLambda
import app.auth.UserRequestHelper
import app.databinding.LayoutBinding
import app.faceset.ClickHandler
import app.faceset.FacesetItem
import app.faceset.FacesetListAdapter
import app.faceset.NoOpClickListener
import app.faceset.TaskCompletionHandler
import app.handlers.StatisticsRunnable
import app.tasks.DispatchRunnable
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.StudioMasterActivity
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup
import com.zalnotor.dfstudio.galberio0.job_setup.PurchaseListener
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.google.android.material.tabs.TabLayout
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date

/**
 * Fragment that owns the job, faceset, credit and rewarded-ad controls of one screen. Constructing
 * it needs a signed-in FirebaseAuth user, because currentUser is read with !! during field
 * initialization and throws NullPointerException otherwise. Its lists and Firestore references
 * live as long as the instance, while view lookups are repeated on every call against the current
 * view.
 */
class Renrara : Fragment() {

    // view binding of the fragment layout
    lateinit var binding: LayoutBinding

    // store main activity
    lateinit var studioMasterActivity: StudioMasterActivity

    // log tag
    val logTag = "Renrara"

    // shared job view model
    val viewModel by activityViewModels<JobHandler>()

    val pendingItems = ArrayList<Any>()

    // faceset items shown in the faceset list
    val faceSetItems = ArrayList<FacesetItem>()

    // purchased items shown in the faceset images list
    val purchaseItems = ArrayList<FacesetItem>()

    val initialPageSize = 5
    val loadMoreThreshold = 10
    val maxItemsLimit = 100
    val refreshDelayMs = 300
    /*
        firebase variable
     */
    // auth given to auth api
    private val authToken = ""
    // firebase firestore instance
    val firestore = FirebaseFirestore.getInstance()
    // current user variable
    val currentUser = FirebaseAuth.getInstance().currentUser!!
    // collection variable linked to the users jobs.
    val jobsCollection = firestore.collection("/users/${currentUser.uid}/jobs")
    // collection variable linked to the users faceset purchases.
    val purchasesCollection = firestore.collection("/users/${currentUser.uid}/purchasesWithCredits")
    // document variable linked to the users document
    val userDocument = firestore.collection("/users").document(currentUser.uid)
    // collection variable linked to the ad request
    private val rewardedAdsCollection = userDocument.collection("rewardedAds")
    // determine if ad request is in flight
    var adRequestInFlight = false

    /**
     * Inflates fragment_renrara and checks each required ID in turn. A missing view throws
     * NullPointerException whose message ends with the full resource name, so a layout change that
     * drops an ID fails at inflation instead of later inside a listener. Only the views the
     * binding needs are kept in local values.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // attachToRoot is false because a fragment returns its view and the FragmentManager
        // attaches it to the container itself.
        val view = inflater.inflate(R.layout.fragment_renrara, container, false)
        // every view of the layout must exist
        ViewBindings.findChildViewById<Button>(view, R.id.deleteGalberioJobBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.deleteGalberioJobBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.deleteUpscaleJobBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.deleteUpscaleJobBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.editGalberioJobBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.editGalberioJobBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.editUpscaleJobBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.editUpscaleJobBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.createFacesetBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.createFacesetBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.openUploadFilesBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.openUploadFilesBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.openFacesetsBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.openFacesetsBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.createGalberioJobBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.createGalberioJobBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.featureTabsBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.featureTabsBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.popupOKCancelBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.popupOKCancelBtn)))
        ViewBindings.findChildViewById<Button>(view, R.id.s3StorageUpgradeBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.s3StorageUpgradeBtn)))
        // Kept because LayoutBinding takes the reward button as its second argument.
        val mRewardButtonOutline = ViewBindings.findChildViewById<Button>(view, R.id.mRewardButtonOutline)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.mRewardButtonOutline)))
        ViewBindings.findChildViewById<Button>(view, R.id.createUpscaleJobBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.createUpscaleJobBtn)))
        ViewBindings.findChildViewById<CardView>(view, R.id.jobCard)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.jobCard)))
        ViewBindings.findChildViewById<CardView>(view, R.id.facesetCard)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.facesetCard)))
        ViewBindings.findChildViewById<CardView>(view, R.id.upscaleCard)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.upscaleCard)))
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.jobSection)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.jobSection)))
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.facesetSection)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.facesetSection)))
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.upscaleSection)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.upscaleSection)))
        ViewBindings.findChildViewById<Button>(view, R.id.multipleImageBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.multipleImageBtn)))
        ViewBindings.findChildViewById<TextView>(view, R.id.multipleImageLabel)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.multipleImageLabel)))
        ViewBindings.findChildViewById<TextView>(view, R.id.jobTypesPopupTitle)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.jobTypesPopupTitle)))
        // Kept for the binding; later methods still look this popup up again with findViewById.
        val jobTypesPopup = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.jobTypesPopup)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.jobTypesPopup)))
        ViewBindings.findChildViewById<Button>(view, R.id.singleVideoBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.singleVideoBtn)))
        ViewBindings.findChildViewById<TextView>(view, R.id.singleVideoLabel)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.singleVideoLabel)))
        ViewBindings.findChildViewById<Button>(view, R.id.singleVideoLargeBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.singleVideoLargeBtn)))
        ViewBindings.findChildViewById<TextView>(view, R.id.singleVideoLargeLabel)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.singleVideoLargeLabel)))
        ViewBindings.findChildViewById<TextView>(view, R.id.singleVideoLargeText)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.singleVideoLargeText)))
        ViewBindings.findChildViewById<Button>(view, R.id.singleVideoSmallBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.singleVideoSmallBtn)))
        ViewBindings.findChildViewById<TextView>(view, R.id.singleVideoSmallLabel)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.singleVideoSmallLabel)))
        ViewBindings.findChildViewById<TextView>(view, R.id.jobTypesPopupText)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.jobTypesPopupText)))
        ViewBindings.findChildViewById<TextView>(view, R.id.singleVideoSmallText)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.singleVideoSmallText)))
        ViewBindings.findChildViewById<FlexboxLayout>(view, R.id.featureTabs)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.featureTabs)))
        ViewBindings.findChildViewById<ImageView>(view, R.id.jobAwaitingApprovalIcon)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.jobAwaitingApprovalIcon)))
        ViewBindings.findChildViewById<ImageView>(view, R.id.jobProcessingIcon)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.jobProcessingIcon)))
        ViewBindings.findChildViewById<ImageView>(view, R.id.jobCompleteIcon)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.jobCompleteIcon)))
        ViewBindings.findChildViewById<CardView>(view, R.id.popupCreateNew)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.popupCreateNew)))
        ViewBindings.findChildViewById<TextView>(view, R.id.popupText)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.popupText)))
        ViewBindings.findChildViewById<Button>(view, R.id.creditsBuyMoreBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.creditsBuyMoreBtn)))
        ViewBindings.findChildViewById<ImageView>(view, R.id.logoImage)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.logoImage)))
        // The root of the layout itself must be a ConstraintLayout, otherwise this cast throws
        // ClassCastException.
        val rootLayout = view as ConstraintLayout
        ViewBindings.findChildViewById<Button>(view, R.id.uploadFilesBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.uploadFilesBtn)))
        ViewBindings.findChildViewById<EditText>(view, R.id.uploadFilesInput)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.uploadFilesInput)))
        ViewBindings.findChildViewById<Button>(view, R.id.uploadFilesStart)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.uploadFilesStart)))
        ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.taskBackground)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.taskBackground)))
        // This lookup and the next two are kept for the binding, together with popupDialogFacesets
        // further down.
        val popupDialogLogout = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.popupDialogLogout)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.popupDialogLogout)))
        val popupDialogUploadFiles = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.popupDialogUploadFiles)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.popupDialogUploadFiles)))
        val popupDialogCreateFaceset = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.popupDialogCreateFaceset)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.popupDialogCreateFaceset)))
        ViewBindings.findChildViewById<ScrollView>(view, R.id.jobScrollView)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.jobScrollView)))
        val popupDialogFacesets = ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.popupDialogFacesets)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.popupDialogFacesets)))
        ViewBindings.findChildViewById<ProgressBar>(view, R.id.loadingProgressBar)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.loadingProgressBar)))
        ViewBindings.findChildViewById<RecyclerView>(view, R.id.facesetImages)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.facesetImages)))
        ViewBindings.findChildViewById<RecyclerView>(view, R.id.facesetImagesDeleted)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.facesetImagesDeleted)))
        ViewBindings.findChildViewById<Button>(view, R.id.closeCreateFacesetBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.closeCreateFacesetBtn)))
        ViewBindings.findChildViewById<TextView>(view, R.id.activeJobLabel)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.activeJobLabel)))
        ViewBindings.findChildViewById<TextView>(view, R.id.facesetsTitle)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.facesetsTitle)))
        ViewBindings.findChildViewById<TextView>(view, R.id.facesetsDescription)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.facesetsDescription)))
        ViewBindings.findChildViewById<TextView>(view, R.id.activeJobMessage)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.activeJobMessage)))
        ViewBindings.findChildViewById<TextView>(view, R.id.galberioTitle)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.galberioTitle)))
        ViewBindings.findChildViewById<TextView>(view, R.id.galberioDescription)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.galberioDescription)))
        ViewBindings.findChildViewById<TextView>(view, R.id.galberioHint)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.galberioHint)))
        ViewBindings.findChildViewById<TextView>(view, R.id.upscaleJobMessage)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.upscaleJobMessage)))
        ViewBindings.findChildViewById<TextView>(view, R.id.upscaleTitle)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.upscaleTitle)))
        ViewBindings.findChildViewById<TextView>(view, R.id.upscaleDescription)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.upscaleDescription)))
        ViewBindings.findChildViewById<TextView>(view, R.id.upscaleHint)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.upscaleHint)))
        ViewBindings.findChildViewById<TextView>(view, R.id.creditsTitle)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.creditsTitle)))
        ViewBindings.findChildViewById<TextView>(view, R.id.storageTitle)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.storageTitle)))
        ViewBindings.findChildViewById<TextView>(view, R.id.rewardTitle)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.rewardTitle)))
        ViewBindings.findChildViewById<TextView>(view, R.id.rewardDescription)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.rewardDescription)))
        ViewBindings.findChildViewById<TextView>(view, R.id.screenTitle)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.screenTitle)))
        ViewBindings.findChildViewById<TextView>(view, R.id.s3StorageUsed)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.s3StorageUsed)))
        ViewBindings.findChildViewById<TextView>(view, R.id.s3StorageText)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.s3StorageText)))
        ViewBindings.findChildViewById<TextView>(view, R.id.creditsCount)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.creditsCount)))
        ViewBindings.findChildViewById<TextView>(view, R.id.creditsCountText)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.creditsCountText)))
        ViewBindings.findChildViewById<TextView>(view, R.id.completedJobsLabel)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.completedJobsLabel)))
        ViewBindings.findChildViewById<TextView>(view, R.id.completedJobsCount)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.completedJobsCount)))
        ViewBindings.findChildViewById<Button>(view, R.id.closeFacesetsBtn)
            ?: throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(R.id.closeFacesetsBtn)))
        // The binding gets the root, the reward button, the job types popup and the four dialog
        // layouts found above, all of them already proven non-null.
        binding = LayoutBinding(rootLayout, mRewardButtonOutline, jobTypesPopup, popupDialogLogout, popupDialogUploadFiles, popupDialogCreateFaceset, popupDialogFacesets)
        // The returned root is the same object as view, so every later requireView call searches
        // this tree.
        return binding.root
    }

    /**
     * Asks for a new rewarded ad when the screen comes back, but only when no request would be
     * duplicated.
     */
    override fun onResume() {
        super.onResume()

        // studioMasterActivity is lateinit and assigned in onViewCreated, so this check avoids
        // UninitializedPropertyAccessException if onResume runs before that assignment.
        if (this::studioMasterActivity.isInitialized) {
            // All three conditions must hold: ads are enabled, no ad is loaded, and no count query
            // is still running. adRequestInFlight is what stops two overlapping refreshes when the
            // screen is resumed repeatedly.
            if (!studioMasterActivity.adsDisabled && studioMasterActivity.rewardedAd == null && !adRequestInFlight) {
                refreshRewardedAdButton()
            }
        }
    }

    /**
     * Wires every control once per view. The plain findViewById lookups here rely on the checks in
     * onCreateView, which have already proven that each ID exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val s3StorageUsed = view.findViewById<TextView>(R.id.s3StorageUsed)
        val s3StorageText = view.findViewById<TextView>(R.id.s3StorageText)
        val s3StorageUpgradeBtn = view.findViewById<Button>(R.id.s3StorageUpgradeBtn)
        val creditsCount = view.findViewById<TextView>(R.id.creditsCount)
        val creditsCountText = view.findViewById<TextView>(R.id.creditsCountText)
        val creditsBuyMoreBtn = view.findViewById<Button>(R.id.creditsBuyMoreBtn)
        val popupDialogLogout = view.findViewById<ConstraintLayout>(R.id.popupDialogLogout)
        val featureTabsBtn = view.findViewById<Button>(R.id.featureTabsBtn)
        val popupOKCancelBtn = view.findViewById<Button>(R.id.popupOKCancelBtn)
        val openUploadFilesBtn = view.findViewById<Button>(R.id.openUploadFilesBtn)
        val uploadFilesStart = view.findViewById<Button>(R.id.uploadFilesStart)
        val uploadFilesBtn = view.findViewById<Button>(R.id.uploadFilesBtn)
        val uploadFilesInput = view.findViewById<TextView>(R.id.uploadFilesInput)
        val popupDialogUploadFiles = view.findViewById<ConstraintLayout>(R.id.popupDialogUploadFiles)
        val facesetImages = view.findViewById<RecyclerView>(R.id.facesetImages)
        val facesetImagesDeleted = view.findViewById<RecyclerView>(R.id.facesetImagesDeleted)
        val closeFacesetsBtn = view.findViewById<Button>(R.id.closeFacesetsBtn)
        val openFacesetsBtn = view.findViewById<Button>(R.id.openFacesetsBtn)
        val createFacesetBtn = view.findViewById<Button>(R.id.createFacesetBtn)
        val closeCreateFacesetBtn = view.findViewById<Button>(R.id.closeCreateFacesetBtn)
        val createGalberioJobBtn = view.findViewById<Button>(R.id.createGalberioJobBtn)
        val popupDialogCreateFaceset = view.findViewById<ConstraintLayout>(R.id.popupDialogCreateFaceset)
        val popupDialogFacesets = view.findViewById<ConstraintLayout>(R.id.popupDialogFacesets)
        val jobTypesPopup = view.findViewById<ConstraintLayout>(R.id.jobTypesPopup)
        val jobTypesPopupTitle = view.findViewById<TextView>(R.id.jobTypesPopupTitle)
        val jobTypesPopupText = view.findViewById<TextView>(R.id.jobTypesPopupText)
        val deleteGalberioJobBtn = view.findViewById<Button>(R.id.deleteGalberioJobBtn)
        val deleteUpscaleJobBtn = view.findViewById<Button>(R.id.deleteUpscaleJobBtn)
        // Assigned before any listener is wired, so a listener or refresh that reads
        // studioMasterActivity finds it set. Hosting this fragment in another activity type throws
        // ClassCastException here.
        studioMasterActivity = requireActivity() as StudioMasterActivity
        // ActionClickListener is shared by many buttons and told apart by its integer selector; this
        // button uses 0.
        creditsBuyMoreBtn.setOnClickListener(ActionClickListener(this, 0))

        // listen to the user document to keep the upper counters up to date.
        val purchasedListener = PurchaseListener<DocumentSnapshot>(this, s3StorageUsed, s3StorageText, 2)
        // PurchaseListener with selector 2 receives the two storage views, so snapshots of the
        // user document can update them whenever the document changes.
        userDocument.addSnapshotListener(purchasedListener)

        // react to changes of the counters.
        s3StorageUsed.addTextChangedListener(RenraraTextWatcher(this, creditsCount, s3StorageUpgradeBtn, 0))
        // make sure that the background has no listeners
        popupDialogLogout.setOnClickListener(NoOpClickListener(2))
        // set up the tabs.
        val tabsLayoutRef = requireActivity().findViewById<View>(R.id.Tabs) as TabLayout
        // feature tabs button
        featureTabsBtn.setOnClickListener(TabClickListener(tabsLayoutRef, 2))
        // The OK/Cancel button starts with selector 1; showDialog later replaces this listener
        // with its own.
        popupOKCancelBtn.setOnClickListener(ActionClickListener(this, 1))

        // The listener for opening the upload dialog gets the start button, the dialog and the
        // storage text, so what it shows can depend on the current storage state.
        openUploadFilesBtn.setOnClickListener(JobClickListener(uploadFilesStart, popupDialogUploadFiles, this, s3StorageText))
        // Starts disabled. The text watcher registered below on s3StorageText receives this
        // button, so enabling it depends on changes to that text rather than on this line.
        uploadFilesStart.isEnabled = false
        uploadFilesStart.setOnClickListener(ClickDispatcher(2, uploadFilesInput, this))
        uploadFilesBtn.setOnClickListener(ClickHandler(this, uploadFilesInput, popupDialogUploadFiles, 3))
        // Second link in a chain of watchers. Changes to s3StorageUsed feed a watcher with mode 0
        // tied to creditsCount and the upgrade button; changes to s3StorageText feed this one with
        // mode 1 tied to creditsCountText and the start button.
        s3StorageText.addTextChangedListener(RenraraTextWatcher(this, creditsCountText, uploadFilesStart, 1))

        // facesetImages shows purchaseItems with the adapter flag false, while
        // facesetImagesDeleted below shows faceSetItems with the flag true. Both lists are val
        // fields, so the adapters and this fragment share the same list objects, and any change
        // must be made to those lists in place.
        facesetImages.adapter = FacesetListAdapter(false, this, requireContext(), purchaseItems)
        // set up the number of columns in the recycler view
        facesetImages.layoutManager = GridLayoutManager(requireContext(), 3)
        createFacesetBtn.setOnClickListener(ActionClickListener(this, 2))
        // TabClickListener serves both dialog close buttons: selector 0 here for the create
        // faceset dialog, selector 1 below for the facesets dialog.
        closeCreateFacesetBtn.setOnClickListener(TabClickListener(popupDialogCreateFaceset, 0))

        facesetImagesDeleted.adapter = FacesetListAdapter(true, this, requireContext(), faceSetItems)
        // set up the number of columns in the recycler view
        facesetImagesDeleted.layoutManager = GridLayoutManager(requireContext(), 3)
        // ClickDispatcher with selector 3 receives the facesets dialog and the list it contains.
        openFacesetsBtn.setOnClickListener(ClickDispatcher(3, popupDialogFacesets, facesetImagesDeleted))
        closeFacesetsBtn.setOnClickListener(TabClickListener(popupDialogFacesets, 1))

        // listen to the faceset purchases; the listener receives its own registration
        val purchasesRegistration = Ref.ObjectRef<Any?>()
        // The ObjectRef is created empty before the listener exists. The registration returned by
        // this chain is stored into it after the call returns, and the listener holds the same
        // ObjectRef, so it can reach its own registration once that assignment has happened.
        purchasesRegistration.element = firestore.collection("users/${currentUser.uid}/purchasesWithCredits")
            .whereEqualTo("item", "faceset")
            .addSnapshotListener(PurchaseListener(purchasesRegistration, this, facesetImagesDeleted))

        // Creating a galberio job first opens the job types popup with its title and text, rather
        // than creating anything directly.
        createGalberioJobBtn.setOnClickListener(JobClickListener(jobTypesPopup, this, jobTypesPopupTitle, jobTypesPopupText))
        // The two delete buttons use selectors 8 and 9, one for each job section.
        deleteGalberioJobBtn.setOnClickListener(ActionClickListener(this, 8))
        deleteUpscaleJobBtn.setOnClickListener(ActionClickListener(this, 9))
        // Jobs are requested before facesets, but each query completes on its own, so the order of
        // the results is not fixed.
        loadJobs()

        // load the available facesets
        val facesetList = requireView().findViewById<RecyclerView>(R.id.facesetImagesDeleted)
        // Only the success path is observed here; a failed query of the shared facesets collection
        // reaches no callback in this class.
        firestore.collection("facesets").get().addOnSuccessListener(
            FunctionSuccessListener(2, DispatchLambda(3, this, facesetList))
        )

        // false tells FacesetListCallback to keep whatever is already loaded instead of clearing
        // it first.
        loadFacesets(false)
    }

    /**
     * Removes an existing job or asks the server to create a new one, depending on jobId. fromAD
     * is sent unchanged as createdFromAd.
     */
    fun createJob(jobId: String, jobType: String, uploadType: String, fromAD: Boolean) {
        // The activity is captured once. If the fragment is detached, activity is null, the safe
        // cast ends the call, and not even the overlay is shown.
        val activity = activity as? StudioMasterActivity ?: return

        // The busy overlay is shown before either request is sent, and it stays up until a later
        // call redraws the job UI.
        requireView().findViewById<ConstraintLayout>(R.id.taskBackground).visibility = View.VISIBLE

        // A non-empty jobId names an existing document in the user's jobs collection; the
        // completion of that call goes to JobQueryCompleteListener with selector 2.
        if (jobId != "") {
            // an existing job is removed
            jobsCollection.document(jobId).get()
                .addOnCompleteListener(
                    JobQueryCompleteListener(this@Renrara, 2)
                )
        } else {
            // The keys of this map are the field names the createJob request carries: jobType,
            // uploadType and createdFromAd.
            val requestData = hashMapOf<String, Any>(
                "jobType" to jobType,
                "uploadType" to uploadType,
                "createdFromAd" to fromAD
            )

            // GlobalScope is not tied to the fragment lifecycle, and requireContext runs inside
            // the coroutine. The fragment must therefore still be attached when the coroutine
            // starts, or IllegalStateException is thrown there.
            GlobalScope.launch {
                // Create Google Function request.
                val res = UserRequestHelper.getInstance(requireContext())
                    .requestWithUser(
                        "https://functions.example/createJob-createJob",
                        authToken,
                        requestData
                    ) as JSONObject?

                // The activity captured at the top is used for runOnUiThread, so
                // StatisticsRunnable with selector 15 receives this fragment and the response on
                // the main thread.
                activity.runOnUiThread(
                    StatisticsRunnable(15, this@Renrara, res)
                )
            }
        }
    }

    /**
     * Re-reads the user's open jobs and hands the result to JobQueryCompleteListener with selector
     * 0.
     */
    fun refreshActiveJobs() {
        // Runs only while the fragment still has a view, a context and an activity, so a late call
        // after the screen closes sends no query.
        if (view != null && context != null && activity != null) {
            requireView().findViewById<ConstraintLayout>(R.id.taskBackground).let {
                try {
                    // Any exception while showing the overlay is swallowed, so the query below is
                    // still sent.
                    it.visibility = View.VISIBLE
                } catch (ex: Exception) {
                }
            }

            // The query asks for one job whose status is queued or not_started.
            jobsCollection.whereIn("jobStatus", listOf("queued", "not_started")).limit(1L).get().addOnCompleteListener(
                JobQueryCompleteListener(this@Renrara, 0)
            )
        }
    }

    /**
     * Checks whether the user may watch another rewarded ad by querying recent entries in
     * rewardedAds, and passes the result and the reward button to TaskCompletionHandler.
     */
    fun refreshRewardedAdButton() {
        if (view == null || context == null || activity == null) {
            return
        }

        // Set before any early exit, so onResume will not start a second refresh. Within this
        // method, only the signed-out branch below clears it again.
        adRequestInFlight = true

        val button = requireView().findViewById<Button>(R.id.mRewardButtonOutline)

        // Read fresh from FirebaseAuth rather than from currentUser, and through a safe-call
        // chain, so a signed-out user yields null here instead of an exception.
        val uid = FirebaseAuth.getInstance().currentUser?.uid

        // Without a user id the ad cannot be tied to a user. The button is disabled with the
        // no_ads text, any loaded ad is dropped, and the in-flight flag is released.
        if (uid == null || uid == "") {
            if (button != null) {
                try {
                    button.text = getString(R.string.noads)
                } catch (ex: Exception) {
                    // getString throws IllegalStateException when the fragment is not attached to
                    // a context, so the literal text is used instead.
                    button.text = "No Ads"
                }
                button.isEnabled = false
            }
            studioMasterActivity.rewardedAd = null
            adRequestInFlight = false
            return
        }

        // count the rewarded ads created within the allowed time window
        val since = Timestamp(Date()).seconds - studioMasterActivity.refreshInterval
        // since is the current epoch second minus refreshInterval. With the clock at
        // 1,000,000 and a window of 86,400 it is 913,600, and only documents whose createdTime is
        // GREATER_THAN that value match. maxRetries is also passed into the query as its limit,
        // and TaskCompletionHandler with selector 5 receives the button and the uid along with the
        // result.
        rewardedAdsCollection
            .whereGreaterThan("createdTime", since)
            .limit(studioMasterActivity.maxRetries.toLong())
            .get()
            .addOnCompleteListener(
                TaskCompletionHandler(this@Renrara, button, uid, 5)
            )
    }

    /**
     * Requests the user's jobs with createdTime and Query.Direction.DESCENDING, so the largest
     * createdTime comes first, and hands the result to JobQueryCompleteListener with selector 1.
     * Skipped once the view, context or activity is gone.
     */
    fun loadJobs() {
        if (view != null && context != null && activity != null) {
            jobsCollection.orderBy("createdTime", Query.Direction.DESCENDING).get().addOnCompleteListener(
                JobQueryCompleteListener(this@Renrara, 1)
            )
        }
    }

    /**
     * Both counters are set back to zero at the start of every updateJobUi call.
     */
@JvmField
    var activeJobCount = 0
@JvmField
    var pendingJobCount = 0

    // shows the job controls for the given active job, or the create controls if there is none
    fun updateJobUi(jobDoc: DocumentSnapshot?) {
        // Redraws both job sections from one job document, or from null when there is no job.
        // Returns early without a view, since every lookup below goes through requireView.
        if (view == null) {
            return
        }

        val jobMainView = requireView()
        val taskBackground = requireView().findViewById<ConstraintLayout>(R.id.taskBackground)
        val s3StorageUsed = jobMainView.findViewById<TextView>(R.id.s3StorageUsed)
        val s3StorageText = jobMainView.findViewById<TextView>(R.id.s3StorageText)
        val s3StorageUpgradeBtn = jobMainView.findViewById<Button>(R.id.s3StorageUpgradeBtn)
        val creditsCount = jobMainView.findViewById<TextView>(R.id.creditsCount)
        val creditsCountText = jobMainView.findViewById<TextView>(R.id.creditsCountText)
        val creditsBuyMoreBtn = jobMainView.findViewById<Button>(R.id.creditsBuyMoreBtn)
        val popupDialogLogout = jobMainView.findViewById<ConstraintLayout>(R.id.popupDialogLogout)
        val featureTabsBtn = jobMainView.findViewById<Button>(R.id.featureTabsBtn)
        val popupOKCancelBtn = jobMainView.findViewById<Button>(R.id.popupOKCancelBtn)
        val openUploadFilesBtn = jobMainView.findViewById<Button>(R.id.openUploadFilesBtn)
        val uploadFilesStart = jobMainView.findViewById<Button>(R.id.uploadFilesStart)
        val uploadFilesBtn = jobMainView.findViewById<Button>(R.id.uploadFilesBtn)
        val uploadFilesInput = jobMainView.findViewById<TextView>(R.id.uploadFilesInput)
        val popupDialogUploadFiles = jobMainView.findViewById<ConstraintLayout>(R.id.popupDialogUploadFiles)
        val facesetImages = jobMainView.findViewById<RecyclerView>(R.id.facesetImages)
        val facesetImagesDeleted = jobMainView.findViewById<RecyclerView>(R.id.facesetImagesDeleted)
        val closeFacesetsBtn = jobMainView.findViewById<Button>(R.id.closeFacesetsBtn)
        val openFacesetsBtn = jobMainView.findViewById<Button>(R.id.openFacesetsBtn)
        val createFacesetBtn = jobMainView.findViewById<Button>(R.id.createFacesetBtn)
        val closeCreateFacesetBtn = jobMainView.findViewById<Button>(R.id.closeCreateFacesetBtn)
        val createGalberioJobBtn = jobMainView.findViewById<Button>(R.id.createGalberioJobBtn)
        val popupDialogCreateFaceset = jobMainView.findViewById<ConstraintLayout>(R.id.popupDialogCreateFaceset)
        val popupDialogFacesets = jobMainView.findViewById<ConstraintLayout>(R.id.popupDialogFacesets)
        val jobTypesPopup = jobMainView.findViewById<ConstraintLayout>(R.id.jobTypesPopup)
        val jobTypesPopupTitle = jobMainView.findViewById<TextView>(R.id.jobTypesPopupTitle)
        val jobTypesPopupText = jobMainView.findViewById<TextView>(R.id.jobTypesPopupText)
        val deleteGalberioJobBtn = jobMainView.findViewById<Button>(R.id.deleteGalberioJobBtn)
        val deleteUpscaleJobBtn = jobMainView.findViewById<Button>(R.id.deleteUpscaleJobBtn)
        val popupCreateNew = jobMainView.findViewById<CardView>(R.id.popupCreateNew)
        val popupText = jobMainView.findViewById<TextView>(R.id.popupText)
        val activeJobLabel = jobMainView.findViewById<TextView>(R.id.activeJobLabel)
        val activeJobMessage = jobMainView.findViewById<TextView>(R.id.activeJobMessage)
        val multipleImageBtn = jobMainView.findViewById<Button>(R.id.multipleImageBtn)
        val singleVideoSmallBtn = jobMainView.findViewById<Button>(R.id.singleVideoSmallBtn)
        val singleVideoBtn = jobMainView.findViewById<Button>(R.id.singleVideoBtn)
        val singleVideoLargeBtn = jobMainView.findViewById<Button>(R.id.singleVideoLargeBtn)
        val createUpscaleJobBtn = jobMainView.findViewById<Button>(R.id.createUpscaleJobBtn)
        val editGalberioJobBtn = jobMainView.findViewById<Button>(R.id.editGalberioJobBtn)
        val upscaleJobMessage = jobMainView.findViewById<TextView>(R.id.upscaleJobMessage)
        val editUpscaleJobBtn = jobMainView.findViewById<Button>(R.id.editUpscaleJobBtn)

        // Reset phase: the counters, popups and popup text are cleared and the overlay is shown
        // before the new state is drawn.
        activeJobCount = 0
        pendingJobCount = 0
        taskBackground.visibility = View.VISIBLE
        jobTypesPopup.visibility = View.INVISIBLE
        popupCreateNew.visibility = View.INVISIBLE
        popupText.text = ""
        popupDialogLogout.visibility = View.INVISIBLE
        popupDialogUploadFiles.visibility = View.INVISIBLE
        popupDialogCreateFaceset.visibility = View.INVISIBLE
        popupDialogFacesets.visibility = View.INVISIBLE
        // Fresh listeners with selectors 3 to 7 are set on every call. This undoes any
        // NoOpClickListener that an earlier call with a job left on a type button.
        multipleImageBtn.setOnClickListener(ActionClickListener(this, 3))
        singleVideoSmallBtn.setOnClickListener(ActionClickListener(this, 4))
        singleVideoBtn.setOnClickListener(ActionClickListener(this, 5))
        singleVideoLargeBtn.setOnClickListener(ActionClickListener(this, 6))
        createUpscaleJobBtn.setOnClickListener(ActionClickListener(this, 7))
        // Stays disabled unless the no-job branch enables it; both job branches also hide it.
        createUpscaleJobBtn.isEnabled = false

        if (jobDoc != null) {
            // If a value here is null, Kotlin's toString gives the text "null", which matches none
            // of the branches below.
            val jobType = jobDoc.get("jobType").toString()
            val uploadType = jobDoc.get("uploadType").toString()
            val jobStatus = jobDoc.get("jobStatus").toString()

            // Galberio job: only the galberio section gets edit and delete controls. A status
            // other than the three listed leaves the edit and delete buttons with their previous
            // text and enabled state.
            if (jobType == "galberio") {
                createGalberioJobBtn.visibility = View.GONE
                // For example, "queued" shows the queued message with edit and delete enabled and
                // the caption Edit. "not_started" differs only in the caption Setup, and "started"
                // disables both buttons.
                when (jobStatus) {
                    "not_started" -> {
                        activeJobMessage.text = "You have an active job in setup."
                        editGalberioJobBtn.isEnabled = true
                        editGalberioJobBtn.text = "Setup"
                        deleteGalberioJobBtn.isEnabled = true
                    }
                    "queued" -> {
                        activeJobMessage.text = "You have an active job queued."
                        editGalberioJobBtn.isEnabled = true
                        editGalberioJobBtn.text = "Edit"
                        deleteGalberioJobBtn.isEnabled = true
                    }
                    "started" -> {
                        activeJobMessage.text = "You have an active job processing."
                        editGalberioJobBtn.isEnabled = false
                        editGalberioJobBtn.text = "Edit"
                        deleteGalberioJobBtn.isEnabled = false
                    }
                }
                activeJobMessage.visibility = View.VISIBLE
                editGalberioJobBtn.visibility = View.VISIBLE
                deleteGalberioJobBtn.visibility = View.VISIBLE
                activeJobLabel.visibility = View.VISIBLE
                // The upscale section is closed with the one-active-job message, because at most
                // one job of either type is shown as active.
                createUpscaleJobBtn.visibility = View.GONE
                upscaleJobMessage.text = "You can only have one active job. Please wait for that job to complete or delete it before creating a new one."
                upscaleJobMessage.visibility = View.VISIBLE
                editUpscaleJobBtn.visibility = View.GONE
                deleteUpscaleJobBtn.visibility = View.GONE
                // The type button matching uploadType is enabled but made inert, and the edit
                // button gets FacesetClickListener with a selector per type: singleVideoSmall 0,
                // singleVideoLarge 1, multipleImage 3, singleVideo 4. Any other uploadType leaves
                // the edit button with the listener it already had.
                when (uploadType) {
                    "singleVideo" -> {
                        singleVideoBtn.isEnabled = true
                        singleVideoBtn.setOnClickListener(NoOpClickListener(0))
                        editGalberioJobBtn.setOnClickListener(FacesetClickListener(this, jobDoc, 4))
                    }
                    "multipleImage" -> {
                        multipleImageBtn.isEnabled = true
                        multipleImageBtn.setOnClickListener(NoOpClickListener(0))
                        editGalberioJobBtn.setOnClickListener(FacesetClickListener(this, jobDoc, 3))
                    }
                    "singleVideoLarge" -> {
                        singleVideoLargeBtn.isEnabled = true
                        singleVideoLargeBtn.setOnClickListener(NoOpClickListener(0))
                        editGalberioJobBtn.setOnClickListener(FacesetClickListener(this, jobDoc, 1))
                    }
                    "singleVideoSmall" -> {
                        singleVideoSmallBtn.isEnabled = true
                        singleVideoSmallBtn.setOnClickListener(NoOpClickListener(0))
                        editGalberioJobBtn.setOnClickListener(FacesetClickListener(this, jobDoc, 0))
                    }
                    else -> {
                    }
                }
            } else if (jobType == "upscale") {
                // Upscale job: the mirror of the galberio branch. The one-active-job message moves
                // to the galberio section, and the status texts appear in the upscale section.
                createGalberioJobBtn.visibility = View.GONE
                activeJobMessage.text = "You can only have one active job. Please wait for that job to complete or delete it before creating a new one."
                activeJobMessage.visibility = View.VISIBLE
                editGalberioJobBtn.visibility = View.GONE
                deleteGalberioJobBtn.visibility = View.GONE
                activeJobLabel.visibility = View.GONE
                when (jobStatus) {
                    "not_started" -> {
                        upscaleJobMessage.text = "You have an active job in setup."
                        editUpscaleJobBtn.isEnabled = true
                        editUpscaleJobBtn.text = "Setup"
                        deleteUpscaleJobBtn.isEnabled = true
                    }
                    "queued" -> {
                        upscaleJobMessage.text = "You have an active job queued."
                        editUpscaleJobBtn.isEnabled = true
                        editUpscaleJobBtn.text = "Edit"
                        deleteUpscaleJobBtn.isEnabled = true
                    }
                    "started" -> {
                        upscaleJobMessage.text = "You have an active job processing."
                        editUpscaleJobBtn.isEnabled = false
                        editUpscaleJobBtn.text = "Edit"
                        deleteUpscaleJobBtn.isEnabled = false
                    }
                }
                createUpscaleJobBtn.visibility = View.GONE
                upscaleJobMessage.visibility = View.VISIBLE
                editUpscaleJobBtn.visibility = View.VISIBLE
                deleteUpscaleJobBtn.visibility = View.VISIBLE
                // The upscale edit button gets FacesetClickListener with selector 2 only for
                // multipleImage; for any other upload type it keeps its earlier listener.
                if (uploadType == "multipleImage") {
                    editUpscaleJobBtn.setOnClickListener(FacesetClickListener(this, jobDoc, 2))
                }
            }
        } else {
            // No job: every create control is shown and enabled, the edit listener is made inert,
            // and both job messages and all job buttons are hidden.
            editGalberioJobBtn.setOnClickListener(NoOpClickListener(0))
            createGalberioJobBtn.visibility = View.VISIBLE
            createGalberioJobBtn.isEnabled = true
            activeJobMessage.visibility = View.GONE
            editGalberioJobBtn.visibility = View.GONE
            deleteGalberioJobBtn.visibility = View.GONE
            activeJobLabel.visibility = View.GONE
            createUpscaleJobBtn.visibility = View.VISIBLE
            createUpscaleJobBtn.isEnabled = true
            upscaleJobMessage.visibility = View.GONE
            editUpscaleJobBtn.visibility = View.GONE
            deleteUpscaleJobBtn.visibility = View.GONE
            multipleImageBtn.isEnabled = true
            singleVideoBtn.isEnabled = true
            singleVideoSmallBtn.isEnabled = true
            singleVideoLargeBtn.isEnabled = true
            createUpscaleJobBtn.isEnabled = true
        }
        // Every path that gets past the early return ends here, so the overlay is hidden once the
        // UI has been drawn.
        taskBackground.visibility = View.INVISIBLE
    }

    /**
     * Reads the user's own facesets subcollection and hands the result, the create faceset dialog
     * and the facesetImages list to FacesetListCallback, passing clearExisting on unchanged.
     * requireView throws IllegalStateException without a view, so this must only be called while
     * the view exists.
     */
    fun loadFacesets(clearExisting: Boolean) {
        val popupDialogCreateFaceset = requireView().findViewById<ConstraintLayout>(R.id.popupDialogCreateFaceset)
        val facesetImages = requireView().findViewById<RecyclerView>(R.id.facesetImages)

        // As in onViewCreated, only success is observed. FunctionSuccessListener tells its uses apart by
        // the selector, which is 3 here.
        firestore.collection("/users/${currentUser.uid}/facesets").get().addOnSuccessListener(
            FunctionSuccessListener(3, FacesetListCallback(this@Renrara, clearExisting, popupDialogCreateFaceset, facesetImages))
        )
    }

    /**
     * Attaches the uid and a full-screen callback to the loaded rewarded ad. When no ad is loaded,
     * both safe calls are skipped and nothing changes. Needs the view and studioMasterActivity to
     * be set.
     */
    fun setRewardAdUserId(uid: String) {
        val button = requireView().findViewById<Button>(R.id.mRewardButtonOutline)

        // The uid is set on the builder before the options are built and passed on.
        val options = ServerSideVerificationOptions.Builder().setUserId(uid).build()

        studioMasterActivity.rewardedAd?.setServerSideVerificationOptions(options)

        // AdButtonListener with selector 0 receives the reward button and this fragment.
        studioMasterActivity.rewardedAd?.setFullScreenContentCallback(
            AdButtonListener(0, button, this@Renrara)
        )
    }

    /**
     * Hands a job to JobSetup and redraws the dashboard with it. Returns early without a view or
     * an activity, because requireView and startActivity need both.
     */
    fun openJobSetup(jobDoc: DocumentSnapshot?) {
        if (view == null || activity == null) {
            return
        }

        val taskBackground = requireView().findViewById<ConstraintLayout>(R.id.taskBackground)

        // hand the job to the job setup
        viewModel.selectedJob.setValue(jobDoc)
        // setValue runs first, so the view model already holds jobDoc when resetForm runs
        // and JobSetup starts. activityViewModels scopes JobHandler to the host activity, so this
        // value is shared within that activity.
        viewModel.resetForm()
        startActivity(Intent(context, JobSetup::class.java))
        // The overlay is hidden and the dashboard redrawn with the same document, so the screen
        // behind the new activity already shows this job's controls.
        taskBackground.visibility = View.INVISIBLE
        updateJobUi(jobDoc)
    }

    /**
     * Counts finished jobs for a request. The query result goes to UnlockQueryListener together
     * with requestType, jobType, uploadType and the counter, label, dialog and reward views it
     * receives. requireView throws IllegalStateException once the view is gone, so this must only
     * run while the view exists.
     */
    fun loadFinishedJobs(requestType: Int, jobType: String, uploadType: String) {
        val requireView = requireView()
        val s3StorageUsed = requireView.findViewById<TextView>(R.id.s3StorageUsed)
        val s3StorageText = requireView.findViewById<TextView>(R.id.s3StorageText)
        val s3StorageUpgradeBtn = requireView.findViewById<Button>(R.id.s3StorageUpgradeBtn)
        val creditsCount = requireView.findViewById<TextView>(R.id.creditsCount)
        val creditsCountText = requireView.findViewById<TextView>(R.id.creditsCountText)
        val creditsBuyMoreBtn = requireView.findViewById<Button>(R.id.creditsBuyMoreBtn)
        val mRewardButtonOutline = requireView.findViewById<Button>(R.id.mRewardButtonOutline)
        val completedJobsCount = requireView.findViewById<TextView>(R.id.completedJobsCount)
        val completedJobsLabel = requireView.findViewById<TextView>(R.id.completedJobsLabel)
        val popupDialogLogout = requireView.findViewById<ConstraintLayout>(R.id.popupDialogLogout)
        val featureTabsBtn = requireView.findViewById<Button>(R.id.featureTabsBtn)
        val popupOKCancelBtn = requireView.findViewById<Button>(R.id.popupOKCancelBtn)
        val openUploadFilesBtn = requireView.findViewById<Button>(R.id.openUploadFilesBtn)
        val uploadFilesStart = requireView.findViewById<Button>(R.id.uploadFilesStart)
        val uploadFilesBtn = requireView.findViewById<Button>(R.id.uploadFilesBtn)
        val uploadFilesInput = requireView.findViewById<TextView>(R.id.uploadFilesInput)
        val popupDialogUploadFiles = requireView.findViewById<ConstraintLayout>(R.id.popupDialogUploadFiles)
        val facesetImages = requireView.findViewById<RecyclerView>(R.id.facesetImages)
        val facesetImagesDeleted = requireView.findViewById<RecyclerView>(R.id.facesetImagesDeleted)
        val closeFacesetsBtn = requireView.findViewById<Button>(R.id.closeFacesetsBtn)
        val openFacesetsBtn = requireView.findViewById<Button>(R.id.openFacesetsBtn)
        val createFacesetBtn = requireView.findViewById<Button>(R.id.createFacesetBtn)
        val closeCreateFacesetBtn = requireView.findViewById<Button>(R.id.closeCreateFacesetBtn)
        val createGalberioJobBtn = requireView.findViewById<Button>(R.id.createGalberioJobBtn)
        val popupDialogCreateFaceset = requireView.findViewById<ConstraintLayout>(R.id.popupDialogCreateFaceset)
        val popupDialogFacesets = requireView.findViewById<ConstraintLayout>(R.id.popupDialogFacesets)
        val jobTypesPopup = requireView.findViewById<ConstraintLayout>(R.id.jobTypesPopup)
        val jobTypesPopupTitle = requireView.findViewById<TextView>(R.id.jobTypesPopupTitle)
        val jobTypesPopupText = requireView.findViewById<TextView>(R.id.jobTypesPopupText)
        val deleteGalberioJobBtn = requireView.findViewById<Button>(R.id.deleteGalberioJobBtn)
        val deleteUpscaleJobBtn = requireView.findViewById<Button>(R.id.deleteUpscaleJobBtn)

        // query the jobs that have ended or failed
        jobsCollection.whereIn("jobStatus", listOf("ended", "failed")).get()
            .addOnCompleteListener(
                UnlockQueryListener(
                    this, uploadType, mRewardButtonOutline, s3StorageUpgradeBtn, requestType,
                    completedJobsCount, jobType, completedJobsLabel, popupDialogLogout, creditsCount, s3StorageUsed
                )
            )
    }

    /**
     * Asks the server to delete a job by id on a background coroutine and returns at once. The
     * jobId goes in as the second argument of requestWithUser, the position where createJob passes
     * authToken, and no body is sent.
     */
    fun deleteJob(jobId: String) {
        GlobalScope.launch {
            val response: JSONObject
            try {
                response = UserRequestHelper.getInstance(requireContext())
                    .requestWithUser(
                        "https://functions.example/deleteJob-deleteJob",
                        jobId,
                        null
                    ) as JSONObject
            } catch (ex: Exception) {
                // Any failure of the request or of the JSONObject cast ends the coroutine without
                // any UI change, so an overlay shown by the caller stays as it was.
                return@launch
            }

            // A fragment detached by the time the response arrives skips the UI step. Otherwise
            // DispatchRunnable with selector 5 receives the response, this fragment and the jobId
            // on the main thread.
            activity?.runOnUiThread(DispatchRunnable(response, this@Renrara, jobId, 5))
        }
    }

    companion object {
        // shows a message popup with an OK button that closes it
        @JvmStatic
        fun showDialog(renrara: Renrara, message: String) {
            // Does nothing when the fragment has no view, because requireView would throw.
            if (renrara.view != null) {
                val dialogView = renrara.requireView()
                val taskBackground = renrara.requireView().findViewById<ConstraintLayout>(R.id.taskBackground)
                val s3StorageUsed = dialogView.findViewById<TextView>(R.id.s3StorageUsed)
                val s3StorageText = dialogView.findViewById<TextView>(R.id.s3StorageText)
                val s3StorageUpgradeBtn = dialogView.findViewById<Button>(R.id.s3StorageUpgradeBtn)
                val creditsCount = dialogView.findViewById<TextView>(R.id.creditsCount)
                val creditsCountText = dialogView.findViewById<TextView>(R.id.creditsCountText)
                val creditsBuyMoreBtn = dialogView.findViewById<Button>(R.id.creditsBuyMoreBtn)
                val popupDialogLogout = dialogView.findViewById<ConstraintLayout>(R.id.popupDialogLogout)
                val featureTabsBtn = dialogView.findViewById<Button>(R.id.featureTabsBtn)
                val popupOKCancelBtn = dialogView.findViewById<Button>(R.id.popupOKCancelBtn)
                val openUploadFilesBtn = dialogView.findViewById<Button>(R.id.openUploadFilesBtn)
                val uploadFilesStart = dialogView.findViewById<Button>(R.id.uploadFilesStart)
                val uploadFilesBtn = dialogView.findViewById<Button>(R.id.uploadFilesBtn)
                val uploadFilesInput = dialogView.findViewById<TextView>(R.id.uploadFilesInput)
                val popupDialogUploadFiles = dialogView.findViewById<ConstraintLayout>(R.id.popupDialogUploadFiles)
                val facesetImages = dialogView.findViewById<RecyclerView>(R.id.facesetImages)
                val facesetImagesDeleted = dialogView.findViewById<RecyclerView>(R.id.facesetImagesDeleted)
                val closeFacesetsBtn = dialogView.findViewById<Button>(R.id.closeFacesetsBtn)
                val openFacesetsBtn = dialogView.findViewById<Button>(R.id.openFacesetsBtn)
                val createFacesetBtn = dialogView.findViewById<Button>(R.id.createFacesetBtn)
                val closeCreateFacesetBtn = dialogView.findViewById<Button>(R.id.closeCreateFacesetBtn)
                val createGalberioJobBtn = dialogView.findViewById<Button>(R.id.createGalberioJobBtn)
                val popupDialogCreateFaceset = dialogView.findViewById<ConstraintLayout>(R.id.popupDialogCreateFaceset)
                val popupDialogFacesets = dialogView.findViewById<ConstraintLayout>(R.id.popupDialogFacesets)
                val jobTypesPopup = dialogView.findViewById<ConstraintLayout>(R.id.jobTypesPopup)
                val jobTypesPopupTitle = dialogView.findViewById<TextView>(R.id.jobTypesPopupTitle)
                val jobTypesPopupText = dialogView.findViewById<TextView>(R.id.jobTypesPopupText)
                val deleteGalberioJobBtn = dialogView.findViewById<Button>(R.id.deleteGalberioJobBtn)
                val deleteUpscaleJobBtn = dialogView.findViewById<Button>(R.id.deleteUpscaleJobBtn)
                val popupCreateNew = dialogView.findViewById<CardView>(R.id.popupCreateNew)
                val popupText = dialogView.findViewById<TextView>(R.id.popupText)
                // The message is set before the popup becomes visible, so the popup never appears
                // with stale text.
                popupText.text = message
                // open dialog
                taskBackground.visibility = View.VISIBLE
                popupCreateNew.visibility = View.VISIBLE
                // The OK button's listener from onViewCreated, ActionClickListener with selector 1,
                // is replaced by ClickDispatcher with selector 4, which receives the overlay and
                // the popup. The caption is also forced to OK for this dialog.
                popupOKCancelBtn.setOnClickListener(ClickDispatcher(4, taskBackground, popupCreateNew))
                popupOKCancelBtn.text = "OK"
            }
        }
    }
}
