/*
 * Dispatches value callbacks for V6MainUiActivity, with the constructor's handlerId choosing which
 * UI reaction runs when invoke receives a value. Handler 0 is the one-time setup step. It builds
 * the colour animators, registers LiveData observers that each wrap a fresh MainUiCallback with
 * another id, wires the spinners and buttons, and fills the ad fields of AppState. Every later
 * emission re-enters invoke with the id chosen at registration. The handlers share no state of
 * their own; they read and write only through the activity's binding, viewModel, spareList,
 * selectedSpareType and adapter. Handler 0 must therefore run first, since nothing else registers
 * the observers that drive the other ids.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.get
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.galberio0.JobSuccessCallback
import app.auth.LiveDataObserver
import com.zalnotor.dfstudio.galberio0.TabSelectedListener
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.utils.AppState
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.auth.FirebaseAuth
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.zip.ZipFile
import kotlinx.coroutines.launch
import reload.Reloader

/**
 * One instance serves one purpose, fixed by handlerId at construction; handler 0 creates many
 * instances, pairing each id with the LiveData whose emissions it should handle.
 */
class MainUiCallback(
    val activity: V6MainUiActivity,
    val handlerId: Int
) : Function1<Any?, Unit> {

    /**
     * Casts p0 to the type its branch expects, so a value of another type throws
     * ClassCastException; the locals below are scratch state used only by handlers 12 and 14.
     */
    override fun invoke(p0: Any?): Unit {
        var spinnerIndex = 0
        var s1 = ""
        // Branches 12 and 14 overwrite this before reading it, and set it to null for a modelId
        // they do not recognise.
        var s: String? = "S"
        when (handlerId) {
            0 -> {
                val b = p0 as Boolean?
                activity.newModelTextAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    activity.binding.newModelText, PropertyValuesHolder.ofInt("textColor", -1)
                )
                // Each animator is only built and stored on the activity here; none is started, so
                // other activity code decides when they run.
                activity.newModelTextAnimator.setEvaluator(ColorTransitionEvaluator(2))
                activity.newModelButtonAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    activity.binding.newModelButton.compoundDrawablesRelative[0],
                    PropertyValuesHolder.ofInt("tint", -1)
                )
                activity.newModelButtonAnimator.setEvaluator(ColorTransitionEvaluator(1))
                activity.editDataTextAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    activity.binding.editDataText, PropertyValuesHolder.ofInt("textColor", -1)
                )
                activity.editDataTextAnimator.setEvaluator(ColorTransitionEvaluator(2))
                activity.editDataButtonAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    activity.binding.faceSetManagerEdit.compoundDrawablesRelative[0],
                    PropertyValuesHolder.ofInt("tint", -1)
                )
                activity.editDataButtonAnimator.setEvaluator(ColorTransitionEvaluator(1))
                activity.trainTextAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    activity.binding.trainText, PropertyValuesHolder.ofInt("textColor", -1)
                )
                activity.trainTextAnimator.setEvaluator(ColorTransitionEvaluator(2))
                // getTabAt(2)!! throws unless the tab layout already holds at least three tabs
                // when handler 0 runs, and the cast below throws if child 1 of the tab view (its
                // label) is not a TextView.
                val trainTab = activity.binding.tabs.getTabAt(2)!!
                activity.trainMenuTabAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    trainTab.view[1] as TextView,
                    PropertyValuesHolder.ofInt("textColor", -1)
                )
                activity.trainMenuTabAnimator.setEvaluator(ColorTransitionEvaluator(1))
                // These four views, found by raw resource id, are shared by the transfer and sync
                // observers registered next, which switch between the content and progress
                // layouts.
                val contentLayout = activity.findViewById<ConstraintLayout>(2131296951)
                val progressLayout = activity.findViewById<ConstraintLayout>(2131296559)
                val progressText = activity.findViewById<TextView>(2131296561)
                val progressBar = activity.findViewById<ProgressBar>(2131296560)
                // Transfer messages are routed back through handler 13, which forwards them to
                // viewModel.showMessage.
                activity.viewModel.modelStore.errorMessage.observe(
                    activity, LiveDataObserver(MainUiCallback(activity, 13))
                )
                activity.viewModel.modelStore.downloadProgress.observe(
                    activity,
                    LiveDataObserver(
                        DownloadOverlayCallback(progressLayout, contentLayout, progressBar, progressText, activity)
                    )
                )
                activity.viewModel.modelStore.downloading.observe(
                    activity, LiveDataObserver(UploadProgressCallback(0, contentLayout, progressLayout))
                )
                activity.viewModel.faceModelDownloader.progress.observe(
                    activity,
                    LiveDataObserver(UiUpdateAction(progressLayout, progressBar, progressText, activity, 1))
                )
                activity.viewModel.v6VideoSwapper.mergeProgress.observe(
                    activity, LiveDataObserver(ProgressUpdateCallback(progressLayout, progressBar, progressText))
                )
                // With no signed-in Firebase user the activity finishes with RESULT_OK and
                // launchVersion 0, so no spinner listener or model observer is registered; the
                // statements after this if/else still run either way.
                if (FirebaseAuth.getInstance().currentUser == null) {
                    Toast.makeText(activity, "Not logged in", Toast.LENGTH_SHORT).show()
                    val intent = Intent()
                    intent.putExtra("launchVersion", 0)
                    activity.setResult(Activity.RESULT_OK, intent)
                    activity.finish()
                } else {
                    activity.binding.typeSpinner.onItemSelectedListener = SpinnerSelectionListener(activity, 0)
                    activity.binding.modelSpinner.onItemSelectedListener = SpinnerSelectionListener(activity, 1)
                    activity.binding.newModelButton.setOnClickListener(V6MainUiClickListener(activity, 1))
                    activity.binding.deleteModelButton.setOnClickListener(V6MainUiClickListener(activity, 2))
                    activity.findViewById<View>(R.id.storeCard).setOnClickListener(V6MainUiClickListener(activity, 3))
                    activity.viewModel.swapError.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 14))
                    )
                    activity.viewModel.deletedFaceModel.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 15))
                    )
                    activity.selectedSpareType.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 3))
                    )
                    // The spinners stay disabled until dataReady delivers true to handler
                    // 12, so the user cannot pick a type or model before the list exists.
                    activity.binding.typeSpinner.isEnabled = false
                    activity.binding.modelSpinner.isEnabled = false
                    activity.viewModel.selectedFaceModel.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 4))
                    )
                    activity.viewModel.userFaceModels.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 5))
                    )
                    activity.viewModel.v6ModelTrainer.selectedModel.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 6))
                    )
                    activity.viewModel.v6ModelTrainer.progressText.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 7))
                    )
                    activity.viewModel.v6ModelTrainer.iterationCount.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 8))
                    )
                    activity.viewModel.v6ModelTrainer.modelName.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 10))
                    )
                    activity.viewModel.jobStatusByModelId.observe(
                        activity, LiveDataObserver(JobSuccessCallback(8))
                    )
                    activity.viewModel.modelsLoaded.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 11))
                    )
                    activity.viewModel.dataReady.observe(
                        activity, LiveDataObserver(MainUiCallback(activity, 12))
                    )
                    // Launched in lifecycleScope, so the coroutine is cancelled if the activity is
                    // destroyed before setUpTopFragmentBlock finishes.
                    activity.lifecycleScope.launch {
                        activity.setUpTopFragmentBlock(activity)
                    }
                }
                // Runs whether or not a user is signed in, unlike the registrations in the else
                // branch.
                activity.binding.faceSetManagerEdit.setOnClickListener(V6MainUiClickListener(activity, 0))
                activity.viewModel.syncState.observe(
                    activity, LiveDataObserver(MainUiCallback(activity, 2))
                )
                val application = activity.application
                // The ad unit ids are read from string resources of the current application and
                // stored globally in AppState before the ad calls below.
                AppState.app = application
                AppState.primaryAdUnitId = application.getString(R.string.v6_ad_unit_interstitial)
                AppState.secondaryAdUnitId = application.getString(R.string.v6_ad_unit_rewarded)
                AppState.tertiaryAdUnitId = application.getString(R.string.v6_ad_unit_banner)
                // Test device ids for ad requests
                val testDeviceIds = ArrayList<String>()
                val deviceIds = Arrays.asList("TEST_DEVICE_ID_PLACEHOLDER")
                testDeviceIds.clear()
                if (deviceIds != null) {
                    testDeviceIds.addAll(deviceIds)
                }
                MobileAds.initialize(application)
                AppState.engine = AdRequest.Builder().build()
                Reloader.reloadProgress()
                Reloader.reloadStatus()
                // Set only after the calls above return without throwing, so observers of
                // adsInitialized see true only once that setup has run.
                AppState.resultLiveData.value = true
            }

            1 -> {
                val b = p0 as Boolean
                // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
                activity.binding.progressOverlay.visibility = if (b) View.VISIBLE else View.GONE
            }

            2 -> {
                // The emitted number is ignored; stats are recomputed from whichever model is
                // selected, and any progress display is then cleared.
                val i = p0 as Int?
                activity.updateModelStats(
                    activity.viewModel.selectedFaceModel.value
                )
                activity.viewModel.showProgress("", false)
            }

            3 -> {
                // The selected spare type label, such as "xS" or "M", drives the contents of the
                // model spinner.
                val s = p0 as String
                activity.populateModelSpinner(s)
            }

            4 -> {
                val faceModel = p0 as FaceModel?
                activity.updateModelStats(faceModel)
            }

            5 -> {
                // The emitted change is ignored; only the currently selected model's stats are
                // redrawn.
                activity.updateModelStats(
                    activity.viewModel.selectedFaceModel.value
                )
            }

            6 -> {
                // Handlers 6 and 7 write the same lossText, so whichever of loss or smoothedLoss
                // emits last is what the user sees.
                val f = p0 as Float
                activity.binding.lossText.setText(f.toString())
            }

            7 -> {
                val f = p0 as Float
                activity.binding.lossText.setText(f.toString())
            }

            8 -> {
                // Example: device value 49, stored counter 200 and model iterations 1500 give 49 +
                // 1500 + 200 + 1 = 1750; with model iterations 800 the model count is left out,
                // giving 49 + 200 + 1 = 250. A missing preference reads as 0, and a null value
                // throws at i!!.
                val i = p0 as Int?
                val faceModel = activity.viewModel.selectedFaceModel.value
                if (faceModel != null) {
                    val i2 = activity.viewModel.preferences.getInt(
                        "deviceTrainingIterations_${faceModel.faceModelId}", 0
                    )
                    if (faceModel.iterations >= 1000) {
                        activity.binding.iterationsText.setText(
                            (i!! + (faceModel.iterations + i2) + 1).toString()
                        )
                    } else {
                        activity.binding.iterationsText.setText(
                            (i!! + i2 + 1).toString()
                        )
                    }
                }
            }

            9 -> {
                val s = p0 as String
                // The double negation reduces to a non-empty, non-blank check, so only strings
                // containing visible characters are toasted.
                if (!(!(s.isNotEmpty() and !s.isBlank()))) {
                    Toast.makeText(activity, s, Toast.LENGTH_SHORT).show()
                }
            }

            10 -> {
                // Remote count plus model iterations, with no device counter and no +1; for
                // example 300 + 1200 shows 1500.
                val i = p0 as Int?
                val faceModel = activity.viewModel.selectedFaceModel.value
                if (faceModel != null) {
                    activity.binding.iterationsText.setText(
                        (i!! + faceModel.iterations).toString()
                    )
                }
            }

            11 -> {
                // Builds a new adapter on every emission, with the fragments in a fixed order:
                // swap image, swap, then train. Tab positions 0, 1 and 2 map to these, and
                // MainUiHandler(activity, 1) configures each tab.
                val b = p0 as Boolean?
                val pagerAdapter = JobPagerAdapter(
                    activity.supportFragmentManager, activity.lifecycle, 2
                )
                // Starts the new adapter with an empty list, so the three add calls below produce
                // exactly three pages.
                pagerAdapter.fragments = ArrayList()
                activity.adapter = pagerAdapter
                val swapImageFragment = V6SwapImageMainFragment()
                swapImageFragment.arguments = Bundle().apply { putBoolean("param1", false) }
                // Inserting at index size appends, keeping the page order equal to the order of
                // these calls.
                pagerAdapter.fragments.add(pagerAdapter.fragments.size, swapImageFragment)
                val swapFragment = V6SwapMainFragment()
                swapFragment.arguments = Bundle().apply { putBoolean("param1", false) }
                activity.adapter.fragments.add(activity.adapter.fragments.size, swapFragment)
                val trainFragment = V6TrainMainFragment()
                trainFragment.arguments = Bundle().apply { putBoolean("param1", false) }
                activity.adapter.fragments.add(activity.adapter.fragments.size, trainFragment)

                activity.binding.viewPager.adapter = activity.adapter
                val tabLayoutMediator = TabLayoutMediator(
                    activity.binding.tabs, activity.binding.viewPager,
                    MainUiHandler(activity, 1)
                )
                // attach creates the tabs from the adapter, so the getTabAt calls below find them
                // only after this line.
                tabLayoutMediator.attach()
                // All three tabs start with the same text colour and icon tint; later selection
                // styling is left to the TabSelectedListener added at the end.
                activity.binding.tabs.getTabAt(0)?.let { tab ->
                    (tab.view[1] as TextView)
                        .setTextColor(activity.getColor(R.color.app_gradient_start))
                    tab.icon?.setTint(activity.getColor(R.color.app_gradient_start))
                }
                activity.binding.tabs.getTabAt(1)?.let { tab ->
                    (tab.view[1] as TextView)
                        .setTextColor(activity.getColor(R.color.app_gradient_start))
                    tab.icon?.setTint(activity.getColor(R.color.app_gradient_start))
                }
                activity.binding.tabs.getTabAt(2)?.let { tab ->
                    (tab.view[1] as TextView)
                        .setTextColor(activity.getColor(R.color.app_gradient_start))
                    tab.icon?.setTint(activity.getColor(R.color.app_gradient_start))
                }
                activity.binding.tabs.addOnTabSelectedListener(TabSelectedListener(activity, 2))
            }

            12 -> {
                // Every emission rebuilds the type list, but the spinners are enabled only when
                // the value is true.
                val b = p0 as Boolean
                if (b) {
                    activity.binding.typeSpinner.isEnabled = true
                    activity.binding.modelSpinner.isEnabled = true
                }
                activity.spareList.clear()
                // The list always begins with xS and xM. S and M are appended once each, in the
                // order their first df_128 or df_256 model appears: models [df_256, df_128,
                // df_256] give [xS, xM, M, S].
                activity.spareList.add("xS")
                activity.spareList.add("xM")
                val models = activity.viewModel.userFaceModels.value
                if (models != null) {
                    for (model in models) {
                        if (model.modelId == "df_128" && !activity.spareList.contains("S")) {
                            activity.spareList.add("S")
                        } else if (model.modelId == "df_256" && !activity.spareList.contains("M")) {
                            activity.spareList.add("M")
                        }
                    }
                }
                val arrayAdapter = ArrayAdapter(
                    activity, android.R.layout.simple_spinner_item, activity.spareList
                )
                arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                activity.binding.typeSpinner.adapter = arrayAdapter
                // Only when nothing is selected yet does the type spinner jump to the preferred
                // model's type. If no preferred model exists, the type goes to index 0 and the
                // model spinner to -1.
                if (activity.viewModel.selectedFaceModel.value == null) {
                    val faceModel = activity.viewModel.findPreferredFaceModel()
                    if (faceModel == null) {
                        activity.binding.typeSpinner.setSelection(0)
                        activity.binding.modelSpinner.setSelection(-1)
                        return
                    }
                    val modelId = faceModel.modelId
                    // Maps a modelId to its type label. Example: df_128 becomes S, which sits at
                    // index 3 in [xS, xM, M, S], so index 3 is selected; an unknown id gives null
                    // and leaves the selection unchanged.
                    when (modelId) {
                        "df_128" -> s = "S"
                        "df_256" -> s = "M"
                        "dfs_224_xS" -> s = "xS"
                        "dfs_224_xM" -> s = "xM"
                        else -> s = null
                    }
                    if (s != null) {
                        for (next in activity.spareList) {
                            if (next == s) {
                                activity.binding.typeSpinner.setSelection(spinnerIndex)
                                return
                            }
                            spinnerIndex++
                        }
                    }
                }
            }

            13 -> {
                val message = p0 as String
                activity.viewModel.showMessage(message)
            }

            14 -> {
                // A null value means creation produced no model, so the handler only clears the
                // progress display.
                val value = p0 as FaceModel?
                if (value == null) {
                    activity.viewModel.showProgress("", false)
                } else {
                    val modelId = value.modelId
                    when (modelId) {
                        "df_128" -> s = "S"
                        "df_256" -> s = "M"
                        "dfs_224_xS" -> s = "xS"
                        "dfs_224_xM" -> s = "xM"
                        else -> s = null
                    }
                    val lifecycleOwner = activity.selectedSpareType
                    // If the new model's type is already the selected type, only the model spinner
                    // is refreshed. Otherwise the type spinner switches only when the user has
                    // exactly one model, which is the new one.
                    if (lifecycleOwner.value == s) {
                        activity.populateModelSpinner(value.modelId)
                    } else {
                        val faceModels =
                            activity.viewModel.userFaceModels.value
                        if (faceModels != null && faceModels.size == 1) {
                            // s1 stays empty for an unrecognised modelId, and an empty string
                            // matches no entry in spareList, so the type selection is then left
                            // unchanged.
                            if (s != null) {
                                s1 = s
                            }
                            for (next in activity.spareList) {
                                if (s1 == next) {
                                    activity.binding.typeSpinner.setSelection(spinnerIndex)
                                    // The selection index and selectedSpareType are updated
                                    // together so the spinner and the observed type stay in step.
                                    lifecycleOwner.value = s1
                                    break
                                }
                                spinnerIndex++
                            }
                        }
                    }
                    val viewModel = activity.viewModel
                    // The confirmation is shown in every non-null case, whether or not the spinner
                    // selection changed.
                    viewModel.showProgress(
                        value.faceModelName + " created",
                        false
                    )
                }
            }

            15 -> {
                // Null signals a failed deletion. On success the handler clears the selection so
                // no observer keeps pointing at the removed model.
                val value = p0 as FaceModel?
                if (value == null) {
                    activity.viewModel.showProgress("Delete error", false)
                } else {
                    activity.populateModelSpinner(value.modelId)
                    activity.viewModel.selectFaceModel(null)
                    activity.viewModel.showProgress("Model deleted", false)
                }
            }

            16 -> {
                val value = p0 as Int
                // Shows the emitted count directly in countText.
                activity.binding.faceSetSizeText.setText(value.toString())
            }

            17 -> {
                // The value names a face set folder; its out.zip is unpacked into faceSets/<value>
                // under filesDir, and the handler does nothing if no model is selected. A null
                // value throws at value!!. The activity's own mutableUnused observer, registered
                // after this one, then opens the editor.
                val value = p0 as String?
                val faceModel = activity.viewModel.selectedFaceModel.value
                if (faceModel != null) {
                    val application = activity.viewModel.getApplication<Application>()
                    val fileInput = File(
                        application.filesDir, "faceSets/${value!!}/out.zip"
                    )
                    File(application.filesDir, "faceSets/$value/mask_xseg").mkdir()
                    val fileOutput = File(
                        application.filesDir, "faceSets/$value"
                    ).also {
                        if (!it.exists()) {
                            it.mkdir()
                        }
                    }
                    // Entries are written one after another, so an exception part way through
                    // leaves the earlier entries on disk and skips the sync flag and the editor
                    // call below.
                    ZipFile(fileInput).use { inputStream ->
                        inputStream.entries().asSequence()
                            .forEach { entry ->
                                inputStream.getInputStream(entry).use { fos ->
                                    val fileDestination = File(
                                        fileOutput, entry.name
                                    )
                                    val destinationPath = fileDestination.canonicalPath
                                    val destinationParentPath = fileOutput.canonicalPath
                                    // Reject entries that resolve outside the face set directory
                                    if (destinationPath != destinationParentPath &&
                                        !destinationPath.startsWith(destinationParentPath + File.separator)
                                    ) {
                                        throw IOException("Zip traversal error")
                                    }
                                    entry.name
                                    fileDestination.absolutePath
                                    if (entry.isDirectory) {
                                        // mkdir creates one level only and returns false without
                                        // throwing if that fails.
                                        fileDestination.mkdir()
                                    } else {
                                        // FileOutputStream throws FileNotFoundException when the
                                        // parent directory is missing; the catch creates only the
                                        // immediate parent and retries once, and a second failure
                                        // propagates.
                                        try {
                                            FileOutputStream(fileDestination).use { fos2 ->
                                                fos.copyTo(fos2, 8192)
                                            }
                                        } catch (e: FileNotFoundException) {
                                            // Parent directory is missing: create it and retry once
                                            val absolutePath2 = fileDestination.absolutePath
                                            // Cuts the text after the last slash, so removing that
                                            // suffix from the absolute path leaves the parent
                                            // directory's path.
                                            val fileName = absolutePath2.substringAfterLast(
                                                "/"
                                            )
                                            fileDestination.absolutePath
                                                .removeSuffix(fileName)
                                                .also { path2 ->
                                                    File(path2).mkdir()
                                                }
                                            FileOutputStream(fileDestination).use { fos2 ->
                                                fos.copyTo(fos2, 8192)
                                            }
                                        }
                                    }
                                }
                            }
                    }
                    // listFiles returns null when the folder cannot be listed, and the !! then
                    // throws.
                    val zipDir = fileOutput.listFiles()!!
                    if (zipDir.size > 1) {
                        zipDir.sort()
                    }
                    fileInput.absolutePath
                    fileInput.isFile
                    fileInput.length()
                    fileInput.lastModified()
                    // Reached only after every entry has been extracted, so a model is never
                    // marked as synced after a failed extraction.
                    activity.viewModel.setModelSyncedToServer(
                        faceModel.faceModelId, true
                    )
                }
            }

            18 -> {
                val b = p0 as Boolean
                // Opens the face set editor only for true; false is ignored.
                if (b) {
                    activity.openFaceSetEditor()
                }
            }

            else -> {
                // Any id without its own branch only clears the progress display, but p0 must
                // still be a Boolean or null or the cast throws.
                val b = p0 as Boolean?
                activity.viewModel.showProgress("", false)
            }
        }
    }
}
