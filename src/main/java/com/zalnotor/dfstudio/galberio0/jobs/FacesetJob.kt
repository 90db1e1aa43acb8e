/*
 * Drives a screen for one faceset, identified by the facesetId intent extra. onCreate builds the
 * layout and sends back presses to finish. It mounts the TabNavigationStore fragment, shows or
 * hides the banner ad based on the user's first purchase record, creates the faceset's local
 * folder tree and then loads the faceset's Firestore document. jobState is the shared record of
 * the faceset's progress: the Firestore listener fills its submitted and extracted flags, and the
 * picker callback marks it submitted. Both Firestore reads complete asynchronously, so
 * facesetName, jobState and the banner visibility are only updated some time after onCreate
 * returns.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.core.view.isVisible
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationStore
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import app.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import app.galberio.JobFragmentBinding
import java.io.File
import java.util.ArrayList
import k2.M0_2

class FacesetJob : h.j() {
    private val TAG = "FacesetJob"
    private val viewModel: JobHandler by viewModels()


    private var lastRequestTime = 0L
    private var lastRetryTime = 0L
    private var facesetLoaded = false


    // Observable properties using SetupDelegate
    var uploadCount: Int by SetupDelegate(this, 0)
    var deleteCount: Int by SetupDelegate(this, 1)
    var isFacesetLoaded: Boolean by SetupDelegate(this, 2)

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
    private lateinit var facesetIdExtractedDir : File // Extracted faceset source images go in here
    /**
     * Stays null until an InterstitialAd.load callback delivers an ad.
     */
    private var mInterstitialAd: InterstitialAd? = null

    lateinit var adView: AdView
    lateinit var binding: JobFragmentBinding
    private var pendingCount = 0

    /**
     * Replaced in onCreate by the facesetId extra; the folder paths and the Firestore document
     * lookup both depend on it.
     */
    private var facesetId = ""
    /**
     * Filled only when the faceset document read succeeds.
     */
    private var facesetName = ""

    /**
     * Starts with blank ids, false flags, zero counts and empty lists; the picker callback and the
     * faceset document listener overwrite fields later.
     */
    private var jobState =  DownloadDetails().apply {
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

    private val sourceItems : MutableList<Any> = mutableListOf()
    private val facesetItems : MutableList<Any> = mutableListOf()
    private val jobItems : MutableList<Any> = mutableListOf()
    private val selectedItems : MutableList<Any> = mutableListOf()
    private val pendingItems : MutableList<Any> = mutableListOf()
    private val firestore : FirebaseFirestore =  FirebaseFirestore.getInstance()
    /**
     * Asserted non-null while the object is constructed, so this screen must only be created while
     * a user is signed in; otherwise construction throws NullPointerException.
     */
    private val currentUser = FirebaseAuth.getInstance().currentUser!!
    /**
     * Both collection paths use the uid captured at construction and are not rebuilt afterwards.
     */
    private val facesetsRef = firestore.collection("/users/${currentUser.uid}/facesets/")
    private val jobsRef = firestore.collection("/users/${currentUser.uid}/jobs/")
    private var sourceKey =  "source"
    /**
     * Set from the ad_unit_id string resource in onCreate, so loadInterstitialAd must only be
     * called after onCreate.
     */
    private var adUnitId = ""

    /**
     * The callback receives the chosen URIs. An empty collection gives a toast and a debug log,
     * but execution still reaches the jobState updates below, so every result marks the faceset
     * submitted and resets the extracted count to zero.
     */
    private val pickerLauncher = registerForActivityResult(f.a_2(1),
    ){ uris ->
        if (uris.isEmpty()) {
            Toast.makeText(this,"no file selected",Toast.LENGTH_SHORT).show()
            Log.d(TAG, "file selected not working")
        }

        jobState.facesetSubmitted = true
        jobState.facesetExtractedCount = 0
    }
    
    /**
     * Relabels the back button only when step is true; with false, the layout's own label stays.
     * In both cases the title is set, the navigation layout and card are shown, and the back
     * button finishes the screen.
     */
    fun setupNavigation(title : String, step: Boolean){

        if(step){
            binding.backButton.text = "Back"
        }
        binding.titleText.text = title

        binding.navLayout.visibility = View.VISIBLE
        binding.navCard.visibility = View.VISIBLE

        binding.backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * InterstitialAd.load returns at once and reports later, so mInterstitialAd only becomes
     * non-null after onAdLoaded has run; nothing here displays the ad.
     */
    fun loadInterstitialAd() {
        // Create an ad request
        val adRequest = AdRequest.Builder().build()

        // Load the interstitial ad
        InterstitialAd.load(this, adUnitId, adRequest, object : InterstitialAdLoadCallback() {

            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                // The ad is loaded successfully
                mInterstitialAd = interstitialAd
            }
        })

        // Set up the full-screen content callback
        mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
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
            finish()
        }

        M0_2.f().k(this) {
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


        // Fills facesetName and the submitted and extracted flags from the faceset document once
        // the read completes.
        firestore.collection("/users/${currentUser.uid}/facesets/").document(facesetId).get()
            .addOnSuccessListener(object : OnSuccessListener<DocumentSnapshot?> {
                override fun onSuccess(documentSnapshot: DocumentSnapshot?) {// Handle event success
                    if (documentSnapshot != null) {
                        // A missing facesetName field becomes the text "null" through toString.
                        facesetName = documentSnapshot.getString("facesetName").toString()

                        jobState.facesetSubmitted = documentSnapshot.getBoolean("isFacesetSubmitted") as Boolean
                        if (jobState.facesetSubmitted == null) {
                            jobState.facesetSubmitted = false
                        }
                        jobState.facesetExtracted = documentSnapshot.getBoolean("isFacesetExtracted") as Boolean
                        if (jobState.facesetExtracted == null) {
                            jobState.facesetExtracted = false
                        }
                    }
                }
            })
            .addOnFailureListener(object : OnFailureListener { // Handle event failure
                override fun onFailure(exception: Exception) {
                    // A failed read only shows a toast; facesetName and jobState keep their
                    // earlier values.
                    Toast.makeText(applicationContext, exception.message, Toast.LENGTH_LONG).show()
                }
            })



    }



}
