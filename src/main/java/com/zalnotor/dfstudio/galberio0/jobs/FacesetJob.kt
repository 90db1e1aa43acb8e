/*
 * Drives a screen for one faceset, identified by the facesetId intent extra. onCreate builds the
 * layout and sends back presses to finish. It mounts the TabNavigationStore fragment, shows or
 * hides the banner ad based on the user's first purchase record, creates the faceset's local
 * folder tree and then loads the faceset's Firestore document. jobState is the shared record of
 * the faceset's progress: the faceset document read into a FacesetJobItem. Both Firestore reads
 * complete asynchronously, so facesetName, jobState and the banner visibility are only updated
 * some time after onCreate returns.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationStore
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import app.download.FacesetJobItem
import app.galberio.JobFragmentBinding
import app.tasks.DispatchRunnable
import java.io.File
import java.util.ArrayList
import org.json.JSONObject

class FacesetJob : AppCompatActivity() {
    private val TAG = "FacesetJob"
    val jobHandler: JobHandler by viewModels()


    @JvmField var lastRequestTime = 0L
    @JvmField var adCost = 0L
    @JvmField
    var facesetLoaded = false


    // Observable properties using FacesetJobObservableProperty
    var uploadCount: Int by FacesetJobObservableProperty(this, 0)
    var deleteCount: Int by FacesetJobObservableProperty(this, 1)
    var isFacesetLoaded: Boolean by FacesetJobObservableProperty(this, 2)

    /**
     * Set in onCreate to filesDir/facesets; because these directory fields are lateinit, reading
     * any of them before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var facesetDir : File // File to make to manage the faceset files
    /**
     * Resolves to facesets/<facesetId>, so each faceset id maps to exactly one folder.
     */
    lateinit var facesetIdDir : File // Each Faceset gets it's own directory inside the Faceset Files drectory
    lateinit var facesetIdSourceDir : File // Faceset source items go in this folder
    lateinit var facesetIdExtractedDir : File // Extracted faceset source images go in here
    /**
     * Stays null until an InterstitialAd.load callback delivers an ad.
     */
    var interstitialAd: InterstitialAd? = null

    lateinit var adView: AdView
    lateinit var binding: JobFragmentBinding
    var pendingCount = 0

    /**
     * Replaced in onCreate by the facesetId extra; the folder paths and the Firestore document
     * lookup both depend on it.
     */
    var facesetId = ""
    /**
     * Filled only when the faceset document read succeeds.
     */
    var facesetName = ""

    /**
     * Starts with blank ids, false flags, zero counts and empty lists; the faceset document
     * listener replaces it with the document's FacesetJobItem.
     */
    var jobState =  FacesetJobItem().apply {
        facesetId = ""
        facesetName = ""
        facesetExtracted = false
        facesetSubmitted = false
        facesetSourceCount = 0
        facesetExtractedCount = 0
        facesetPreExtractedImageList = ArrayList()
        facesetPostExtractedImageList = ArrayList()
        facesetUses = 0
        facesetIndex = 0
    }

    val sourceItems : MutableList<String> = mutableListOf()
    val facesetItems : MutableList<Any> = mutableListOf()
    val jobItems : MutableList<Any> = mutableListOf()
    val selectedItems : MutableList<String?> = mutableListOf()
    val pendingItems : MutableList<String?> = mutableListOf()
    val firestore : FirebaseFirestore =  FirebaseFirestore.getInstance()
    /**
     * Asserted non-null while the object is constructed, so this screen must only be created while
     * a user is signed in; otherwise construction throws NullPointerException.
     */
    val currentUser = FirebaseAuth.getInstance().currentUser!!
    /**
     * Both collection paths use the uid captured at construction and are not rebuilt afterwards.
     */
    val facesetsRef = firestore.collection("/users/${currentUser.uid}/facesets/")
    val jobsRef = firestore.collection("/users/${currentUser.uid}/jobs/")
    var sourceKey =  "source"
    /**
     * Set from the ad_unit_id string resource in onCreate, so loadInterstitialAd must only be
     * called after onCreate.
     */
    private var adUnitId = ""

    /**
     * The picker's ActivityResult goes to ActivityResultHandler UPLOAD_IMAGE, which reads the
     * chosen URIs from its clipData or data, skips those already in the faceset and keeps a
     * thumbnail of each new one.
     */
    val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(),
    ){ result ->
        ActivityResultHandler(this, ActivityResultHandler.UPLOAD_IMAGE).onActivityResult(result)
    }
    
    /**
     * Shows title as a message on the card over the loading overlay. With step true the button
     * reads "Back" and finishes the screen; with false it only hides the card and the overlay.
     */
    fun setupNavigation(title : String, step: Boolean){

        if(step){
            binding.backButton.text = "Back"
        }
        binding.titleText.text = title

        binding.progressBar.visibility = View.VISIBLE
        binding.navCard.visibility = View.VISIBLE

        binding.backButton.setOnClickListener(FacesetClickListener(step, this))
    }

    /**
     * InterstitialAd.load returns at once and reports later, so interstitialAd only becomes
     * non-null after onAdLoaded has run; it is shown when the extraction job has been created.
     */
    fun loadInterstitialAd() {
        // Create an ad request
        val adRequest = AdRequest.Builder().build()

        // Load the interstitial ad
        InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The ad is loaded successfully
                this@FacesetJob.interstitialAd = interstitialAd
            }
        })

        // Set up the full-screen content callback
        interstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Called when the ad is dismissed.
            }
        }
    }

    /**
     * Order matters here: binding must be inflated and set as content before adView is looked up,
     * and each folder is created before the faceset document is requested.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = JobFragmentBinding.inflate(this.layoutInflater)
        setContentView(binding.root)

        onBackPressedDispatcher.addCallback(this) {
            FacesetJobCallback(this@FacesetJob, 0).invoke(this)
        }

        MobileAds.initialize(this) {
        }

        supportFragmentManager.beginTransaction()
            .add(R.id.fragmentContainerView3, TabNavigationStore())
            .commit()

        adUnitId = getString(R.string.ad_unit_id)
        adView = findViewById(R.id.adView)


        // Fetches only the first purchase document; its isActive field decides whether the banner
        // is hidden.
        val task: Task<QuerySnapshot> = firestore.collection("users/${currentUser.uid}" + "/purchases")
            .limit(1L)
            .get()
        task.addOnSuccessListener(object : OnSuccessListener<QuerySnapshot?> {
            override fun onSuccess(documentSnapshot: QuerySnapshot?) {// Handle event success
                // For a non-empty result, the banner is hidden only when the first document's
                // isActive is the Boolean true; otherwise it keeps its layout visibility, so
                // isActive false or the string "true" changes nothing. For an empty result, the
                // banner is shown.
                if (documentSnapshot?.isEmpty != true) {
                    for (data in documentSnapshot!!) {
                        val itemData = data.data
                        if (itemData.contains("isActive") && itemData["isActive"] == true) {
                            adView.isVisible = false
                        }
                        break
                    }
                } else {
                    adView.isVisible = true
                }
            }
        })
            .addOnFailureListener (object : OnFailureListener { // Handle event failure
                override fun onFailure(exception: Exception) {
                    // A null message becomes the text "null" through toString.
                    val message = exception.message.toString()
                    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
                }
            })
        // Without any purchase the banner and the interstitial are loaded (FacesetJobCallback 4);
        // a failed lookup loads them too.
        task.addOnSuccessListener(SuccessCallbackDispatcher(3, FacesetJobCallback(this, 4)))
            .addOnFailureListener(FailureHandler(this, FailureHandler.LOAD_AD))

        // get the dir for the faceset


        val intent = intent
        // The intent must carry extras or this line throws. A missing facesetId key yields null,
        // which toString turns into the text "null", and that text is then used as the folder name
        // and the document id.
        val receivedFacesetId = intent.extras!!.getString("facesetId")
        facesetId = receivedFacesetId.toString()

        // mkdir creates only one level, so each parent is made before its child: facesets, then
        // facesets/<id>, then its source and extracted subfolders.
        facesetDir = File(filesDir, "facesets")
        if (!facesetDir.exists()) facesetDir.mkdir()

        // create the dir
        facesetIdDir = File(facesetDir, facesetId )
        if (!facesetIdDir.exists()) facesetIdDir.mkdir()
        if (!facesetIdDir.exists()) facesetIdDir.mkdir()

        facesetIdSourceDir = File(facesetIdDir, "source" )
        if (!facesetIdSourceDir.exists()) facesetIdSourceDir.mkdir()

        facesetIdExtractedDir = File(facesetIdDir, "extracted" )
        if (!facesetIdExtractedDir.exists()) facesetIdExtractedDir.mkdir()


        // The faceset document becomes jobState (FacesetJobCallback 10), which then checks the
        // user's queued and started jobs and wires the screen.
        firestore.collection("/users/${currentUser.uid}/facesets/").document(facesetId).get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot?> {
                override fun onSuccess(documentSnapshot: DocumentSnapshot?) {// Handle event success
                    if (documentSnapshot != null) {
                        FacesetJobCallback(this@FacesetJob, 10).invoke(documentSnapshot)
                    }
                }
            })
            .addOnFailureListener(object : OnFailureListener { // Handle event failure
                override fun onFailure(exception: Exception) {
                    // A failed read shows a toast and the closing message.
                    Toast.makeText(applicationContext, exception.message, Toast.LENGTH_LONG).show()
                    FailureHandler(this@FacesetJob, FailureHandler.SET_FACESET_IMAGES).onFailure(exception)
                }
            })



    }

    fun isFacesetLoaded2(): Boolean = isFacesetLoaded

    /**
     * Setting the loaded flag to true fills the image grids from jobState (FacesetJobObservableProperty 2);
     * false marks the lists as stale until the faceset document is read again.
     */
    fun refreshUi(loaded: Boolean) {
        isFacesetLoaded = loaded
    }

    /**
     * The local folder of the faceset's source thumbnails, emptied once the extraction job is created.
     */
    fun jobDirectory(): File = facesetIdSourceDir

    /**
     * The createJob reply: DispatchRunnable 4 shows the result, clears the local source files,
     * shows the interstitial and closes the screen.
     */
    fun handleJobCreate(result: JSONObject?, context: FacesetJob) {
        DispatchRunnable(this, result, context, 4).run()
    }

}
