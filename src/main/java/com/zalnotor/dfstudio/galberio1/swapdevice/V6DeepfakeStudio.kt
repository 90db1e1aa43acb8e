/*
 * Manages a user's face models for training and video swapping, backed by Firestore documents,
 * Firebase Storage zips and local folders under filesDir. Loading runs getFaceModels for the
 * user's own models and then for published ones, building each entry with buildFaceModel and
 * attaching live listeners to unfinished training jobs. The resulting lists, the selected model,
 * credits and status flags are exposed as LiveData, and changes are announced by reassigning a
 * list to itself. The selected model's id is kept in default preferences, so
 * findPreferredFaceModel can find it again later. The swapper, trainer and extractor view models
 * are injected and must be assigned before selectFaceModel or resetVideoSwap runs.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.preference.PreferenceManager
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import com.zalnotor.dfstudio.galberio1.vm.TrainingJobViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import app.firestore.DocumentFields
import com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager
import faceset.FaceSetUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import loader.DrawableLoader
import app.galberio.VideoSwapSettings
import java.io.File

/**
 * Constructing this requires a signed-in Firebase user, because userId reads the current uid with
 * a non-null assertion and throws otherwise.
 */
class V6DeepfakeStudio(
    application: Application
) : AndroidViewModel(application) {
    val analytics = FirebaseAnalytics.getInstance(getApplication())
    /**
     * These three lateinit collaborators must be assigned by the owner before selectFaceModel or
     * resetVideoSwap, or access throws UninitializedPropertyAccessException.
     */
    lateinit var v6VideoSwapper: SwapMediaViewModel
    val videoSwapSettings: VideoSwapSettings = VideoSwapSettings(application)
    lateinit var v6ModelTrainer: TrainingViewModel
    lateinit var v6FaceExtractor: FaceExtractViewModel

    private val mutableMessage = MutableLiveData<String>()
    val message: LiveData<String> = mutableMessage

    private val mutableProgressVisible = MutableLiveData<Boolean>()
    val progressVisible: LiveData<Boolean> = mutableProgressVisible

    /**
     * Resolves model locations, file names and download details for getModelDownloadDetails.
     */
    val modelStore: V6ModelDownloader = V6ModelDownloader(application)

    val userId = FirebaseAuth.getInstance().uid!!

    /**
     * Default preferences shared by this class: the video swap selection keys, per-model device
     * loss overrides, sync flags and swap completion flags.
     */
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * Holds the user's credit count as delivered by the users-document listener in init; it stays
     * null until the first snapshot arrives, and createFaceModel reads null as 0.
     */
    val mutableSyncState = MutableLiveData<Int>()
    val syncState: LiveData<Int> = mutableSyncState

    private var userDocumentListener: ListenerRegistration? = null

    /**
     * Kotlin runs initializers in declaration order, so userDocument, declared below, is not yet
     * set here; the block therefore builds its own reference. A listener error delivers a null
     * snapshot, which leaves the last credit value in place.
     */
    init {
        // keep the user's credits up to date
        userDocumentListener = FirebaseFirestore.getInstance()
            .collection("users")
            .document(userId)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    mutableSyncState.value = DocumentFields.getInt(snapshot, "syncedCredits")
                }
            }
    }

    /**
     * Same users/<uid> document the init listener watches; parent of faceModels and target of
     * the fcmToken update.
     */
    val userDocument = FirebaseFirestore.getInstance()
        .collection("users")
        .document(userId)

    companion object {
        // Maps a training job's iterationTier to its base iteration count, e.g. tier 3 gives 5000.
        // handleSwapJobUpdate throws on a tier outside 0 to 5 because of its non-null assertion.
        val iterationsByTier = hashMapOf(0 to 100, 1 to 100, 2 to 1000, 3 to 5000, 4 to 10000, 5 to 20000)
    }
    /**
     * Both collection references are created on the first read of value and reused afterwards.
     */
    val userModelRepository = lazy { userDocument.collection("faceModels") }
    val publicModelRepository = lazy { FirebaseFirestore.getInstance().collection("faceModels") }


    /**
     * These helpers share this view model's coroutine scope and the same user id; their work is
     * cancelled when the view model is cleared.
     */
    val trainingJobViewModel = TrainingJobViewModel(
        application.applicationContext,
        viewModelScope,
        userId)
    val faceModelDownloader = V6SwapOnlineManager(
        application.applicationContext,
        viewModelScope,
        userId)
    val faceSetManager = V6SwapImageOnlineManager(
        application.applicationContext,
        viewModelScope,
        userId)


    /**
     * Builds a new face model document in the user's faceModels and appends it to userFaceModels
     * once the Firestore write completes; swapError then carries the new model. The first three models are free. From a fourth onward it costs 100 credits and
     * needs at least 100 credits synced; e.g. with 3 models and 80 credits it posts a message and
     * a null swap error and creates nothing.
     */
    fun createFaceModel(resolution: Int, base: Int, pretrainedTier: Int, faceModelName: String, modelId: String?) {
        var creditCost = 0

        if ((userFaceModels.value?.size ?: 0) > 2) {

            // check if user has enough credits
            val userCredits = syncState.value ?: 0
            if (userCredits < 100) {
                showMessage(getApplication<Application>().getString(R.string.v6_not_enough_synced_credits))
                mutableSwapError.postValue(null)
                return
            }
            creditCost = 100
        }

        // Makes sure the local models and faceSets roots exist, because deleteFaceModel and
        // downloadFaceModel create and remove per-model folders beneath them.
        if (!File(getApplication<Application>().filesDir, "models").exists()) {
            File(getApplication<Application>().filesDir, "models").mkdir()
        }

        if (!File(getApplication<Application>().filesDir, "faceSets").exists()) {
            File(getApplication<Application>().filesDir, "faceSets").mkdir()
        }

        val faceModelData = HashMap<String, Any?>().apply {
            // The index is the list size before the add, e.g. 2 when two models exist; -1 appears
            // only if the list value is null.
            put("faceModelIndex", userFaceModels.value?.size ?: -1)
            put("faceModelName", faceModelName)
            put("pretrainedTier", pretrainedTier)
            put("resolution", resolution)
            put("base", base)
            put("modelId", modelId)
            put("creditCost", creditCost)
        }

        // The local list entry gets the id Firestore assigned, so it matches later reloads. The
        // list is assigned to itself because mutating it in place does not notify observers, and
        // viewModelScope runs on the main thread, so value may be set directly.
        viewModelScope.launch {
            // store the new model and list it
            val faceModelDocument = userModelRepository.value.add(faceModelData).await()
            val faceModel = FaceModel(false, faceModelDocument.id, faceModelName, HashMap(), 0, 0, 0f, resolution, modelId ?: "")
            mutableUserFaceModels.value?.add(faceModel)
            mutableUserFaceModels.value = mutableUserFaceModels.value
            mutableSwapError.value = faceModel
        }
    }

    /**
     * Turns a Firestore model document into a FaceModel. Resolution must be present and
     * integer-parsable, otherwise parseInt throws NumberFormatException. Published models always
     * start at 0 iterations. The stored decoder_a_loss, or 0 if absent, is used only when no
     * device loss is kept under deviceTrainingLoss_<id>; e.g. stored 0.5 with a saved 0.3 yields
     * 0.3.
     */
    fun buildFaceModel(modelDocument: DocumentSnapshot, isPublic: Boolean, isLoadFaceModelData: Boolean): FaceModel {
        var resolution: Int = Integer.parseInt(modelDocument["resolution"].toString())
        // without a stored model id, derive it from the resolution
        val modelId: String = modelDocument["modelId"]?.toString() ?: run {
            val derivedModelId = ""
            var result = derivedModelId
            if (derivedModelId == "") {
                // Resolution 128 gives df_128 and 256 gives df_256; any other value, such as 224,
                // leaves the id empty.
                when (resolution) {
                    128 -> result = "df_128"
                    256 -> result = "df_256"
                    else -> {}
                }
            } else {
                listOf("df_128", "df_256", "dfs_224_xS", "dfs_224_xM").contains(derivedModelId)
                if (derivedModelId == "dfs_224_xS") {
                    resolution = 128
                } else if (derivedModelId == "dfs_224_xM") {
                    resolution = 224
                }
            }
            result
        }
        val iterations: Int = if (isPublic) 0 else DocumentFields.getInt(modelDocument, "iterations")
        val loss: Float = if (modelDocument["decoder_a_loss"] == null) 0f else modelDocument["decoder_a_loss"].toString().toFloat()
        val localLossKey = "deviceTrainingLoss_" + modelDocument.id
        val localLoss: Float = preferences.getFloat(localLossKey, loss)

        val faceModel: FaceModel = FaceModel(
            isPublic,
            modelDocument.id,
            modelDocument["faceModelName"].toString(),
            HashMap(),
            0,
            iterations,
            localLoss,
            resolution,
            modelId
        )

        // When local face set data exists, its counter and the number of extracted faces fill the
        // model; otherwise both stay 0.
        if (isLoadFaceModelData) {
            val faceModelData = FaceSetUtils.loadFaceModel(getApplication(), modelDocument.id)
            if (faceModelData != null) {
                faceModel.faceSetCounter = faceModelData.faceSetCounter
                faceModel.extractedFacesCount = faceModelData.extractedFaces.size
            }
        }

        return faceModel
    }

    /**
     * Removes a model everywhere in a fixed order. The Firestore delete is awaited first, so if it
     * throws, nothing else is touched. The Storage delete is then started without waiting,
     * followed by deletion of the local faceSets and models folders. Finally the model leaves the
     * list and deletedFaceModel is posted.
     */
    suspend fun deleteFaceModel(faceModel: FaceModel, modelName: String) {
        // delete firestore
        val faceModelDoc: DocumentReference = FaceSetUtils.getFirestoreCollection(modelName, false).document(faceModel.faceModelId)
        faceModelDoc.delete().await()

        val faceModelId = faceModel.faceModelId

        // delete cloud
        FaceSetUtils.getStorageReference(modelName, faceModelId, false).delete().addOnSuccessListener { }

        // delete local
        val faceSetDir = File(File(getApplication<Application>().filesDir, "faceSets"), faceModelId)
        if (faceSetDir.exists()) {
            faceSetDir.deleteRecursively()
        }
        val modelDir = File(File(getApplication<Application>().filesDir, "models"), faceModelId)
        if (modelDir.exists()) {
            modelDir.deleteRecursively()
        }
        // delete LiveData object
        mutableUserFaceModels.value?.let {
            // Matching is by id, so the entry for this model is removed even when the list was
            // rebuilt by a later reload.
            if (it.removeIf { model -> model.faceModelId == faceModel.faceModelId }) {
                // Notify that the face model list has changed
                mutableUserFaceModels.value = mutableUserFaceModels.value
            }
        }

        // notify model deleted
        mutableDeletedFaceModel.postValue(faceModel)

    }


    /**
     * Replaces the local faceSets/<id> folder with a fresh empty one, then streams out.zip from
     * the public faceModels path or the user's own storage path into it. The file is written only
     * after the download succeeds (UiUpdateAction kind 0), so callers cannot rely on it being
     * present when this method returns.
     */
    fun downloadFaceModel(faceModelId: String, isPublic: Boolean) {
        val uid = FirebaseAuth.getInstance().uid!!
        val modelFolder = File(File(getApplication<Application>().filesDir, "faceSets"), faceModelId)
        if (modelFolder.exists()) {
            modelFolder.deleteRecursively()
        }
        modelFolder.mkdir()

        val outputZip = File(modelFolder, "out.zip")

        // download from models
        val storageReference = if (isPublic) FirebaseStorage.getInstance().reference.child("/faceModels/" + faceModelId + "/" + outputZip.name)
        else FirebaseStorage.getInstance().reference.child("/users/" + uid).child("faceModels/" + faceModelId + "/" + outputZip.name)

        storageReference.stream
            .addOnProgressListener { }
            // store the downloaded face set (DownloadFaceModelZip), which then tells the screen it arrived
            .addOnSuccessListener(SuccessListenerAdapter(0, UiUpdateAction(this, outputZip, storageReference, faceModelId, 0)))
            .addOnFailureListener { showDefaultError(); showProgress("", false) }
    }


    /**
     * Reloads either the user's models or the published ones and replaces the matching LiveData
     * list in one assignment. For user models it also fetches trainingJobs/<uid><modelId>, e.g.
     * "u1"+"m9" gives "u1m9". Any earlier listener for that model is removed, and unfinished jobs
     * get a fresh snapshot listener.
     */
    suspend fun getFaceModels(isPublishedModels: Boolean) {

        val collectionReference = if (isPublishedModels) publicModelRepository.value else userModelRepository.value
        val querySnapshot = if (!isPublishedModels) {
            collectionReference.get().await()
        } else {
            collectionReference.whereEqualTo("isPublic", true).get().await()
        }

        val faceModels = ArrayList<FaceModel>()
        // This local map shadows the modelListeners property; this.modelListeners refers to the
        // previous set, and the local one replaces it at the end.
        val modelListeners = HashMap<String, ListenerRegistration>()

        // build all face models
        querySnapshot.documents.forEach { documentSnaphot ->

            val modelId = documentSnaphot.id
            // published models are limited to public dfs_224 models
            if (isPublishedModels && !(documentSnaphot["isPublic"]?.toString()?.toBoolean() == true && (documentSnaphot["modelId"]?.toString() == "dfs_224_xS" || documentSnaphot["modelId"]?.toString() == "dfs_224_xM"))) {
                // A published document is kept only when isPublic parses as true and its modelId
                // is dfs_224_xS or dfs_224_xM; for example, a public df_128 document is skipped.
                return@forEach
            }

            faceModels.add(buildFaceModel(documentSnaphot, isPublishedModels, true))

            if ( !isPublishedModels ) {
                // create listener
                val doc: DocumentReference = FirebaseFirestore.getInstance().collection("trainingJobs").document(userId + modelId)
                val snapshot = doc.get().await()

                // remove the previous listener of this model
                this.modelListeners.value?.let { listeners ->
                    if (listeners.containsKey(modelId)) {
                        listeners[modelId]?.remove()
                    }
                }

                // Jobs marked ended get no listener, and their previous status entry is left
                // unchanged.
                if (snapshot.exists() && snapshot["jobStatus"].toString() != "ended") {
                    // overwrite previous status

                    val jobStat = jobStatusByModelId.value
                    // The status map is created non-null at construction, so this assertion holds.
                    jobStat!![modelId] = snapshot
                    jobStatusByModelId.value = jobStatusByModelId.value

                    try {
                        modelListeners[modelId] = doc.addSnapshotListener { jobSnapshot, _ ->
                            if (jobSnapshot != null) {
                                jobStatusByModelId.value?.put(modelId, jobSnapshot)
                                jobStatusByModelId.value = jobStatusByModelId.value
                            }
                        }
                    } catch (e: Exception) {
                        // the model is still listed without live job updates
                    }
                }
            }
        }

        // The public load never touches the stored listeners, so listeners from the last user load
        // stay active.
        if (isPublishedModels) {
            mutablePublicFaceModels.value = faceModels
        } else {
            mutableUserFaceModels.value = faceModels
            this.modelListeners.value?.values?.forEach { it.remove() }
            this.modelListeners.value = modelListeners
        }
    }

    /**
     * Returns download details for the selected model's file, or null when nothing is selected
     * (after showing a message), when no location is known, or when no file name resolves. On
     * success the file name is also recorded on the selected model.
     */
    suspend fun getModelDownloadDetails() : DownloadDetails? {

        val selectedFaceModel = selectedFaceModel.value
        if (selectedFaceModel == null) {
            showMessage(getApplication<Application>().getString(R.string.v6_select_model_first))
            return null
        }

        val modelId: String = selectedFaceModel.faceModelId
        val isPublic = selectedFaceModel.isPretrain
        val modelLocation = modelStore.getModelId(userId, modelId, isPublic)
        if (modelLocation == null || modelLocation.length == 0) {
            return null
        } else {

            val modelFileName = modelStore.getModelFileName(modelLocation) ?: return null

            mutableSelectedFaceModel.value?.modelFileName = modelFileName
            this.selectedFaceModel.value?.modelFileName = modelFileName

            return modelStore.getModelDownloadDetails(modelLocation, modelFileName)
        }

    }

    /**
     * Finds the model whose id was last saved by selectFaceModel, searching user models before
     * published ones, so the first match wins; an empty saved id returns null.
     */
    fun findPreferredFaceModel(): FaceModel? {

        val modelId = preferences.getString("videoSwapFaceModelId", "").toString()

        if (modelId.length == 0) {
            return null
        }
        val list1 = userFaceModels.value
        val list2 = publicFaceModels.value
        list1?.forEach {
            if (modelId == it.faceModelId) {
                return it
            }
        }
        list2?.forEach {
            if (modelId == it.faceModelId) {
                return it
            }
        }
        return null
    }

    /**
     * Reports whether the local out.zip matches its Storage copy. When the metadata request fails
     * with a StorageException it returns true, because there is nothing to compare. It returns
     * false when the local file is missing, the sizes differ, or the timestamps are too far apart;
     * other exceptions propagate.
     */
    suspend fun isFaceModelFacesSynced(modelId: String, isPublicModel: Boolean): Boolean {

        val uid = FirebaseAuth.getInstance().uid!!
        val modelFolder = File(File(getApplication<Application>().filesDir, "faceSets"), modelId)
        val outputZip = File(modelFolder, "out.zip")
        // ensure file sizes match
        val storageReference = if (isPublicModel) FirebaseStorage.getInstance().reference.child("/faceModels/" + modelId + "/" + outputZip.name)
        else FirebaseStorage.getInstance().reference.child("/users/" + uid).child("faceModels/" + modelId + "/" + outputZip.name)

        val metadata = try {
            storageReference.metadata.await()
        } catch (e: StorageException) {
            null
        } ?: return true


        // Verify metadata values
        val remoteDate = metadata.updatedTimeMillis
        val remoteFileSize = metadata.sizeBytes

        // Both timestamps are divided by 1000 before subtracting, so the tolerance is 1000 of
        // those units; e.g. 5,000,000 and 4,200,000 give 5000 - 4200 = 800, within range.
        val dateDiff: Int = (outputZip.lastModified() / 1000).toInt() - (remoteDate / 1000).toInt()

        if (!outputZip.isFile || Math.abs(dateDiff) > 1000 || remoteFileSize != outputZip.length() ) {
            return false
        }

        return true
    }

    /**
     * User models load before published ones. modelsLoaded is posted only the first time, while
     * dataReady is posted after every load.
     */
    suspend fun loadFaceModels() {
        getFaceModels(false)
        getFaceModels(true)

        if (modelsLoaded.value == null) {
            mutableModelsLoaded.postValue(true)
            mutableDataReady.postValue(true)
        } else {
            mutableDataReady.postValue(true)
        }
    }

    /**
     * When the watched training job reports ended, the new iteration total is written onto the
     * selected model and the matching user list entry. The total is the tier's base plus
     * deviceIterations (0 if absent) plus startingOnlineIterations; e.g. tier 2, 300 and 500 give
     * 1800. Values are parsed as doubles so "2.0" works, but a missing required field throws
     * NumberFormatException.
     */
    fun handleSwapJobUpdate() {
        val faceModelSnapshot = trainingJobViewModel.job.value

        if (faceModelSnapshot != null && faceModelSnapshot["jobStatus"].toString() == "ended") {

            val iterationCount = iterationsByTier[java.lang.Double.parseDouble(faceModelSnapshot["iterationTier"].toString()).toInt()]!!
            val deviceIterations = java.lang.Double.parseDouble((faceModelSnapshot["deviceIterations"] ?: 0).toString()).toInt()
            val onlineIterations = java.lang.Double.parseDouble(faceModelSnapshot["startingOnlineIterations"].toString()).toInt()
            val loss = java.lang.Double.parseDouble(faceModelSnapshot["decoder_a_loss"].toString()).toFloat()
            val swapId = faceModelSnapshot["faceModelId"].toString()
            val modelSwapper = mutableSelectedFaceModel.value

            if (modelSwapper != null && swapId == modelSwapper.faceModelId) {
                modelSwapper.iterations = iterationCount + deviceIterations + onlineIterations
                modelSwapper.loss = loss
            }
            mutableUserFaceModels.value?.firstOrNull { it.faceModelId == swapId }?.let {
                it.iterations = iterationCount + deviceIterations + onlineIterations
                it.loss = loss
            }
            // The list is reassigned even when no entry matched, so observers are notified on
            // every ended update.
            mutableUserFaceModels.value = mutableUserFaceModels.value
        }
    }


    val mutableSelectedFaceModel = MutableLiveData<FaceModel?>()
    val selectedFaceModel: LiveData<FaceModel?> = mutableSelectedFaceModel
    val mutableUserFaceModels = MutableLiveData<MutableList<FaceModel>>(mutableListOf())
    val userFaceModels: LiveData<MutableList<FaceModel>> = mutableUserFaceModels

    private val mutablePublicFaceModels = MutableLiveData<MutableList<FaceModel>>(mutableListOf())
    val publicFaceModels: LiveData<MutableList<FaceModel>> = mutablePublicFaceModels

    /**
     * Live training-job listeners keyed by model id, replaced as a whole on each user-model load.
     */
    val modelListeners = MutableLiveData<HashMap<String, ListenerRegistration>>(HashMap())
    /**
     * Latest training-job snapshot per model id, updated from the initial fetch and then by each
     * listener.
     */
    val jobStatusByModelId = MutableLiveData(HashMap<String, DocumentSnapshot>())
    val trainingStatus = MutableLiveData<FaceModel?>()

    private val mutableModelsLoaded = MutableLiveData<Boolean>()
    val modelsLoaded: LiveData<Boolean> = mutableModelsLoaded
    private val mutableDataReady = MutableLiveData<Boolean>()
    val dataReady: LiveData<Boolean> = mutableDataReady

    val mutableSwapError = MutableLiveData<FaceModel?>()
    val swapError: LiveData<FaceModel?> = mutableSwapError

    private val mutableResetDone = MutableLiveData<Boolean>()
    val resetDone: LiveData<Boolean> = mutableResetDone

    /**
     * The id of the model whose face set zip has just been downloaded.
     */
    val mutableUnused = MutableLiveData<String?>()

    val pendingState = MutableLiveData<Any?>()

    private val mutableDeletedFaceModel = MutableLiveData<FaceModel>()
    val deletedFaceModel: LiveData<FaceModel> = mutableDeletedFaceModel

    /**
     * A failed token fetch becomes an empty string and no update is made. An update failure
     * surfaces as an exception from await, since the attached listeners are empty.
     */
    suspend fun updateFCMToken() {

        val token = try {
            FirebaseMessaging.getInstance().token.await()
        } catch (e: Exception) {
            ""
        }
        if (token != null && token.length != 0) {
            userDocument.update("fcmToken", token)
                .addOnFailureListener { }
                .addOnSuccessListener { }
                .await()
        }
    }

    fun setModelSyncedToServer(faceModelId: String, isSync: Boolean) {
        // Stored per model under syncedToServer_<id>; apply writes to disk asynchronously.
        preferences.edit().putBoolean("syncedToServer_$faceModelId", isSync).apply()
    }

    var faceModelListener: ListenerRegistration? = null
    var isSyncing = false

    /**
     * Set by V6MainUiActivity's startup when the user's first purchase record is processed.
     */
    var isPurchased = false

    /**
     * Refuses to change the selection while the swapper is swapping or the trainer is training,
     * showing a message instead. Otherwise it saves the selection
     * synchronously with commit, so the preferences are written before the selected model is
     * posted. Passing null stores an empty id, which findPreferredFaceModel treats as no
     * selection.
     */
    fun selectFaceModel(faceModel: FaceModel?) {
        if (v6VideoSwapper.isSwapping()) {
            showMessage("Still swapping...")
        } else if (v6ModelTrainer.isTraining.value == true) {
            showMessage("Still training...")
        } else {

            preferences.apply {
                if (faceModel == null) {
                    edit().apply {
                        putString("videoSwapFaceModelId", "")
                        putInt("videoSwapFaceModelResolution", 0)
                        putBoolean("videoSwapFaceModelIsPretrain", false)
                    }.commit()
                } else {
                    edit().apply {
                        putString("videoSwapFaceModelId", faceModel.faceModelId)
                        putInt("videoSwapFaceModelResolution", faceModel.resolution)
                        putBoolean("videoSwapFaceModelIsPretrain", faceModel.isPretrain)
                    }.commit()
                }
            }
            mutableSelectedFaceModel.postValue(faceModel)
        }
    }

    /**
     * An empty message only toggles the progress indicator and leaves the last message as it is.
     */
    fun showProgress(msg: String, isVisible: Boolean) {
        mutableProgressVisible.postValue(isVisible)
        if (msg.length > 0) {
            mutableMessage.postValue(msg)
        }
    }

    /**
     * Returns video swapping to its starting state. Video files are deleted and the folder is
     * recreated, but the extracted-faces folder is only created, not emptied. Empty face model
     * data is saved and the swapper takes the extractor's faceModelData afterwards. Settings,
     * extraction, swap and merge flags are then cleared in both preferences and LiveData, and
     * resetDone is posted last.
     */
    fun resetVideoSwap() {

        // delete any unprocessed video files
        val videoFilesFolder: File = DrawableLoader.getVideoFilesFolder(getApplication<Application>())
        val extractedFacesDir = DrawableLoader.getExtractedFacesFolder(getApplication<Application>())

        videoFilesFolder.deleteRecursively()
        videoFilesFolder.mkdir()
        extractedFacesDir.mkdir()

        // clear faceModelData and save it
        v6FaceExtractor.saveFaceModel(FaceModelSaveData(HashMap(), HashMap()))

        v6VideoSwapper.faceModelData = v6FaceExtractor.faceModelData
        // delete video settings file
        videoSwapSettings.apply {
            setSetting("file_name", "")
            setSetting("start_seconds", "0")
            setSetting("duration", "0")
            setSetting("fps", "0")
            setCropped(false)
            setVideoFramesExtracted(false)
        }

        v6FaceExtractor.setFacesExtracted(false)

        // reset swap and merge flags.
        preferences.edit().apply {
            putBoolean("videoSwapIsServerSwapComplete", false)
            putBoolean("videoSwapIsServerSwapUnzipped", false)
        }.apply()

        v6VideoSwapper.apply {
            swapPreferences.edit().putBoolean("videoSwapIsDeviceSwapped", false).apply()
            mutableIsDeviceSwapped.postValue(false)
            swapPreferences.edit().putBoolean("videoSwapIsMergedFrames", false).apply()
            mutableIsMergedFrames.postValue(false)
            swapPreferences.edit().putBoolean("videoSwapIsMergedVideo", false).apply()
            mutableIsMergedVideo.postValue(false)
        }

        mutableResetDone.postValue(true)
    }

    /**
     * Empty messages are dropped so observers never see a blank text.
     */
    fun showMessage(msg: String) {
        if (msg.length > 0) {
            mutableMessage.postValue(msg)
        }
    }

    /**
     * Posts a fixed string resource as the message.
     */
    fun showDefaultError() {
        mutableMessage.postValue(getApplication<Application>().getString(R.string.v6_connection_error))
    }

    override fun onCleared() {
        userDocumentListener?.remove()
        modelListeners.value?.values?.forEach { it.remove() }
        super.onCleared()
    }
}
