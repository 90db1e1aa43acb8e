/*
 * Hosts a stepwise job setup screen driven by the JobHandler view model. The view model's LiveData
 * streams are bound to the info texts, toasts, the message card and finishing the activity. Back
 * presses and previous/next clicks go to the view model, which answers through buttonsVisibility.
 * A one-document Firestore query sets the premium flag. viewModel.start() runs last, after every
 * observer and listener is in place.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.utils.JobHandler
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import app.galberio.JobSetupBinding

class JobSetup : AppCompatActivity() {

    private val TAG = "JobSetup"

    private var stepIndex = INITIAL_INDEX

    private lateinit var binding: JobSetupBinding

    private val fragmentAdapter = JobPagerAdapter(supportFragmentManager, lifecycle, 1).apply {
        this.pages = ArrayList()
    }

    private val viewModel: JobHandler by viewModels()

    private val currentUser = FirebaseAuth.getInstance().currentUser
    private val firestore = FirebaseFirestore.getInstance()

    private var title = ""

    lateinit var adView: AdView
    private var isReady = false

    private var pagerAdapter: p2.a_2? = null

    /**
     * Points messageButton at finish(), so once this card shows, its button only leaves the
     * screen; both the layout and the card must be made visible for it to appear.
     */
    private fun showMessage(message: String){
        binding.messageButton.setOnClickListener { finish() }
        binding.messageButton.text = "Back"
        binding.messageText.text = message
        binding.messageLayout.visibility = View.VISIBLE
        binding.messageCard.visibility = View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The local binding is what the observer lambdas capture; the field is set right after so
        // showMessage can reach the same views.
        val binding = JobSetupBinding.inflate(layoutInflater)
        setContentView(binding.root)
        this.binding = binding

        viewModel.messageTxtObserver.observe(this) {
            binding.messageText.text = it
        }
        viewModel.leftInfoTxtObserver.observe(this) {
            binding.leftInfoText.text = it
        }
        viewModel.rightInfoTxtObserver.observe(this) {
            binding.rightInfoText.text = it
        }
        viewModel.finishObserver.observe(this) {
            this.finish()
        }
        viewModel.toastMessageObserver.observe(this) {
            Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        }
        viewModel.showMessageObserver.observe(this) {
            this.showMessage(it)
        }

        // With this callback enabled, back presses never run the default finish; the view model
        // decides what back does.
        this.onBackPressedDispatcher.addCallback(this) {
            viewModel.onBackPressed()
        }
        MobileAds.initialize(this)
        learnTitle()

        adView = findViewById(R.id.ad_view_job_setup)
        // A signed-out user yields the path "users/null/purchases"
        val docRef = firestore.collection(
            "users/${currentUser?.uid}/purchases"
        )
        // limit(1) fetches at most one document, because only emptiness matters: one purchase
        // makes userPremium true, none makes it false.
        docRef
            .limit(1)
            .get()
            .addOnSuccessListener {
                viewModel.userPremium = !it.isEmpty
            }
            .addOnFailureListener { exception ->
                exception.localizedMessage?.let {
                    // On failure userPremium keeps its previous value, and a toast appears only
                    // when the exception has a localized message.
                    Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                }
            }
        // Swallows clicks so they do not reach the views underneath
        binding.overlayLayout.setOnClickListener { }
        binding.previousButton.setOnClickListener {
            viewModel.gotoPrevStep()
        }
        binding.nextLayout.setOnClickListener {
            viewModel.gotoNextStep()
        }
        binding.actionButton.setOnClickListener {
            pagerAdapter?.c(this@JobSetup)
        }
        // The triple is read in order: first for the action button, second for previous, third for
        // next.
        viewModel.buttonsVisibility.observe(this) {
            binding.actionButton.isVisible = it.first
            binding.previousButton.isVisible = it.second
            binding.nextLayout.isVisible = it.third
        }
        viewModel.start()
    }

    /**
     * Returns the activity-scoped instance created by viewModels().
     */
    fun getModel() = viewModel

    private fun learnTitle(){
        this.title = getString(R.string.title_dialog_rename)
    }

    companion object {
        const val INITIAL_INDEX = 0
    }
}
