/*
 * Runs the main face-model screen. onCreate attaches trainer, swapper and extractor objects to the
 * activity-scoped V6DeepfakeStudio, registers LiveData observers and starts startupSequence, which
 * waits for the user document, stores the FCM token and reads the first purchase record. At
 * the end it posts trainingState, whose observer fills the model spinner for the first time. Job
 * snapshot, train-settings and face-set changes all lead into updateModelStats or
 * openFaceSetEditor. Those drive three pulsing hints (new model, edit data, train) that point the
 * user at the next step. Menu items either finish with a launchVersion result for the caller or
 * open other activities.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.get
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.auth.LiveDataObserver
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.FaceSetEditor
import com.zalnotor.dfstudio.galberio1.announcementActivity.AnnouncementActivity
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import databinding.MainUiBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import faceset.FaceSetUtils
import loader.DrawableLoader
import java.io.File
import com.zalnotor.dfstudio.galberio1.v6.checkUserIssuesAndPromos

class V6MainUiActivity : AppCompatActivity(){

    companion object {
        /**
         * Read by ProgressUpdateCallback; nothing depends on its value.
         */
        @JvmField
        val placeholderIndex: Int = 0
    }

    /**
     * Inflated at the start of onCreate; every highlight and stats method reads views through it,
     * so none may run before that.
     */
    lateinit var binding: MainUiBinding

    lateinit var trainTextAnimator: ObjectAnimator

    lateinit var newModelTextAnimator: ObjectAnimator
    lateinit var newModelButtonAnimator: ObjectAnimator

    lateinit var editDataTextAnimator: ObjectAnimator
    lateinit var editDataButtonAnimator: ObjectAnimator

    lateinit var trainMenuTabAnimator: ObjectAnimator

    lateinit var adapter: JobPagerAdapter

    /**
     * When on, shows the hint and loops both animators forward then back every 500 ms without end.
     * When off, it ends them and then sets the text colour and icon tint to fixed values, so the
     * views do not keep whatever value the animation left.
     */
    private fun setEditDataHighlight(highlight: Boolean) {
        if (highlight) {
            binding.editDataText.visibility = View.VISIBLE

            editDataTextAnimator.duration = 500
            editDataTextAnimator.repeatCount = ObjectAnimator.INFINITE
            editDataTextAnimator.repeatMode = ObjectAnimator.REVERSE
            editDataTextAnimator.start()

            editDataButtonAnimator.duration = 500
            editDataButtonAnimator.repeatCount = ObjectAnimator.INFINITE
            editDataButtonAnimator.repeatMode = ObjectAnimator.REVERSE
            editDataButtonAnimator.start()
        } else {
            editDataTextAnimator.end()
            binding.editDataText.setTextColor(Color.parseColor("#696969"))
            binding.editDataText.visibility = View.GONE

            editDataButtonAnimator.end()
            // Index 0 is the start drawable; if that lookup or setTint throws, the exception is
            // swallowed and only the tint reset is skipped.
            try {
                binding.faceSetManagerEdit.compoundDrawablesRelative[0].setTint(Color.parseColor("#E17400"))
            } catch (e: java.lang.Exception) {

            }
        }
    }

    /**
     * Activity-scoped view model; outside callers that hold this activity reach it through
     * getViewModel().
     */
    val viewModel: V6DeepfakeStudio by viewModels()

    @JvmName("studioViewModel")
    fun getViewModel(): V6DeepfakeStudio = viewModel

    /**
     * Posted true only as the last step of startupSequence; its observer is the first caller of
     * populateModelSpinner.
     */
    private val trainingState: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Posted by setUpLaunchFaceEditor when the face set is already ready; its observer in onCreate
     * refreshes the face count and opens the editor.
     */
    val faceEditorReady: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * A model must be selected and the trainer must not be training, otherwise only a message is
     * shown. The model id, name and resolution go as extras, and faceSetEditorLauncher refreshes
     * the stats when the editor returns RESULT_OK.
     */
    fun openFaceSetEditor() {
        val faceModel = getViewModel().selectedFaceModel.value
        if(faceModel == null){
            getViewModel().showMessage("Please select a model/checkpoint")
        }else if(getViewModel().v6ModelTrainer.isTraining.value == true){
            getViewModel().showMessage("Training...")
        }else {
            getViewModel().showProgress("", false)
            val intent = Intent(this, FaceSetEditor::class.java)
            val bundle = Bundle()
            bundle.putString("faceModelId", faceModel.faceModelId)
            bundle.putString("faceModelName", faceModel.faceModelName)
            bundle.putInt("resolution", faceModel.resolution)
            intent.putExtras(bundle)
            faceSetEditorLauncher.launch(intent)
        }
    }


    /**
     * Same pulse-and-reset pattern as setEditDataHighlight, for the new-model hint;
     * updateModelStats turns it on only when no model is selected.
     */
    private fun setNewModelHighlight(highlight: Boolean) {
        if (highlight) {
            binding.newModelText.visibility = View.VISIBLE


            newModelTextAnimator.duration = 500
            newModelTextAnimator.repeatCount = ObjectAnimator.INFINITE
            newModelTextAnimator.repeatMode = ObjectAnimator.REVERSE
            newModelTextAnimator.start()

            newModelButtonAnimator.duration = 500
            newModelButtonAnimator.repeatCount = ObjectAnimator.INFINITE
            newModelButtonAnimator.repeatMode = ObjectAnimator.REVERSE
            newModelButtonAnimator.start()

        } else {
            newModelTextAnimator.end()
            binding.newModelText.setTextColor(Color.parseColor("#696969"))
            binding.newModelText.visibility = View.GONE

            newModelButtonAnimator.end()
            try{
                binding.newModelButton.compoundDrawablesRelative[0].setTint(Color.parseColor("#E17400"))
            }catch(e:java.lang.Exception){

            }
        }
    }

    val spareList = arrayListOf<String>()

    /**
     * The type label picked in the type spinner, such as "xS"; its observer refills the model
     * spinner with the models of that type.
     */
    val selectedSpareType = MutableLiveData<String>()
    /**
     * modelNames and modelsForSpinner are filled in the same loop, so spinner position i names
     * modelsForSpinner[i].
     */
    val modelNames = arrayListOf<String>()
    val modelsForSpinner = arrayListOf<FaceModel>()

    /**
     * Stays true until a populate call with a non-empty type; only that call tries to restore the
     * last selected model.
     */
    private var firstSpinnerSelection = true

    /**
     * Rebuilds the spinner from faceModels, keeping models whose modelType equals the mapped type.
     * For example, "M" and "df_256" both keep only df_256 models. An unmapped string or a null
     * faceModels value returns after the two lists are cleared, without building a new adapter.
     */
    fun populateModelSpinner(selectedResolutionType:String){
        modelsForSpinner.clear()
        modelNames.clear()
        // short size names and model types both map to the model type used for filtering
        val fModelType = when (selectedResolutionType) {
            "S" -> "df_128"
            "M" -> "df_256"
            "xS" -> "dfs_224_xS"
            "xM" -> "dfs_224_xM"
            "df_128" -> "df_128"
            "df_256" -> "df_256"
            "dfs_224_xS" -> "dfs_224_xS"
            "dfs_224_xM" -> "dfs_224_xM"
            "" -> ""
            else -> null
        }
        if(fModelType == null){
            return
        }
        val faceModelList = (getViewModel().userFaceModels.value ?: return) + (getViewModel().publicFaceModels.value ?: emptyList())
        for(fModel in faceModelList){
            if(fModel.modelId == fModelType){
                modelNames.add(fModel.faceModelName)
                modelsForSpinner.add(fModel)
            }
        }


        val spinner = findViewById<Spinner>(R.id.modelSpinner)
        // The adapter wraps modelNames itself, so the names shown are the list filled just above.
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, modelNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // An empty type clears the selection in the view model, as does a filter that matched
        // nothing.
        if (selectedResolutionType == ""){
            spinner.setSelection(-1)
            getViewModel().selectFaceModel(null)
        }else if(modelNames.isEmpty()){
            getViewModel().selectFaceModel(null)
            firstSpinnerSelection = false
        }else if(firstSpinnerSelection) {
            val lastSelectedFaceModel = getViewModel().findPreferredFaceModel()
            if(lastSelectedFaceModel != null){
                for((index, fModel) in modelsForSpinner.withIndex()){
                    if(fModel.faceModelId == lastSelectedFaceModel.faceModelId){
                        spinner.setSelection(index)
                        break
                    }
                }
            }else{
                spinner.setSelection(-1)
                getViewModel().selectFaceModel(null)
            }
            firstSpinnerSelection = false
        }
    }

    /**
     * Pulses the train hint and the train menu tab. On reset it takes tab index 2 as the train tab
     * and child view 1 of that tab as its label, and sets the label back to white. Any failure in
     * that lookup, such as a missing tab or a child that is not a TextView, is swallowed.
     */
    private fun setTrainHighlight(highlight: Boolean) {
        if (highlight) {
            binding.trainText.visibility = View.VISIBLE

            trainTextAnimator.duration = 500
            trainTextAnimator.repeatCount = ValueAnimator.INFINITE
            trainTextAnimator.repeatMode = ValueAnimator.REVERSE
            trainTextAnimator.start()

            trainMenuTabAnimator.duration = 500
            trainMenuTabAnimator.repeatCount = ValueAnimator.INFINITE
            trainMenuTabAnimator.repeatMode = ValueAnimator.REVERSE
            trainMenuTabAnimator.start()

        } else {
            trainTextAnimator.end()
            binding.trainText.setTextColor(Color.parseColor("#696969"))
            binding.trainText.visibility = View.GONE

            trainMenuTabAnimator.end()
            try{
                val trainTab = binding.tabs.getTabAt(2)!!
                val tabsV = trainTab.view
                (tabsV[1] as TextView).setTextColor(Color.WHITE)
            }catch(e:java.lang.Exception){

            }
        }
    }

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val faceSetEditorLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            updateModelStats(getViewModel().selectedFaceModel.value)
        }
    }

    private val pendingLiveData: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * With no model, shows placeholders and only the new-model hint. Otherwise the iteration count
     * depends on the latest job's jobStatus. "ended" uses the tier's count from ITERATION_TIERS,
     * "started" uses the job's live iterations, and each adds deviceIterations and
     * startingOnlineIterations. Any other status uses faceModel.iterations.
     */
    fun updateModelStats(faceModel: FaceModel?) {

        if(faceModel == null){
            binding.lossText.text = "-"
            binding.iterationsText.text = "-"
            binding.v4TrainingFaceSetCover.setImageBitmap(null)
            binding.faceSetSizeText.text = "0"

            binding.trainText.visibility = View.GONE

            setNewModelHighlight(true)

            setEditDataHighlight(false)
            setTrainHighlight(false)
        }else{
            setNewModelHighlight(false)
            val eMap = getViewModel().jobStatusByModelId.value?.get(faceModel.faceModelId)
            var latestJobStatus:String? = null
            if(eMap != null){
                // A missing key stringifies to "null", which matches neither status, so the
                // model's own iteration count is used.
                latestJobStatus = eMap.get("jobStatus").toString()
            }
            // On-device training keeps its iteration count and loss in prefs, keyed by model id; 0
            // means nothing saved.
            val trainDeviceIterationsSaved = getViewModel().preferences.getInt("deviceTrainingIterations_"+faceModel.faceModelId, 0)
            val iterations = if(latestJobStatus == "ended"){
                val eMap = getViewModel().jobStatusByModelId.value?.get(faceModel.faceModelId)
                if(eMap == null){
                    faceModel.iterations
                }else{
                    val iterationTier: Int = eMap.get("iterationTier").toString().toDouble().toInt()
                    val trainIterations = V6DeepfakeStudio.iterationsByTier[iterationTier]!!
                    val deviceIterations = (eMap.get("deviceIterations") ?: 0).toString().toDouble().toInt()
                    val startingOnlineIterations = eMap.get("startingOnlineIterations").toString().toDouble().toInt()
                    trainIterations + deviceIterations + startingOnlineIterations
                }
            }else if(latestJobStatus == "started"){
                val eMap = getViewModel().jobStatusByModelId.value?.get(faceModel.faceModelId)
                if(eMap == null){
                    faceModel.iterations
                }else{

                    val trainIterations = eMap.get("iterations").toString().toDouble().toInt()
                    val deviceIterations = (eMap.get("deviceIterations") ?: 0).toString().toDouble().toInt()
                    val startingOnlineIterations = eMap.get("startingOnlineIterations").toString().toDouble().toInt()
                    trainIterations + deviceIterations + startingOnlineIterations
                }
            }else{
                faceModel.iterations
            }
            // Examples: iterations 1500 with 200 saved shows 1700; 400 with 200 saved shows 200;
            // 400 with 0 saved shows 400.
            if(iterations >= 1000){
                binding.iterationsText.text = (iterations + trainDeviceIterationsSaved).toString()
            }else if(trainDeviceIterationsSaved > 0) {
                binding.iterationsText.text = trainDeviceIterationsSaved.toString()
            }else{
                binding.iterationsText.text = (iterations + trainDeviceIterationsSaved).toString()
            }
            // The saved device loss, falling back to the model's loss, is used only when device
            // iterations were saved. The value is shown to four decimals, e.g. 0.5 becomes
            // "0.5000".
            binding.lossText.text = String.format("%.4f", (if(trainDeviceIterationsSaved > 0) (getViewModel().preferences.getFloat("deviceTrainingLoss_"+faceModel.faceModelId, faceModel.loss)) else faceModel.loss))

            FaceSetUtils.loadFaceModelThumbnail(this, binding.v4TrainingFaceSetCover, faceModel.faceModelId, faceModel.isPretrain)

            val faceSet = FaceSetUtils.loadFaceModel(this, faceModel.faceModelId)
            val faceSetSize = faceSet?.extractedFaces?.size  ?: 0

            binding.faceSetSizeText.text = faceSetSize.toString()

            // Hints follow the next step. With no faces, the edit-data hint shows. With faces but
            // fewer than 100 iterations (job plus saved), the train hint shows; otherwise no hint
            // does.
            if(faceSetSize == 0){
                setEditDataHighlight(true)

                setTrainHighlight(false)
            }else{
                setEditDataHighlight(false)
                if(iterations + trainDeviceIterationsSaved < 100){
                    setTrainHighlight(true)
                }else{
                    setTrainHighlight(false)
                }
            }
        }
    }


    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = MainUiBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must be assigned before anything reads trainer.isTraining or core.isSwapping. All three
        // run on Dispatchers.Default within this activity's lifecycleScope.
        getViewModel().v6ModelTrainer = TrainingViewModel(application, lifecycleScope, Dispatchers.Default)
        getViewModel().v6VideoSwapper = SwapMediaViewModel(application, lifecycleScope, Dispatchers.Default)
        getViewModel().v6FaceExtractor = FaceExtractViewModel(application, lifecycleScope, Dispatchers.Default, DrawableLoader.getFramesDir(application) as File, DrawableLoader.getFacesDir(application) as File)

        // The one-time setup of MainUiCallback 0 builds the hint animators and registers the
        // observers of the other handlers, so it runs before any observer below can fire.
        MainUiCallback(this, 0).invoke(true)
        getViewModel().progressVisible.observe(this, LiveDataObserver(MainUiCallback(this, 1)))
        getViewModel().message.observe(this, LiveDataObserver(MainUiCallback(this, 9)))

        getViewModel().pendingState.observe(this) {
            pendingLiveData.value = it != null
        }

        getViewModel().pendingState.observe(this) {
            pendingLiveData.value = it != null
        }
        // showProgress is called with true here and throughout startupSequence. It gets false at
        // the end of that sequence or when a delete is refused.
        getViewModel().showProgress("",true)

        // Uses the selected model's type so the spinner lists models of that type; with none
        // selected, the empty type clears the selection.
        trainingState.observe(this) {
            populateModelSpinner(getViewModel().selectedFaceModel.value?.modelId ?: "")
        }

        // mkdir creates only the last level, which is enough under filesDir; the exists check
        // skips it on later launches.
        val checkRootFolder = File(filesDir, "models")
        if (!checkRootFolder.exists()) {
            checkRootFolder.mkdir()
        }
        val videoDeepFakeFilesFolder = File(filesDir, "video_deepfake_files")
        if (!videoDeepFakeFilesFolder.exists()) {
            videoDeepFakeFilesFolder.mkdir()
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)



        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.title_activity_settings)

        // Tapping this view goes through the same guards as every other way of opening the editor.
        binding.trainHideView.setOnClickListener { openFaceSetEditor() }

        // Any job snapshot or train-settings change recomputes all stats for the current
        // selection.
        getViewModel().jobStatusByModelId.observe(this) {
            updateModelStats(getViewModel().selectedFaceModel.value)
        }

        getViewModel().trainingStatus.observe(this) {
            updateModelStats(getViewModel().selectedFaceModel.value)
        }

        // Refreshes the face count and opens the editor. The train hint is only switched on here,
        // so a count of 0 leaves it as it was.
        faceEditorReady.observe(this) {
            val faceModel = getViewModel().selectedFaceModel.value
            if (faceModel != null) {
                setEditDataHighlight(false)
                val faceSetSize = FaceSetUtils.loadFaceModel(this, faceModel.faceModelId)?.extractedFaces?.size ?: 0
                binding.faceSetSizeText.text = faceSetSize.toString()
                if (faceSetSize>0){
                    setTrainHighlight(true)
                }
                openFaceSetEditor()
            }
        }
        // A downloaded face set (its model id) is first unpacked by MainUiCallback 17, then handled
        // like faceEditorReady.
        getViewModel().mutableUnused.observe(this, LiveDataObserver(MainUiCallback(this, 17)))
        getViewModel().mutableUnused.observe(this) {
            val faceModel = getViewModel().selectedFaceModel.value
            if (faceModel != null) {
                setEditDataHighlight(false)
                val faceSetSize = FaceSetUtils.loadFaceModel(this, faceModel.faceModelId)?.extractedFaces?.size ?: 0
                binding.faceSetSizeText.text = faceSetSize.toString()
                if (faceSetSize>0){
                    setTrainHighlight(true)
                }
                openFaceSetEditor()
            }
        }

        // Runs asynchronously; onCreate returns without waiting, and the spinner stays empty until
        // this sequence posts trainingState.
        lifecycleScope.launch { startupSequence() }


    }

    /**
     * If the face set is ready, signals faceEditorReady; otherwise this path only starts the
     * face-set download, whose arrival (mutableUnused) opens the editor.
     */
    fun setUpLaunchFaceEditor(faceModel: FaceModel) {
        lifecycleScope.launch {
            if (getViewModel().isFaceModelFacesSynced(faceModel.faceModelId, faceModel.isPretrain)) {
                faceEditorReady.postValue(true)
            } else {
                getViewModel().downloadFaceModel(faceModel.faceModelId, faceModel.isPretrain)
            }
        }
    }

    fun refreshTopFragment() {
        lifecycleScope.launch {
            getViewModel().loadFaceModels()
        }
    }

    /**
     * Loads the user's and the published face models; the first load builds the pager
     * (modelsLoaded) and every load refills the type spinner (dataReady).
     */
    suspend fun setUpTopFragmentBlock(activity: V6MainUiActivity) {
        activity.getViewModel().loadFaceModels()
    }

    /**
     * The editor launch for a model whose face set was synced to the server: the local face set
     * is checked against the server copy before the editor opens.
     */
    fun setUpLaunchFaceEditorSynced(activity: V6MainUiActivity, faceModel: FaceModel): suspend CoroutineScope.() -> Unit = {
        activity.setUpLaunchFaceEditor(faceModel)
    }

    /**
     * The editor launch for a model with no sync record, such as a new one or one from another
     * device: a face set on the server is fetched first, none opens the editor at once.
     */
    fun setUpLaunchFaceEditorUnsynced(activity: V6MainUiActivity, faceModel: FaceModel): suspend CoroutineScope.() -> Unit = {
        activity.setUpLaunchFaceEditor(faceModel)
    }

    // refuses while the model is swapping or training, then removes its ended job and the model
    fun deleteCheckpoint(faceModel: FaceModel) {
        lifecycleScope.launch {
            // Checks run in order: a swap job for this model, the trainer, then the core. The
            // first one that matches shows a message and stops.
            if (getViewModel().faceModelDownloader.getActiveJob(faceModel.faceModelId) != null) {
                getViewModel().showProgress("", false)
                getViewModel().showMessage("Swapping...")
                return@launch
            }
            if (getViewModel().v6ModelTrainer.isTraining.value == true) {
                getViewModel().showMessage("Training...")
                return@launch
            }
            if (getViewModel().v6VideoSwapper.isSwapping()) {
                getViewModel().showMessage("Swapping...")
                return@launch
            }
            // A train job that has not ended blocks deletion. An ended one is deleted first, and
            // if deleteTrainJob returns false, the default error is shown and the model is kept.
            val trainJob = getViewModel().trainingJobViewModel.getJob(getViewModel().userId, faceModel.faceModelId)
            if (trainJob != null && trainJob.get("jobStatus").toString() != "ended") {
                getViewModel().showProgress("", false)
                getViewModel().showMessage("Training...")
                return@launch
            }
            if (trainJob != null && !getViewModel().trainingJobViewModel.deleteTrainJob(faceModel.faceModelId)) {
                getViewModel().showDefaultError()
                getViewModel().showProgress("", false)
                return@launch
            }
            getViewModel().deleteFaceModel(faceModel, getViewModel().userId)
        }
    }

    /**
     * The result is ignored; the launcher only starts UserIssueActivity.
     */
    private val userIssueLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { }

    @SuppressLint("NonConstantResourceId")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    @SuppressLint("NonConstantResourceId")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // alternateMode and goToLiveFeedFragment both finish with RESULT_OK and a launchVersion
        // extra, 1 and 0 respectively, for the calling activity. The latter signs out of
        // FirebaseAuth first.
        return when (item.itemId) {
            R.id.alternateMode -> {
                val intent = Intent()
                intent.putExtra("launchVersion", 1)
                setResult(RESULT_OK, intent)
                finish()
                return true
            }
            R.id.goToAnnounceFragment -> {
                val intent = Intent(this, AnnouncementActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.goToLiveFeedFragment -> {
                FirebaseAuth.getInstance().signOut()
                val intent = Intent()
                intent.putExtra("launchVersion", 0)
                setResult(RESULT_OK, intent)
                finish()
                true
            }
            R.id.goToUserIssueActivity -> {
                val intent = Intent(this, UserIssueActivity::class.java)
                userIssueLauncher.launch(intent)
                true
            }
            // The Up arrow asks for confirmation before finishing; the dialog background is set on
            // its window after show().
            android.R.id.home -> {
                //create alert dialog to ask if user wants to quit
                val builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.exit) + "?")

                builder.setPositiveButton(R.string.yes,
                    DialogInterface.OnClickListener { dialog, which ->
                        finish()
                    })
                builder.setNegativeButton(R.string.cancel, { dialog, _ ->
                    dialog.cancel()
                })

                val alert: Dialog = builder.create()
                alert.show()
                val alertWindow = alert.window
                alertWindow?.setBackgroundDrawableResource(R.color.dialog_background)

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * i acts as a state. State 0 fetches the user document. A fetch error switches to state 2,
     * which waits 100 ms and returns to 0. A missing document waits 1000 ms and fetches again. So
     * the loop ends only after an existing document is read, at which point updateFCMToken() and
     * checkUserIssuesAndPromos() run.
     */
    private suspend fun startupSequence(){
        // wait until the user document exists, retrying after errors
        run loop@{
            var i = 0
            while(true){
                when(i){
                    0 -> {
                        getViewModel().showProgress("", true)
                        val userDocument = try{
                            getViewModel().userDocument.get().await()
                        }catch(e: Exception){
                            i = 2
                            continue
                        }
                        if(userDocument.exists()){
                            getViewModel().showProgress("", true)

                            getViewModel().updateFCMToken()
                            getViewModel().checkUserIssuesAndPromos()

                            return@loop
                        }
                        delay(1000)
                    }
                    else ->{
                        delay(100)
                        i = 0
                    }
                }
            }
        }
        getViewModel().showProgress("",true)

        // store the app's version code on the user document
        getViewModel().userDocument.update("currentVersionCode", 69)
            .addOnFailureListener { }
            .addOnSuccessListener { }
            .await()

        // If the update above fails, await() rethrows its exception, so none of the steps below
        // run and trainingState is never posted.
        getViewModel().showProgress("",true)

        // Only one document of the user's purchases collection is read. isPurchased is set only
        // when its processed field stringifies to "true"; a missing, false or other value leaves
        // it unchanged.
        val q1 = FirebaseFirestore.getInstance().collection("users/" + getViewModel().userId + "/purchases").limit(1).get().await()
        if(!q1.isEmpty){
            val processed = q1.documents[0].get("processed").toString()
            val processedBoolean = when (processed) {
                "true" -> true
                "false" -> false
                else -> null
            }
            if (processedBoolean == true) {
                getViewModel().isPurchased = true
            }
        }

        delay(100)
        getViewModel().showProgress("",false)

        delay(100)
        // postValue hands true to the trainingState observer on the main thread, which populates
        // the spinner for the first time.
        trainingState.postValue(true)
    }
}
