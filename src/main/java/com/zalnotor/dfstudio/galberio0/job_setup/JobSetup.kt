/*
 * Hosts the job setup screen driven by the JobHandler view model. The view model's LiveData streams
 * (error text, delete reply, the selected job, loading flag, queue reply) go to JobSetupHandler,
 * whose actions fill the message card, build the step tabs once the job arrives and show the
 * progress bar; back presses go to its layered back action. Previous/next move between the step
 * tabs, the unlock button opens the unlock panel. A one-document Firestore query of the user's
 * purchases decides the ads. viewModel.loadJobs() runs last, after every observer and listener is
 * in place, and brings the user's active job into selectedJob.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import app.galberio.JobSetupBinding
import app.auth.LiveDataObserver

class JobSetup : AppCompatActivity() {

    internal val TAG = "JobSetup"

    internal var stepIndex = INITIAL_INDEX

    internal lateinit var binding: JobSetupBinding

    internal val fragmentAdapter = JobPagerAdapter(supportFragmentManager, lifecycle, 1).apply {
        this.fragments = ArrayList()
    }

    internal val viewModel: JobHandler by viewModels()

    private val currentUser = FirebaseAuth.getInstance().currentUser
    private val firestore = FirebaseFirestore.getInstance()

    private var title = ""

    lateinit var adView: AdView
    internal var isReady = false

    internal var pagerAdapter: InterstitialAd? = null
    internal var adUnitId = ""

    /**
     * Points messageButton at finish(), so once this card shows, its button only leaves the
     * screen; both the layout and the card must be made visible for it to appear.
     */
    internal fun showMessage(message: String){
        binding.messageButton.setOnClickListener { finish() }
        binding.messageButton.text = "Back"
        binding.messageText.text = message
        binding.layoutDialog.visibility = View.VISIBLE
        binding.messageCard.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The local binding is what the observer lambdas capture; the field is set right after so
        // showMessage can reach the same views.
        val binding = JobSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.binding = binding

        viewModel.errorMessage.observe(this, LiveDataObserver(JobSetupHandler(this, 0)))
        viewModel.deleteResult.observe(this, LiveDataObserver(JobSetupHandler(this, 1)))
        viewModel.selectedJob.observe(this, LiveDataObserver(JobSetupHandler(this, 5)))
        viewModel.isLoading.observe(this, LiveDataObserver(JobSetupHandler(this, 6)))
        viewModel.jobResult.observe(this, LiveDataObserver(JobSetupHandler(this, 9)))

        // With this callback enabled, back presses never run the default finish; JobSetupHandler
        // 2 closes the topmost layer and finishes only when none shows.
        this.onBackPressedDispatcher.addCallback(this) {
            JobSetupHandler(this@JobSetup, 2).invoke(this)
        }
        MobileAds.initialize(this)
        learnTitle()

        adView = findViewById(R.id.ad_view_job_setup)
        adUnitId = getString(R.string.job_setup_ad_unit_interstitial)
        // A signed-out user yields the path "users/null/purchases"
        val docRef = firestore.collection(
            "users/${currentUser?.uid}/purchases"
        )
        // limit(1) fetches at most one document, because only emptiness matters: one purchase
        // hides the ads (JobSetupHandler 3), none loads them.
        docRef
            .limit(1)
            .get()
            .addOnSuccessListener(JobSetupSuccessListener(3, JobSetupHandler(this, 3)))
            .addOnFailureListener { exception ->
                exception.localizedMessage?.let {
                    // A toast appears only when the exception has a localized message; the ads
                    // are loaded as for a user without purchases.
                    Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener(JobSetupFailureListener(this, 0))
        // Swallows clicks so they do not reach the views underneath
        binding.layoutOverlay.setOnClickListener { }
        binding.previousButton.setOnClickListener {
            binding.viewPager.currentItem = binding.viewPager.currentItem - 1
        }
        binding.nextLayout.setOnClickListener {
            binding.viewPager.currentItem = binding.viewPager.currentItem + 1
        }
        // Opens the unlock panel and reads the user's credits (JobSetupHandler 8); the panel's
        // cancel button hides it again.
        binding.actionButton.setOnClickListener {
            JobSetupHandler(this@JobSetup, 8).invoke(true)
        }
        binding.layoutLoading.findViewById<Button>(R.id.action).setOnClickListener(JobSetupClickListener(this, 1))
        viewModel.loadJobs()
    }

    /**
     * Returns the activity-scoped instance created by viewModels(), which the tabs share through
     * activityViewModels().
     */
    fun getModel() = viewModel

    private fun learnTitle(){
        this.title = getString(R.string.title_dialog_rename)
    }

    companion object {
        const val INITIAL_INDEX = 0
    }
}
