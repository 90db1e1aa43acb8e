/*
 * Drives the face-swap screen. It builds its view binding by hand, then reads a saved face set
 * from app storage into the shared view model. When that load succeeds and no swap output file
 * exists yet, it installs the swap button's tint animator, the video and status observers and the
 * click listeners, and builds the tabs once a user document has been fetched. Otherwise it only
 * sets initialized and calls viewModel.resetVideoSwap. binding, set in onCreateView, and mediaController,
 * set in onViewCreated, are read by every later method, so those two callbacks must run first.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import androidx.viewpager2.widget.ViewPager2
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.GalbeRioCallback
import com.zalnotor.dfstudio.galberio0.JobPagerAdapter
import com.zalnotor.dfstudio.galberio0.LambdaObserver
import com.zalnotor.dfstudio.galberio0.SwapMainCallbackTabSelectedListener
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import com.zalnotor.dfstudio.galberio1.IaeExtractedFace
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import devicebinding.SwapDeviceBinding
import faceset.FaceSetUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import app.signals.SignalUtils
import swapbinding.FacesetTabBinding
import java.io.File
import java.util.ArrayList
import java.util.HashMap

class V6SwapMainFragment : Fragment() {
    /**
     * Scoped to the activity, so every fragment that asks the activity for V6DeepfakeStudio gets
     * this same instance.
     */
    val viewModel: V6DeepfakeStudio by activityViewModels()
    /**
     * Assigned at the start of onViewCreated. onPause and loadVideo read it, so neither may run
     * before the view has been created.
     */
    lateinit var mediaController: AlwaysVisibleMediaController
    /**
     * Set to true only on the path that skips the screen setup and calls viewModel.resetVideoSwap.
     */
    var initialized: Boolean = false
    /**
     * Stays null until setupTintAnimator runs. setAnimatorRunning ignores a null animator, so
     * calls made before then do nothing.
     */
    var tintAnimator: ObjectAnimator? = null
    /**
     * Assigned only inside setupTabs, which runs from a coroutine after the user document arrives,
     * so it is unset for a while after the view appears.
     */
    lateinit var tabAdapter: JobPagerAdapter
    /**
     * Assigned in onCreateView. All view access in the other methods goes through it.
     */
    lateinit var binding: FacesetTabBinding

    /**
     * When running is true, the animator gets 500 ms cycles that repeat forever and reverse each
     * time, so the property pulses back and forth. When false, end() stops it. A null animator is
     * skipped in both cases.
     */
    fun setAnimatorRunning(animator: ObjectAnimator?, running: Boolean) {
        animator?.apply {
            if (running) {
                duration = 500
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                start()
            } else {
                end()
            }
        }
    }

    /**
     * Builds the layout and its bindings without generated binding code. Any id that cannot be
     * found throws a NullPointerException that names the missing resource, so a layout that lacks
     * a view fails here instead of later.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Looks up a required child view, failing with the resource name of the missing id
        fun <T : View> requireChild(root: View, id: Int): T =
            ViewBindings.findChildViewById<T>(root, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + root.resources.getResourceName(id)
                )

        // Inflated without attaching to container. The root is cast to LinearLayout when the
        // binding is built below, so the layout's root must be a LinearLayout.
        val view = inflater.inflate(R.layout.fragment_v6_swap_main, container, false)
        // This lookup and the other unassigned ones below only confirm that the view exists. Their
        // results are not kept.
        requireChild<TextView>(view, 2131297587)
        val deviceView = requireChild<View>(view, 2131297870)

        // These lookups search under deviceView, the device panel, not under the root view.
        val extractButton = requireChild<FloatingActionButton>(deviceView, 2131296529)
        val swapButton = requireChild<FloatingActionButton>(deviceView, 2131297131)
        val swapProgressBar = requireChild<ProgressBar>(deviceView, 2131297137)
        val swapVideoClear = requireChild<FloatingActionButton>(deviceView, 2131297312)
        requireChild<TextView>(deviceView, 2131297389)
        requireChild<TextView>(deviceView, 2131297390)
        requireChild<TextView>(deviceView, 2131297391)
        val statusText = requireChild<TextView>(deviceView, 2131297492)
        requireChild<TextView>(deviceView, 2131297515)
        requireChild<TextView>(deviceView, 2131297574)
        requireChild<TextView>(deviceView, 2131297578)
        requireChild<TextView>(deviceView, 2131297582)
        val v4CroppedVideoContainer = requireChild<CardView>(deviceView, 2131297811)
        val v5CroppedVideo = requireChild<VideoView>(deviceView, 2131297847)
        requireChild<LinearLayout>(deviceView, 2131297851)
        val v5SourceVideo = requireChild<VideoView>(deviceView, 2131297852)
        val v5SourceVideoName = requireChild<TextView>(deviceView, 2131297853)
        requireChild<EditText>(deviceView, 2131297857)
        requireChild<EditText>(deviceView, 2131297858)
        val v5VideoNameContainer = requireChild<CardView>(deviceView, 2131297859)
        requireChild<EditText>(deviceView, 2131297861)
        val videoProgressBar = requireChild<ProgressBar>(deviceView, 2131297863)
        val mergeButton = requireChild<FloatingActionButton>(deviceView, 2131297876)
        // Only the panel views that later code uses go into SwapDeviceBinding. The argument order
        // must match its constructor.
        val deviceBinding = SwapDeviceBinding(
            extractButton, swapButton, swapProgressBar, swapVideoClear, statusText,
            v4CroppedVideoContainer, v5CroppedVideo, v5SourceVideo, v5SourceVideoName,
            v5VideoNameContainer, videoProgressBar, mergeButton
        )

        // The scroll view, tab layout and pager are direct children of the root, so they are
        // looked up from view and not from deviceView.
        val scrollView = requireChild<ScrollView>(view, 2131297878)
        val tabLayout = requireChild<TabLayout>(view, 2131297879)
        val viewPager = requireChild<ViewPager2>(view, 2131297880)
        binding = FacesetTabBinding(view as LinearLayout, deviceBinding, scrollView, tabLayout, viewPager)
        return binding.root
    }

    /**
     * Hides the video controls before the fragment pauses so they do not stay on screen. This
     * needs mediaController, which is set in onViewCreated.
     */
    override fun onPause() {
        mediaController.hide()
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before anything else, because loadVideo and onPause depend on it.
        mediaController = AlwaysVisibleMediaController(context, 1)
        // Registered on both branches below, so a reset is delivered whether or not the full setup
        // runs.
        viewModel.resetDone.observe(viewLifecycleOwner, LambdaObserver(15, SwapMainCallback(this, 6)))

        val dir: File =
            File(viewModel.v6FaceExtractor.application.filesDir, "video_deepfake_files")
        var loadResult: Boolean = false
        val extractedFacesFilePath: File = File(dir, "faceSetData.txt")
        // A missing file, or a path that is not a regular file, counts as a failed load, which
        // leads to the resetVideoSwap branch.
        if (!extractedFacesFilePath.isFile) {
            extractedFacesFilePath.getPath()
            extractedFacesFilePath.exists()
            extractedFacesFilePath.isFile()
            loadResult = false
        } else {
            var faceModelData: FaceModelSaveData? = null
            // Any read or parse error is swallowed. faceModelData then stays null and is treated
            // the same as a missing file.
            try {
                faceModelData = FaceSetUtils.readFaceModelFile(extractedFacesFilePath)
            } catch (_: Exception) {
            }

            if (faceModelData != null) {
                faceModelData.extractedFacesFrameList.size
                faceModelData.extractedFaces.size
                for (entry in faceModelData.extractedFaces.entries) {
                    val frameId: Int = entry.key
                    val face: IaeExtractedFace = entry.value
                    face.javaClass
                }
                for (entry in faceModelData.extractedFacesFrameList.entries) {
                    val id: Int = entry.key
                    val inner: HashMap<Int, IaeExtractedFace> = entry.value
                    for (innerEntry in inner.entries) {
                        val midx: Int = innerEntry.key
                        val vlom: IaeExtractedFace = innerEntry.value
                        vlom.javaClass
                    }
                }
                // Hands the loaded face set to the shared extractor, where other users of the view
                // model can see it.
                viewModel.v6FaceExtractor.faceModelData = faceModelData
                loadResult = true
            } else {
                loadResult = false
            }
        }

        val videoSwapOutputFile: File = viewModel.videoSwapSettings.croppedFile as File
        // The full setup runs only when the face set loaded and no output file exists yet. For
        // example, a readable faceSetData.txt with no output file gives the setup path, while an
        // existing output file leads to resetVideoSwap even if the face set loaded.
        if (!videoSwapOutputFile.exists() && loadResult) {
            // tintAnimator is created here, before any of the observers and listeners below are
            // registered.
            setupTintAnimator()
            bindVideoObservers()
            setupClickListeners()
            observeViewModel()
            val videoPrepared: Boolean = viewModel.videoSwapSettings.isCropped()
            viewModel.videoSwapSettings.setCropped(videoPrepared)
            val videoPrepared2: Boolean = viewModel.videoSwapSettings.isVideoFramesExtracted
            viewModel.videoSwapSettings.setVideoFramesExtracted(videoPrepared2)

            // Restores the faces-extracted flag from the boolean preference
            // "videoSwapIsFacesExtracted". It falls back to false when the key has never been
            // written.
            viewModel.v6FaceExtractor.setFacesExtracted(
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(viewModel.v6FaceExtractor.application)
                    .getBoolean("videoSwapIsFacesExtracted", false)
            )

            // Runs on the fragment's lifecycle scope, so the coroutine is cancelled when the
            // fragment is destroyed. await suspends until the document fetch finishes.
            lifecycleScope.launch {
                val userDocTask = viewModel.userDocument.get()
                val userSnapshot = try {
                    userDocTask.await()
                } catch (e: Exception) {
                    return@launch
                }
                if (userSnapshot.exists()) {
                    var versionCode: Int = 0
                    try {
                        val strVersionCode = userSnapshot.get("signUpVersionCode").toString()
                        versionCode = strVersionCode.toDouble().toInt()
                    } catch (e: Exception) {
                    }
                    // Accounts signed up from version code 66 on only get the online tab
                    if (versionCode >= 66) {
                        setupTabs(false)
                    } else {
                        setupTabs(true)
                    }
                } else {
                    // With no user document there is no version to check, so only the online tab
                    // is shown.
                    setupTabs(false)
                }
            }
        } else {
            initialized = true
            viewModel.resetVideoSwap()
        }

    }

    /**
     * Tabs:
     * 1. Online
     * 2. Device
     */
    fun setupTabs(isWithSetup: Boolean) {
        // A new ArrayList is installed on the adapter each time, so calling setupTabs again does
        // not stack up pages from earlier calls.
        tabAdapter = JobPagerAdapter(childFragmentManager, lifecycle, 4).apply {
            fragments = ArrayList()
        }

        // 0 = Online
        val onlineFragment = V6SwapOnlineFragment()
        val onlineArgs = Bundle()
        onlineArgs.putBoolean("param1", false)
        onlineFragment.arguments = onlineArgs
        // Adding at size appends, so the online page is always at position 0 and the device page,
        // when added, at position 1.
        tabAdapter.fragments.add(tabAdapter.fragments.size, onlineFragment)

        val tabLayout = binding.v6SwapMainTabLayout

        // 1 = Device
        if (isWithSetup) {
            val deviceFragment = V6SwapDeviceFragment()
            val deviceArgs = Bundle()
            deviceArgs.putBoolean("param1", false)
            deviceFragment.arguments = deviceArgs
            tabAdapter.fragments.add(tabAdapter.fragments.size, deviceFragment)
        } else {
            // With only the online page there is nothing to switch between, so the tab strip is
            // hidden.
            tabLayout.visibility = View.GONE
        }

        // ViewPager
        val viewPager = binding.v6SwapMainViewpager
        // The adapter must be set before TabLayoutMediator.attach, which throws if the ViewPager2
        // has no adapter.
        viewPager.adapter = tabAdapter

        // TabLayout + Mediator
        val strategy = TabAndTokenHandler(isWithSetup, this, 1)
        // The mediator keeps the tabs in step with the pager pages. TabAndTokenHandler receives
        // isWithSetup along with this fragment.
        TabLayoutMediator(tabLayout, viewPager, strategy).attach()
        tabLayout.setInlineLabel(true)

        // Tab selection listener
        tabLayout.addOnTabSelectedListener(
            SwapMainCallbackTabSelectedListener(this, 4)
        )
    }

    /**
     * Sets the button's tint from isEnabled: inversePrimary when enabled, inverseSurface when not.
     * It then updates the animator and the visibility. A VISIBLE value shows the button before the
     * animator changes, any other non-null value hides it after the animator changes, and null
     * leaves visibility alone.
     */
    fun updateActionButton(
        swapButton: FloatingActionButton,
        isEnabled: Boolean,
        isVisible: Int? = null,
        tintAnimator: ObjectAnimator? = null
    ) {
        if (isEnabled) {
            swapButton.backgroundTintList =
                ColorStateList.valueOf(requireContext().getColor(R.color.md_theme_inversePrimary))
        } else {
            swapButton.backgroundTintList =
                ColorStateList.valueOf(requireContext().getColor(R.color.md_theme_inverseSurface))
        }
        listOf(View.VISIBLE, View.INVISIBLE, View.GONE, null).contains(isVisible)
        if (isVisible == null) {
            setAnimatorRunning(tintAnimator, isEnabled)
        } else if (isVisible == View.VISIBLE) {
            swapButton.setVisibility(isVisible)
            setAnimatorRunning(tintAnimator, isEnabled)
        } else {
            setAnimatorRunning(tintAnimator, isEnabled)
            swapButton.setVisibility(isVisible)
        }

        // The tint is applied a second time because the animator made by setupTintAnimator drives
        // backgroundTintList, and ending it leaves that property at its end value. Writing the
        // tint again makes sure the final colour matches isEnabled.
        if (isEnabled) {
            swapButton.backgroundTintList =
                ColorStateList.valueOf(requireContext().getColor(R.color.md_theme_inversePrimary))
        } else {
            swapButton.backgroundTintList =
                ColorStateList.valueOf(requireContext().getColor(R.color.md_theme_inverseSurface))
        }
    }

    /**
     * Puts a button back to its idle look (ConfirmActionDialogListener's clear-video confirm): the
     * disabled tint and no pulse. With doRefresh it is also shown again.
     */
    fun updateActionButtonDefaults(button: FloatingActionButton, doRefresh: Boolean) {
        updateActionButton(button, false, if (doRefresh) View.VISIBLE else null)
    }

    /**
     * The animator targets the swap button's backgroundTintList with one end value, white, and
     * ColorTransitionEvaluator works out the colours in between. With only one value given, the
     * start colour is read from the button when the animation starts. Together with the reverse
     * repeat set in setAnimatorRunning, the button pulses between its current tint and white.
     */
    fun setupTintAnimator(){
        tintAnimator = ObjectAnimator.ofPropertyValuesHolder(
            binding.deviceBinding.processCropVideoButton,
            PropertyValuesHolder.ofObject(
                "backgroundTintList",
                ColorTransitionEvaluator(0),
                ColorStateList.valueOf(Color.WHITE)
            )
        )
    }

    /**
     * Sets up the swap and extract click handlers and five observers tied to viewLifecycleOwner,
     * so all of them are dropped when the view is destroyed. Each observer gets its own
     * SwapMainCallback index.
     */
    fun observeViewModel() {
        binding.deviceBinding.processCropVideoButton.setOnClickListener(ButtonClickListener(this, 3))
        binding.deviceBinding.cropVideoPauseButton.setOnClickListener(ButtonClickListener(this, 0))
        viewModel.videoSwapSettings.fileNameLiveData.observe(
            viewLifecycleOwner,
            LambdaObserver(15, SwapMainCallback(this, 0))
        )

        viewModel.videoSwapSettings.galbeRioConfig.loadingData.observe(
            viewLifecycleOwner,
            LambdaObserver(15, SwapMainCallback(this, 1))
        )

        // sourceVideoUri is also observed in bindVideoObservers, so every change to it reaches
        // both callbacks.
        viewModel.videoSwapSettings.croppedLiveData.observe(
            viewLifecycleOwner,
            LambdaObserver(15, SwapMainCallback(this, 2))
        )

        viewModel.videoSwapSettings.galbeRioConfig.progress.observe(
            viewLifecycleOwner,
            LambdaObserver(15, SwapMainCallback(this, 3))
        )

        viewModel.videoSwapSettings.galbeRioConfig.progressData.observe(
            viewLifecycleOwner,
            LambdaObserver(15, SwapMainCallback(this, 4))
        )
    }

    fun bindVideoObservers() {
        val videoNameText: CardView = binding.deviceBinding.v5VideoNameContainer

        val videoView: VideoView = binding.deviceBinding.v5SourceVideo
        val videoPreviewLayout: CardView = binding.deviceBinding.v4CroppedVideoContainer

        // The source video view, name card and preview card are handed to the callback when it is
        // created, so it does not look them up through binding itself.
        viewModel.videoSwapSettings.croppedLiveData.observe(
            viewLifecycleOwner,
            LambdaObserver(15, UiUpdateAction(this, videoView, videoNameText, videoPreviewLayout, 2))
        )

        viewModel.videoSwapSettings.isCropped()

        viewModel.videoSwapSettings.galbeRioConfigAlt.progressData.observe(
            viewLifecycleOwner,
            LambdaObserver(15, SwapMainCallback(this, 5))
        )
    }

    /**
     * Scroll and focus listeners, merge button and clear-video button handling.
     */
    fun setupClickListeners() {
        // Both the scroll listener and the focus listener are attached to the same scroll view.
        binding.v6SwapMainScroll.setOnScrollChangeListener(
            ScrollHideListener(this)
        )

        binding.v6SwapMainScroll.setOnFocusChangeListener(
            FocusHideListener(this)
        )

        binding.deviceBinding.selectVideoButton.setOnClickListener(
            ButtonClickListener(this, 1)
        )

        val clearVideoButton: FloatingActionButton = binding.deviceBinding.swapVideoClear
        // The clear button's visibility depends on both the selected video and the cropped video.
        // Each source gets a separate callback index but the same button.
        viewModel.videoSwapSettings.galbeRioConfig.loadingData.observe(
            viewLifecycleOwner,
            LambdaObserver(15, ClearButtonVisibilityCallback(this, clearVideoButton, 0))
        )

        viewModel.v6VideoSwapper.resultCodeLive.observe(
            viewLifecycleOwner,
            LambdaObserver(15, ClearButtonVisibilityCallback(this, clearVideoButton, 1))
        )

        viewModel.faceModelDownloader.progress.observe(
            viewLifecycleOwner,
            LambdaObserver(15, GalbeRioCallback(11))
        )

        clearVideoButton.setOnClickListener(ButtonClickListener(this, 2))
    }

    /**
     * Registered as a property initializer, so the launcher exists when the fragment is
     * constructed. The Activity Result API requires registration before the fragment is created.
     */
    val pickMediaLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
        ActivityResultSaver(4, this)
    )

    /**
     * Writes straight to the status view, so it needs binding and must be called after
     * onCreateView.
     */
    fun setStatusText(text: String) {
        val statusText: TextView = binding.deviceBinding.statusText
        statusText.setText(text)
    }

    fun showSourceVideoName() {
        val sourceVideoName: TextView = binding.deviceBinding.v5SourceVideoName
        // Shows the value stored under "file_name" in the swap settings.
        sourceVideoName.setText(viewModel.videoSwapSettings.getSetting("file_name"))
    }

    /**
     * Returns false without changing anything when the fragment has no context, when the file
     * resolved from uri does not exist, or when MediaMetadataRetriever cannot open the uri.
     * Otherwise it sizes sourceVideo, attaches the shared controller, starts loading the video and
     * returns true.
     */
    fun loadVideo(uri: Uri, sourceVideo: VideoView): Boolean {
        val context: Context = context ?: return false
        uri.toString()
        val sourceFile: File = SignalUtils.uriToFile(uri)
        sourceFile.exists()
        val videoFile: File = SignalUtils.uriToFile(uri)
        return if (videoFile.exists()) {
            val progress: VideoView = binding.deviceBinding.v5CroppedVideo
            // The cropped-video view is shown while the metadata is read, then hidden again before
            // this method returns.
            progress.setVisibility(View.VISIBLE)
            val layoutParams: ViewGroup.LayoutParams = sourceVideo.getLayoutParams()
            val retriever: MediaMetadataRetriever = MediaMetadataRetriever()

            try {
                retriever.setDataSource(context, uri)
            } catch (e: Exception) {
                retriever.release()
                progress.setVisibility(View.GONE)
                return false
            }

            // The height comes from the video's metadata and is capped at 180 dp converted to
            // pixels. For example, at a density of 3.0 the cap is 540, so a 1080-high video gets
            // 540 and a 480-high video keeps 480. Missing or empty metadata leaves the height at
            // 0.
            val height: String? = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            retriever.release()
            var heightInt = 0
            if (height != null && height.length != 0) {
                heightInt = height.toInt()
                val maxHeight: Int = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    180.0f,
                    resources.displayMetrics
                ).toInt()
                if (heightInt > maxHeight) {
                    heightInt = maxHeight
                }
            }

            layoutParams.height = heightInt
            sourceVideo.setLayoutParams(layoutParams)
            // The shared controller is bound to this view and anchored to it before the view is
            // given its video.
            mediaController.setMediaPlayer(sourceVideo)
            mediaController.setAnchorView(sourceVideo)
            sourceVideo.setMediaController(mediaController)
            progress.setVisibility(View.GONE)
            sourceVideo.setVideoURI(uri)
            // Seeking to 1 ms makes the view show a frame before playback starts.
            sourceVideo.seekTo(1)
            sourceVideo.setVisibility(View.VISIBLE)
            val videoPreviewLayout: CardView = binding.deviceBinding.v4CroppedVideoContainer
            // The preview card is hidden so that only the source video is shown.
            videoPreviewLayout.setVisibility(View.GONE)
            true
        } else {
            false
        }
    }


}

/**
 * updateActionButton under the argument names SwapMainCallback passes: actionIsProcess is the
 * enabled state, visibility the visibility to set.
 */
fun V6SwapMainFragment.updateActionButton(
    swapButton: FloatingActionButton,
    actionIsProcess: Boolean,
    visibility: Int? = null,
    tintAnimator: ObjectAnimator? = null
) = updateActionButton(swapButton, actionIsProcess, visibility, tintAnimator)
