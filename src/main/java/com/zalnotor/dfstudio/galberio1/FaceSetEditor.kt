/*
 * Edits one face model's set of extracted face crops. It loads the model's saved data from local
 * storage when created. Faces can then be added from picked images, from a video, or from a legacy
 * face set or another face model listed from Firestore, and the result is saved and uploaded on
 * exit. saveData is the shared state. Each import runs one item at a time through face-detection
 * callbacks that come back to extractNextFrame or finishExtraction, while isExtracting blocks a
 * second import and guards leaving mid-run. finishExtraction is the common end point, and the set
 * is capped at 1000 faces.
 */
package com.zalnotor.dfstudio.galberio1

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.StorageReference
import com.google.mlkit.vision.common.InputImage
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import com.zalnotor.dfstudio.galberio0.FailureListener
import com.zalnotor.dfstudio.galberio0.JobSuccessCallback
import com.zalnotor.dfstudio.galberio0.StudioJobCallback
import com.zalnotor.dfstudio.galberio1.swapdevice.V6DeepfakeStudio
import com.zalnotor.dfstudio.galberio1.vm.TutorialViewModel
import faceset.FaceSetUtils
import app.auth.LiveDataObserver
import app.billing.ThumbnailKt
import app.faceset.FacesetItem
import app.galberio.FaceModelManager
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.reflect.KProperty
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class FaceSetEditor : AppCompatActivity() {
    companion object {
        /**
         * The editor's delegated properties (the compiler's list of them), which
         * HideViewClickListener reads.
         */
        @JvmField
        val delegates: Array<KProperty<*>> = arrayOf(FaceSetEditor::bitmapUrisToExtractIndex, FaceSetEditor::processStatus)
    }

    lateinit var mFirebaseAnalytics: FirebaseAnalytics
    lateinit var firebaseUser: FirebaseUser
    /**
     * Set true by beginLegacyImport and false by finishExtraction; the import menu items, the
     * delete action, back navigation and onDestroy all branch on it.
     */
    var isExtracting: Boolean = false
    lateinit var faceModelId: String
    lateinit var faceModelName: String
    lateinit var faceModelManager: FaceModelManager
    /**
     * Toggled by the selection menu item; switching it on copies every face into selectedFaces.
     */
    var selectionMode: Boolean = false
    lateinit var mediaController: MediaController
    /**
     * Id of the face set or face model last chosen in the import list, set by selectFace.
     */
    var selectedId: String? = null
    @JvmField
    var progress: Int = 0
    val modelViewModel: V6DeepfakeStudio by viewModels()
    val tutorialViewModel: TutorialViewModel by viewModels()
    /**
     * In-memory copy of the model's persisted data, filled from FaceSetUtils.loadFaceModel in
     * onCreate and written back by deleteUnusedFiles and finishExtraction.
     */
    val saveData: FaceModelSaveData = FaceModelSaveData(hashMapOf(), hashMapOf())
    /**
     * Uses the same keys as saveData.extractedFaces; the delete menu action does nothing while it
     * is empty.
     */
    val selectedFaces: HashMap<Int, IaeExtractedFace> = hashMapOf()
    /**
     * Backing list of the faces grid adapter; refreshFaceList refills this same instance so the
     * adapter keeps seeing it.
     */
    val faceList: ArrayList<IaeExtractedFace> = arrayListOf()
    /**
     * Picked images keyed by position; extractNextFrame reads the URI at its index and uses the
     * map size as the total in the status text.
     */
    val pendingUris: HashMap<Int, Uri> = hashMapOf()
    /**
     * Position of the picked image being extracted; extractNextFrame advances it by one when an
     * image cannot be loaded.
     */
    var bitmapUrisToExtractIndex: Int by FaceSetObservableProperty(this, 0)
    var processStatus: String by FaceSetObservableProperty(this, 1)
    /**
     * Both launchers are registered while the activity is constructed, because the Activity Result
     * API requires registration before the activity reaches STARTED.
     */
    val imagePickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 0))
    val videoPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultHandler(this, 1))

    /**
     * FaceSetEditorOnCreate9Coroutine reads its value as the index of the next video frame to
     * process, so it must hold a value before that runs.
     */
    val busyStatus: MutableLiveData<Int> = MutableLiveData()
    val isBusy: MutableLiveData<Boolean> = MutableLiveData(false)
    /**
     * Rows of the import list, each either a FacesetItem or a parsed face model.
     */
    val legacyItems: ArrayList<Any> = arrayListOf()
    val importDone: MutableLiveData<Boolean> = MutableLiveData()
    /**
     * Storage references that beginLegacyImport loads one by one with Glide.
     */
    val videoRefs: ArrayList<StorageReference> = arrayListOf()

    /**
     * Fills the import list with the user's legacy face sets, then their other face models that
     * hold faces. The adapter is attached before the queries, so rows appear one by one through
     * notifyItemInserted. It suspends on each Firestore await, which is why onCreate launches it
     * in lifecycleScope.
     */
    private suspend fun setUpLegacyFaceSetImportMenu() {
        val recyclerView = findViewById<RecyclerView>(R.id.face_set_people_list)
        legacyItems.clear()
        recyclerView.adapter = FaceAdapter(this, legacyItems)
        recyclerView.layoutManager = GridLayoutManager(this, 1)
        // Offline, the list stays empty and importDone is never posted.
        if (connectionType() == 0) {
            return
        }

        val faceSets = FirebaseFirestore.getInstance()
            .collection("/users/" + firebaseUser.uid + "/facesets/").get().await()
        if (faceSets.documents.isNotEmpty()) {
            for (document in faceSets.documents) {
                val faceSetId = document.id
                legacyItems.add(FacesetItem(faceSetId, document.get("facesetName").toString(), "", false, true, false, 0))
                recyclerView.adapter?.notifyItemInserted(legacyItems.size - 1)
            }
        }

        val faceModels = FirebaseFirestore.getInstance()
            .collection("users/" + firebaseUser.uid + "/faceModels").get().await()
        for (document in faceModels.documents) {
            // The model being edited is not offered as an import source
            if (faceModelId != document.id) {
                val model = modelViewModel.buildFaceModel(document, false, true)
                // Models with no faces are left out because they have nothing to import.
                if (model.extractedFacesCount > 0) {
                    legacyItems.add(model)
                    recyclerView.adapter?.notifyItemInserted(legacyItems.size - 1)
                }
            }
        }
        // Reached only when both queries succeed; a failed await throws out of the coroutine
        // before this point.
        importDone.postValue(true)
    }

    /**
     * Reconciles the model's local folder with saveData in both directions, then saves. Example:
     * faces refer to a.jpg and b.jpg while the folder holds a.jpg and c.jpg; c.jpg is deleted, the
     * face pointing at b.jpg is removed, and only a.jpg's face remains. If the folder does not
     * exist, listFiles returns null, nothing is reconciled, and saveData is still saved.
     */
    fun deleteUnusedFiles() {
        val localFacesetDir = File(File(filesDir, "faceSets"), faceModelId)
        val fileList = arrayListOf<String>()
        for ((_, face) in saveData.extractedFaces) {
            fileList.add(face.faceFileName)
        }
        val files = localFacesetDir.listFiles()
        files?.let { fileArray ->
            // Delete files that no face refers to (the mask folders stay)
            for (file in fileArray) {
                if (file.isFile && file.name !in fileList) {
                    file.delete()
                }
            }
            // Drop faces whose file is missing
            for (fileName in fileList) {
                if (fileArray.none { file -> file.name == fileName }) {
                    for ((key, face) in saveData.extractedFaces) {
                        if (face.faceFileName == fileName) {
                            // The break leaves the loop right after the removal so the map's
                            // iterator is not advanced after the map changed; only the first face
                            // with that file name is dropped per missing file.
                            saveData.extractedFaces.remove(key)
                            break
                        }
                    }
                }
            }
        }
        FaceSetUtils.saveFaceModel(this@FaceSetEditor, faceModelId, saveData)
    }

    /**
     * finishExtraction re-enables these same three buttons.
     */
    fun disableActionButtons() {
        findViewById<Button>(R.id.face_editor_buttons_import_images).isEnabled = false
        findViewById<Button>(R.id.face_editor_buttons_import_legacy_face_set).isEnabled = false
        findViewById<FloatingActionButton>(R.id.face_editor_buttons_import_video).isEnabled = false
    }

    /**
     * Starts importing faces from the images behind videoRefs. Each reference is loaded as a
     * bitmap and handed to a FaceDetectionTarget together with its position, one shared
     * recognizer and two shared counters. The first counter starts at 0 and the second at
     * saveData.faceSetCounter. All loads are issued at once in this loop rather than one after
     * another.
     */
    fun beginLegacyImport() {
        isBusy.value = false
        isExtracting = true
        progress = 0

        // An analytics failure is swallowed so the import still proceeds.
        try {
            val bundle = Bundle().apply { putString("importLegacy", firebaseUser.uid) }
            mFirebaseAnalytics.logEvent("faceEditor", bundle)
        } catch (e: Exception) { }

        val recyclerView = findViewById<RecyclerView>(R.id.face_editor_faces_list)
        val detector = FaceSetUtils.createFaceDetector()
        val intRef = Ref.IntRef()
        val intRef2 = Ref.IntRef()
        intRef2.element = saveData.faceSetCounter
        var index = 0
        for (ref in videoRefs) {
            Glide.with(this).asBitmap().load(ref)
                .into(FaceDetectionTarget(this, index, detector, recyclerView, intRef, ref, intRef2))
            index++
        }
    }

    /**
     * Handles one picked image. It loads the image, shrinks it so its longest side is at most 1920
     * pixels, and runs face detection; the success handler and failure listener take over from
     * there. When the bitmap or URI is missing and more images remain, only the index moves
     * forward and no detection runs in this call. The run ends at the last image or once 1000
     * faces exist.
     */
    fun extractNextFrame(index: Int) {
        // The status is one-based: index 0 of 5 pending images shows "Extracting 1/5".
        val currentIndex = bitmapUrisToExtractIndex + 1
        val total = pendingUris.size
        processStatus = "Extracting $currentIndex/$total"
        if (!isExtracting) {
            pendingUris.clear()
            finishExtraction(true)
            return
        }

        if (saveData.extractedFaces.size >= 1000) {
            finishExtraction(true)
        } else {
            val uri = pendingUris[index]
            val bitmapRef = Ref.ObjectRef<Bitmap?>()
            val bitmap: Bitmap? = FaceSetUtils.loadBitmapFromUri(this@FaceSetEditor, uri)
            bitmapRef.element = bitmap
            if (bitmap != null && uri != null) {
                // Example: a 4000x3000 image gives a factor of 0.48 and becomes 1920x1440; an
                // image whose longest side is 1920 or less is kept as is.
                val resizedWidth = Math.max(bitmap.height, bitmap.width).toFloat()
                if (resizedWidth > 1920.0f) {
                    val scaleFactor = 1920.0f / resizedWidth
                    val scaledHeight = java.lang.Math.rint((bitmap.height * scaleFactor).toDouble()).toFloat()
                    val scaledWidth = java.lang.Math.rint((bitmap.width * scaleFactor).toDouble()).toFloat()
                    // minOf keeps rounding from exceeding 1920; createScaledBitmap takes width
                    // before height, hence maxDim2 first.
                    val maxDim = minOf(1920.0f, scaledHeight).toInt()
                    val maxDim2 = minOf(1920.0f, scaledWidth).toInt()
                    bitmapRef.element = Bitmap.createScaledBitmap(bitmap, maxDim2, maxDim, true)
                }

                val fileName = ThumbnailKt.getFileName(this@FaceSetEditor, uri)
                // Uses the scaled bitmap when scaling happened, otherwise the original.
                val task = InputImage.fromBitmap(bitmapRef.element!!, 0)
                // A fresh recognizer is made per image and passed to both listeners.
                val detector = FaceSetUtils.createFaceDetector()
                detector.process(task)
                    .addOnSuccessListener(SuccessDispatcher(2, StudioJobCallback(this, bitmapRef, fileName, detector, 4)))
                    .addOnFailureListener(FaceDetectFailureListener(fileName, this, detector))
            } else if (pendingUris.isNotEmpty() && bitmapUrisToExtractIndex < pendingUris.size - 1) {
                bitmapUrisToExtractIndex = bitmapUrisToExtractIndex + 1
            } else {
                finishExtraction(true)
            }
        }
    }

    fun hideProgressCard() {
        findViewById<CardView>(R.id.face_editor_face_set_progress).visibility = View.INVISIBLE
    }

    /**
     * Lists the next page of reference from the page token when one is given, otherwise its first
     * page. Success is handed to StorageListCallback with this same reference, so a later page can
     * come back here with its token.
     */
    fun loadLegacyFaceRefs(reference: StorageReference, pageToken: String?) {
        val task = if (pageToken != null) reference.list(1000, pageToken) else reference.list(1000)
        task.addOnSuccessListener(SuccessDispatcher(4, StorageListCallback(this, reference, 1)))
            .addOnFailureListener(FailureListener(4))
    }

    /**
     * Opens the system document picker for any number of images; the result arrives through
     * imagePickerLauncher's callback.
     */
    fun pickImages() {
        val intent = Intent()
            .setType("image/*")
            .setAction("android.intent.action.OPEN_DOCUMENT")
            .addCategory("android.intent.category.OPENABLE")
            .putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
        imagePickerLauncher.launch(intent)
    }

    /**
     * Same picker as pickImages but restricted to one video, delivered through
     * videoPickerLauncher.
     */
    fun pickVideo() {
        val intent = Intent()
            .setType("video/*")
            .setAction("android.intent.action.OPEN_DOCUMENT")
            .addCategory("android.intent.category.OPENABLE")
            .putExtra("android.intent.extra.ALLOW_MULTIPLE", false)
        videoPickerLauncher.launch(intent)
    }

    /**
     * The import-images button (ClickHandler kind 2, ignored while extracting): opens the image
     * picker.
     */
    fun handlePrimaryEditAction() {
        pickImages()
    }

    /**
     * The import-face-set button (ClickHandler kind 3, ignored while extracting): shows the import
     * list filled by setUpLegacyFaceSetImportMenu.
     */
    fun handleSecondaryEditAction() {
        findViewById<ConstraintLayout>(R.id.face_set_import_layout).visibility = View.VISIBLE
    }

    /**
     * Has ffmpeg write the frames of videoFile from startSeconds for durationSeconds at fps into
     * the work folder (FaceSetEditorExtractFramesCoroutine); its callback then moves currentPhase
     * to 2, which starts the per-frame face extraction.
     */
    fun extractFacesFromVideo(videoFile: File, startSeconds: Int, durationSeconds: Int, fps: Int) {
        FaceSetEditorExtractFramesCoroutine(this, videoFile, startSeconds, durationSeconds, fps).run()
    }

    /**
     * Decides whether leaving must save and upload. A stored true needs no sync, a stored false
     * does, and with no stored flag a sync is needed only when faces exist, so a new, empty model
     * exits at once.
     */
    fun needsSync(): Boolean {
        val modelId = faceModelId
        val prefs = modelViewModel.preferences
        val key = "syncedToServer_$modelId"
        // contains is checked first because getBoolean alone cannot tell a stored false from a
        // missing key.
        val synced = if (prefs.contains(key)) prefs.getBoolean(key, false) else null
        return when (synced) {
            true -> false
            false -> true
            null -> saveData.extractedFaces.isNotEmpty()
        }
    }

    /**
     * Common end point of every extraction run, and also called on cancel and from onDestroy. The
     * dialog choice is skipped when showDialog is false. It always saves locally, marks the model
     * unsynced, clears the status, hides the progress card, re-enables the import buttons, deletes
     * the temporary frame folder and redraws the grid.
     */
    fun finishExtraction(showDialog: Boolean) {
        Toast.makeText(this@FaceSetEditor, "Extraction complete", Toast.LENGTH_SHORT).show()

        if (showDialog) {
            if (saveData.extractedFaces.isEmpty()) {
                AlertDialog.Builder(this@FaceSetEditor).setMessage(getString(R.string.extracting_face_set_no_faces_found)).setTitle("No faces found").setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).create().apply {
                    show()
                    window?.setBackgroundDrawableResource(R.color.transparent)
                }
            } else {
                AlertDialog.Builder(this@FaceSetEditor).setMessage(getString(R.string.extracting_face_set_filter_message)).setTitle("Filtering extracted faces").setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).create().apply {
                    show()
                    window?.setBackgroundDrawableResource(R.color.transparent)
                }
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.face_editor_faces_list)
        FaceSetUtils.saveFaceModel(this@FaceSetEditor, faceModelId, saveData)
        // Marking the model unsynced makes needsSync return true, so leaving afterwards saves and
        // uploads.
        modelViewModel.setModelSyncedToServer(faceModelId, false)
        processStatus = ""
        hideProgressCard()
        findViewById<Button>(R.id.face_editor_buttons_import_images).isEnabled = true
        findViewById<Button>(R.id.face_editor_buttons_import_legacy_face_set).isEnabled = true
        findViewById<FloatingActionButton>(R.id.face_editor_buttons_import_video).isEnabled = true
        this.isExtracting = false
        // This is the folder FaceSetEditorExtractFramesCoroutine writes frames into and
        // FaceSetEditorOnCreate9Coroutine reads them from.
        File(this@FaceSetEditor.filesDir, "video_to_face_set_files").deleteRecursively()
        recyclerView.adapter?.notifyDataSetChanged()
    }

    fun updateFaceCount() {
        // Example: 250 faces show as "250/1000".
        findViewById<TextView>(R.id.face_editor_count).text = String.format("%s/%s", saveData.extractedFaces.size.toString(), "1000")
    }

    /**
     * faceList is cleared and refilled in place rather than replaced, because the adapter holds
     * this same list instance.
     */
    fun refreshFaceList() {
        val recyclerView = findViewById<RecyclerView>(R.id.face_editor_faces_list)
        val items = faceList
        items.clear()
        for ((_, face) in saveData.extractedFaces) {
            items.add(face)
        }
        recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Precondition: item must be a FacesetItem or a FaceModel; any other value, null included,
     * fails the cast. The select button's listener is rebound on every call so it acts on the
     * latest choice, and the import list is redrawn.
     */
    fun selectFace(item: Any?) {
        val setItem = item as? FacesetItem
        val finalItem = setItem ?: (item as FaceModel)
        if (finalItem is FaceModel) {
            selectedId = finalItem.faceModelId
        } else {
            selectedId = (finalItem as FacesetItem).facesetId
        }

        findViewById<Button>(R.id.face_set_action_select).apply {
            isEnabled = true
            setOnClickListener(FaceSetEditorClickListener(this@FaceSetEditor, finalItem, 1))
        }
        findViewById<RecyclerView>(R.id.face_set_people_list).adapter?.notifyDataSetChanged()
    }

    /**
     * Requires a "faceModelId" extra and a locally saved model; without the extra it finishes with
     * result 0 and returns. It copies the saved data into saveData and builds the faces grid from
     * it, then wires the buttons, form fields and LiveData observers. It also starts loading the
     * import list in the background.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_faceset_editor)

        faceModelManager = FaceModelManager(this)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setSupportActionBar(findViewById<Toolbar>(R.id.imageEditorToolbar).apply {
            overflowIcon = ContextCompat.getDrawable(this@FaceSetEditor, R.drawable.ic_round_menu_24)
        })
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The !! requires a signed-in user; without one this throws.
        firebaseUser = FirebaseAuth.getInstance().currentUser!!

        val extras = intent.extras
        if (extras == null || !extras.containsKey("faceModelId")) {
            setResult(0)
            finish()
            return
        } else {
            faceModelId = extras.getString("faceModelId", "")
            faceModelName = extras.getString("faceModelName", "")

            extras.getInt("resolution", 0)

            val modelData = FaceSetUtils.loadFaceModel(this@FaceSetEditor, faceModelId)
            if (modelData == null) {
                setResult(0)
                finish()
                return
            } else {
                // saveData is a val, so the loaded data is copied into it field by field.
                saveData.extractedFaces.putAll(modelData.extractedFaces)
                saveData.faceSetCounter = modelData.faceSetCounter
                saveData.extractedFacesFrameCounter = modelData.extractedFacesFrameCounter
                saveData.extractedFacesFrameList.putAll(modelData.extractedFacesFrameList)

                var actionBar = supportActionBar
                actionBar?.subtitle = getString(R.string.face_set_editor_toolbar_sub_title)

                findViewById<TextView>(R.id.face_set_people_title).text = String.format("%s%s", faceModelName, "")
            }
        }

        // Shows the loading screen first, then chooses one of three paths. While extracting, it
        // asks for confirmation. When a sync is needed, it saves and uploads but does not finish
        // here. Otherwise it finishes with result -1. The home button in onOptionsItemSelected
        // repeats this logic, so the two must change together.
        onBackPressedDispatcher.addCallback(this) {
            val layout = findViewById<ConstraintLayout>(R.id.faceset_editor_loading_screen)
            layout.visibility = View.VISIBLE
            if (isExtracting) {
                AlertDialog.Builder(this@FaceSetEditor).setMessage(getString(R.string.extracting_exiting_message)).setTitle(R.string.cancel_process).setPositiveButton(R.string.ok, DialogClickHandler(this@FaceSetEditor, 2)).setNegativeButton(R.string.cancel_process, HideViewClickListener(layout, 1)).create().apply {
                    show()
                    window?.setBackgroundDrawableResource(R.color.transparent)
                }
            } else if (needsSync()) {
                Toast.makeText(this@FaceSetEditor, "Saving...", Toast.LENGTH_SHORT).show()
                deleteUnusedFiles()
                faceModelManager.uploadFaceModel(faceModelId)
            } else {
                setResult(-1, null)
                finish()
            }
        }

        val stage = PreferenceManager.getDefaultSharedPreferences(tutorialViewModel.getApplication<Application>()).getInt("v3_tutorial_stage", 0)
        // Writing back the value just read, 0 when absent, ensures the key exists afterwards.
        PreferenceManager.getDefaultSharedPreferences(tutorialViewModel.getApplication<Application>()).edit().putInt("v3_tutorial_stage", stage).apply()
        tutorialViewModel.step.postValue(stage)

        findViewById<TextView>(R.id.face_editor_helper_images).text = String.format(getString(R.string.face_editor_helper_images), "[Start]")
        findViewById<TextView>(R.id.face_editor_helper_videos).text = String.format(getString(R.string.face_editor_helper_videos), "[Duration]")
        processStatus = ""

        // The flexbox layout centers the face tiles in rows of varying length.
        findViewById<RecyclerView>(R.id.face_editor_faces_list).apply {
            adapter = FaceAdapter(this@FaceSetEditor, faceList)
            val flexboxManager = FlexboxLayoutManager(this@FaceSetEditor).apply {
                justifyContent = JustifyContent.CENTER
                alignItems = AlignItems.CENTER
            }
            layoutManager = flexboxManager
        }

        // The grid and counter are filled from the loaded saveData before the observers are
        // attached.
        refreshFaceList()
        updateFaceCount()

        findViewById<TextView>(R.id.face_editor_charName).text = faceModelName
        findViewById<Button>(R.id.face_editor_buttons_import_images).setOnClickListener(ClickHandler(this, 2))
        findViewById<Button>(R.id.face_editor_buttons_import_legacy_face_set).setOnClickListener(ClickHandler(this, 3))
        findViewById<FloatingActionButton>(R.id.facesetFabImportVideo).setOnClickListener(ClickHandler(this, 4))
        findViewById<FloatingActionButton>(R.id.facesetFabSelect).setOnClickListener(ClickHandler(this, 0))

        // Runs in lifecycleScope, so the Firestore load is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch { this@FaceSetEditor.setUpLegacyFaceSetImportMenu() }

        // The import list stays hidden until the face-set menu item shows it.
        findViewById<ConstraintLayout>(R.id.face_set_import_layout).visibility = View.INVISIBLE
        hideProgressCard()
        val videoView = findViewById<VideoView>(R.id.tutorial_video_view)
        mediaController = MediaController(this).also {
            it.setMediaPlayer(videoView)
            videoView.setMediaController(it)
        }

        findViewById<EditText>(R.id.face_editor_form_duration).setOnFocusChangeListener(FocusHideListener(this, 0))
        findViewById<EditText>(R.id.face_editor_form_start).setOnFocusChangeListener(FocusHideListener(this, 1))
        findViewById<EditText>(R.id.face_editor_form_framerate).setOnFocusChangeListener(FocusHideListener(this, 2))
        // Both watchers receive both the duration and framerate fields and differ only in their
        // mode argument, 0 or 1.
        findViewById<EditText>(R.id.face_editor_form_duration).addTextChangedListener(FaceCountTextWatcher(findViewById<EditText>(R.id.face_editor_form_framerate), this, findViewById<EditText>(R.id.face_editor_form_duration), 0))
        findViewById<EditText>(R.id.face_editor_form_framerate).addTextChangedListener(FaceCountTextWatcher(findViewById<EditText>(R.id.face_editor_form_framerate), this, findViewById<EditText>(R.id.face_editor_form_duration), 1))

        importDone.observe(this, LiveDataObserver(JobSuccessCallback(4)))
        faceModelManager.currentPhase.observe(this, LiveDataObserver(EditorStateObserver(this, 1)))
        busyStatus.observe(this, LiveDataObserver(EditorStateObserver(this, 0)))
        faceModelManager.faceCount.observe(this, LiveDataObserver(EditorStateObserver(this, 2)))
        faceModelManager.modelSaved.observe(this, LiveDataObserver(EditorStateObserver(this, 3)))

        // This intro dialog is shown every time the activity is created.
        AlertDialog.Builder(this@FaceSetEditor).setMessage(getString(R.string.extracting_face_set_form_message)).setTitle("Face Set Editor").setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).create().apply {
            show()
            window?.setBackgroundDrawableResource(R.color.transparent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.face_editor_toolbar_menu, menu)
        return true
    }

    /**
     * If a run is still going, it is ended so partial results are saved and the frame folder is
     * removed before teardown.
     */
    override fun onDestroy() {
        if (isExtracting) {
            finishExtraction(false)
        }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val layout = findViewById<ConstraintLayout>(R.id.faceset_editor_loading_screen)
                layout.visibility = View.VISIBLE
                if (isExtracting) {
                    AlertDialog.Builder(this@FaceSetEditor).setMessage(getString(R.string.extracting_exiting_message)).setTitle(R.string.cancel_process).setPositiveButton(R.string.ok, DialogClickHandler(this@FaceSetEditor, 2)).setNegativeButton(R.string.cancel_process, HideViewClickListener(layout, 1)).create().apply {
                        show()
                        window?.setBackgroundDrawableResource(R.color.transparent)
                    }
                } else if (needsSync()) {
                    Toast.makeText(this@FaceSetEditor, "Saving...", Toast.LENGTH_SHORT).show()
                    deleteUnusedFiles()
                    faceModelManager.uploadFaceModel(faceModelId)
                } else {
                    setResult(-1, null)
                    finish()
                }
                return true
            }
            R.id.face_set_delete -> {
                // Acts only when no extraction runs and at least one face is selected; the message
                // is formatted with that count.
                if (!isExtracting && selectedFaces.size > 0) {
                    AlertDialog.Builder(this@FaceSetEditor).apply {
                        setMessage(getString(R.string.face_set_delete_message, selectedFaces.size))
                        setTitle("Delete Faces")
                        setPositiveButton(R.string.ok, DialogClickHandler(this@FaceSetEditor, 3))
                        setNegativeButton(R.string.cancel_process, DismissClickListener(1))
                    }.create().apply {
                        show()
                        window?.setBackgroundDrawableResource(R.color.transparent)
                    }
                }
                return true
            }
            R.id.face_set_extractImages -> {
                // The guard is strictly greater than 1000. With exactly 1000 faces it passes, and
                // the extraction's own check of 1000 or more then ends the run at its first item.
                if (saveData.extractedFaces.size > 1000) {
                    Toast.makeText(this@FaceSetEditor, "Your data set has reached its limit of 1000", Toast.LENGTH_SHORT).show()
                } else if (!isExtracting) {
                    // The network is checked before any picker opens; type 0 means no usable
                    // network.
                    when (connectionType()) {
                        0 -> {
                            Toast.makeText(this@FaceSetEditor, getString(R.string.network_issue), Toast.LENGTH_SHORT).show()
                        }
                        else -> pickImages()
                    }
                }
                return true
            }
            R.id.face_set_extractFaceset -> {
                if (saveData.extractedFaces.size > 1000) {
                    Toast.makeText(this@FaceSetEditor, "Your data set has reached its limit of 1000", Toast.LENGTH_SHORT).show()
                } else if (!isExtracting) {
                    when (connectionType()) {
                        0 -> {
                            Toast.makeText(this@FaceSetEditor, getString(R.string.network_issue), Toast.LENGTH_SHORT).show()
                        }
                        else -> {
                            // Reveals the import list filled by setUpLegacyFaceSetImportMenu.
                            findViewById<ConstraintLayout>(R.id.face_set_import_layout).visibility = View.VISIBLE
                            processStatus = ""
                        }
                    }
                }
                return true
            }
            R.id.face_set_extractVideo -> {
                if (saveData.extractedFaces.size > 1000) {
                    Toast.makeText(this@FaceSetEditor, "Your data set has reached its limit of 1000", Toast.LENGTH_SHORT).show()
                } else if (!isExtracting) {
                    when (connectionType()) {
                        0 -> {
                            Toast.makeText(this@FaceSetEditor, getString(R.string.network_issue), Toast.LENGTH_SHORT).show()
                        }
                        else -> pickVideo()
                    }
                }
                return true
            }
            R.id.face_set_selection -> {
                // Clearing first means entering selection mode selects every face and leaving it
                // selects none.
                selectedFaces.clear()
                if (!selectionMode) {
                    selectedFaces.putAll(saveData.extractedFaces)
                }
                selectionMode = !selectionMode
                refreshFaceList()
                val countView = findViewById<TextView>(R.id.selected_faces_count)
                countView.text = selectedFaces.size.toString()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    // 0 = no usable network, 1 = cellular, 2 = wifi, 3 = ethernet
    private fun connectionType(): Int {
        // A failure to get the service counts as no network.
        val connectivityManager: ConnectivityManager? = try {
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        } catch (e: Exception) {
            null
        }
        connectivityManager?.let { manager ->
            val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            // getNetworkCapabilities returns null when there is no active network, which gives 0.
            // The transports are checked in order, so a network reporting both cellular and Wi-Fi
            // returns 1.
            return when {
                networkCapabilities == null -> {
                    0
                }
                networkCapabilities.hasTransport(0) -> 1
                networkCapabilities.hasTransport(1) -> 2
                networkCapabilities.hasTransport(3) -> 3
                else -> 0
            }
        }
        return 0
    }
}
