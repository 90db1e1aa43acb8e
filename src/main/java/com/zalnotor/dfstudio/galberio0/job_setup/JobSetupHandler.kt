/*
 * Groups the JobSetup screen's callbacks into one function object; the action code fixed at
 * construction chooses which branch invoke runs. Each branch casts value to the type its source
 * delivers: a message, a server result as JSONObject, a back-press callback, Firestore snapshots,
 * a visibility flag. Most branches update setup's binding or view model. Action 5 builds the pager
 * tabs once the selected job arrives: Upload first, then a tab for the job type, then Submit. It
 * then attaches highlight observers to the tabs and sets isReady so that the build runs only once.
 * Action 8 opens the unlock panel by querying the user, and a handler with action 4 shows the
 * credits that query returns.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.graphics.Color
import android.view.View
import androidx.activity.OnBackPressedCallback
import app.tabs.TabTitleProvider
import com.zalnotor.dfstudio.galberio0.JobSuccessCallback
import com.zalnotor.dfstudio.galberio0.TabSelectedListener
import com.google.android.gms.ads.AdRequest
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.storage.FirebaseStorage
import org.json.JSONObject
import java.util.Objects

/** Callbacks of [JobSetup]; [action] selects which one this instance runs. */
class JobSetupHandler(val setup: JobSetup, val action: Int) : (Any?) -> Unit {

    /**
     * value must match the type the chosen branch expects; a mismatched pairing throws
     * ClassCastException.
     */
    override fun invoke(value: Any?) {
        when (action) {
            0 -> {
                // A null message makes the !! throw NullPointerException.
                val message = value as String?
                setup.showMessage(message!!)
            }

            1 -> {
                val result = value as JSONObject
                // Only an Integer 0 equals 0 here; any other value, including a zero of another
                // numeric type, takes the error branch.
                val error = result.get("error")
                if (error == 0) {
                    // With no selected job the id is null, and the string "null" ends up in the
                    // storage path below.
                    val jobId = setup.viewModel.selectedJob.value?.id
                    val message = result.getString("message")
                    setup.showMessage(message)
                    val download = FirebaseStorage.getInstance().reference
                        .child("/users/${result.getString("userId")}/jobs/$jobId")
                    // The success listener gets code 2 and wraps a JobSuccessCallback with code 1.
                    download.listAll().addOnSuccessListener(JobSetupSuccessListener(2, JobSuccessCallback(1)))
                } else {
                    setup.showMessage("Error $error: ${result.getString("message")}")
                }
            }

            2 -> {
                val callback = value as OnBackPressedCallback
                // Each back press closes the topmost visible layer, checked in the order overlay,
                // dialog, loading; only when none of them is visible does the activity finish.
                if (setup.binding.layoutOverlay.visibility == View.VISIBLE) {
                    setup.binding.layoutOverlay.visibility = View.INVISIBLE
                } else if (setup.binding.layoutDialog.visibility == View.VISIBLE) {
                    setup.binding.layoutDialog.visibility = View.INVISIBLE
                } else if (setup.binding.layoutLoading.visibility == View.VISIBLE) {
                    setup.binding.layoutLoading.visibility = View.INVISIBLE
                } else {
                    setup.finish()
                }
            }

            3 -> {
                val snapshot = value as QuerySnapshot
                // An empty query result loads a banner ad and the interstitial shown after a submit
                // (JobSetupAdLoadCallback 0); any matching document hides the ad view entirely.
                if (snapshot.isEmpty) {
                    val adRequest = AdRequest
                        .Builder()
                        .build()
                    setup.adView.loadAd(adRequest)
                    InterstitialAd.load(setup, setup.adUnitId, adRequest, JobSetupAdLoadCallback(setup, 0))
                } else {
                    setup.adView.visibility = View.GONE
                }
            }

            4 -> {
                val document = value as DocumentSnapshot
                // A missing or non-integer credits field makes toInt throw NumberFormatException.
                setup.stepIndex = document["credits"].toString().toInt()
                setup.binding.textViewCredits.text = "Credits: ${setup.stepIndex}"
            }

            5 -> {
                val selectedJob = value as DocumentSnapshot?
                if (selectedJob != null && !setup.isReady) {
                    val fragmentAdapter = setup.fragmentAdapter
                    val job = setup.viewModel.selectedJob.value
                    var jobType = ""
                    if (job != null) {

                        // Any exception in this block is swallowed, so the pager is still attached
                        // with whatever fragments were added before it.
                        try {
                            // For "galberio" and "upscale" the type tab lands at index 1 and
                            // Submit at 2; for "facesetExtract" or an unknown type, Submit is at
                            // index 1.
                            fragmentAdapter.fragments.add(JobSetupTabUpload()) //0

                            jobType = job["jobType"].toString()
                            val uploadType = job["uploadType"].toString()

                            when (jobType) {
                                "galberio" -> { //1
                                    // An uploadType other than these four leaves the title text
                                    // unchanged.
                                    if (uploadType == "singleVideo"){
                                        setup.binding.textViewTitle.text = "Galberio Medium Video"
                                    } else if (uploadType == "multipleImage"){
                                        setup.binding.textViewTitle.text = "Galberio Images"
                                    } else if (uploadType == "singleVideoLarge"){
                                        setup.binding.textViewTitle.text = "Galberio Large Video"
                                    } else if (uploadType == "singleVideoSmall"){
                                        setup.binding.textViewTitle.text = "Galberio Small Video"
                                    }
                                    fragmentAdapter.fragments.add(JobSetupTabFaceset()) //1
                                    // touch the view model so that it is created
                                    setup.viewModel
                                }

                                "upscale" -> {
                                    setup.binding.textViewTitle.text = "Upscale Images"
                                    fragmentAdapter.fragments.add(JobSetupTabUpscale()) //1
                                }

                                "facesetExtract" -> {
                                    setup.binding.textViewTitle.text = "Faceset"
                                }
                            }
                            fragmentAdapter.fragments.add(JobSetupTabSubmit()) //2
                        }
                        catch (e: Exception){
                        }

                        setup.binding.viewPager.adapter = fragmentAdapter
                        setup.binding.tabLayout.visibility = View.VISIBLE

                        // attach() creates one tab per adapter page, with titles from
                        // TabTitleProvider, which is given the jobType.
                        TabLayoutMediator(
                            setup.binding.tabLayout, //tabs
                            setup.binding.viewPager, //page
                            TabTitleProvider(7, jobType, setup)
                        ).attach()

                        setup.binding.tabLayout.addOnTabSelectedListener(TabSelectedListener(setup, 1))
                        // The tab's background is cleared to transparent ARGB, and the observer
                        // with code 0 highlights it as resolution changes.
                        var tab = setup.binding.tabLayout.getTabAt(0) // Resolution + reset text
                        var tabText = tab?.view
                        tabText?.setBackgroundColor(Color.parseColor("#00000000"))
                        setup.viewModel.resolution.observe(
                            setup,
                            JobSetupHighlightObserver(tabText, 0)
                        )

                        if (jobType == "upscale") {
                            lateinit var pagerView: JobSetupTabUpscale
                            // Index 1 holds the fragment added for this job type in the try block
                            // above.
                            pagerView = fragmentAdapter.fragments[1] as JobSetupTabUpscale
                            tab = setup.binding.tabLayout.getTabAt(1) // Upscale + reset text
                            tabText = tab?.view
                            tabText?.setBackgroundColor(Color.parseColor("#00000000"))
                            // Observing upscaleType with code 1 ties the highlight of tab 1 to the
                            // upscale choice.
                            setup.viewModel.upscaleType.observe(
                                setup,
                                JobSetupHighlightObserver(tabText, 1)
                            )
                        } else if (jobType == "galberio") {
                            lateinit var pagerView: JobSetupTabFaceset
                            pagerView = fragmentAdapter.fragments[1] as JobSetupTabFaceset
                            tab = setup.binding.tabLayout.getTabAt(1) // Faceset + reset text
                            tabText = tab?.view
                            tabText?.setBackgroundColor(Color.parseColor("#00000000"))
                            // For galberio, tab 1's highlight follows facesetId with observer code
                            // 2.
                            setup.viewModel.facesetId.observe(
                                setup,
                                JobSetupHighlightObserver(tabText, 2)
                            )
                            // touch the view model so that it is created
                            setup.viewModel

                            val tvCredits = setup.binding.textViewCredits
                            // Changes to the credits count text are passed, with the faceset
                            // fragment, to JobSetupTextWatcher.
                            tvCredits.addTextChangedListener(JobSetupTextWatcher(setup, pagerView))
                            // The unlock panel unlocks the faceset chosen on this tab
                            // (FacesetListFunction 0).
                            setup.binding.buttonUnlockWithCredits.setOnClickListener {
                                setup.binding.layoutLoading.visibility = View.INVISIBLE
                                FacesetListFunction(pagerView, 0).invoke(pagerView.selectedFacesetId)
                            }
                        }
                        setup.binding.progressBar.visibility = View.INVISIBLE
                        // Set only after the whole build, so a failure before this line leaves
                        // isReady false.
                        setup.isReady = true

                    }
                }
            }

            6 -> {
                val visible = value as Boolean
                // false uses GONE, so the bar frees its space rather than staying invisible in
                // place.
                setup.binding.progressBar.visibility = if (!visible) View.GONE else View.VISIBLE
            }

            7 -> {
                com.google.android.gms.internal.mlkit_vision_face_bundled.a_2.v(value)
                throw NullPointerException()
            }

            8 -> {
                val clicked = value as Boolean?
                setup.binding.buttonUnlockWithCredits.isEnabled = false
                setup.binding.layoutLoading.visibility = View.VISIBLE
                setup.viewModel.userQuery.get()
                    .addOnSuccessListener(JobSetupSuccessListener(1, JobSetupHandler(setup, 4)))
                    .addOnFailureListener(JobSetupFailureListener(setup, 1))
            }

            else -> {
                // Every action not listed above lands here; value is the submit result, or null
                // when no response came.
                val success = value as JSONObject?
                val submitTag = setup.TAG + " submitJob"
                Objects.toString(success)

                // A null result is shown as a network error. All three outcomes reload the job
                // list with loadJobs.
                if (success != null) {
                    val error = success.get("error")
                    if (error == 0) {
                        // show runs only when pagerAdapter is non-null; the message still appears
                        // either way.
                        setup.pagerAdapter?.show(setup)
                        setup.showMessage(success.getString("message"))

                        setup.viewModel.loadJobs()
                    } else {
                        setup.showMessage("Error $error: ${success.getString("message")}")
                        setup.viewModel.loadJobs()
                    }
                } else {
                    setup.showMessage("Network error")
                    setup.viewModel.loadJobs()
                }
            }
        }
    }
}
