/*
 * The online page of the image swap (the first tab of V6SwapImageMainFragment). The image picked
 * on the main page goes to the server as a swap job, paid by an ad or by 2 credits; the page lists
 * the user's image jobs, follows them, and downloads, shows and saves a finished job's image. Its
 * observers are SwapImageOnlineObserver(this, id), its swap button SwapOnlineClickListener(0, this)
 * and its two payment options RadioGroupClickListener(.., 0); this class holds the steps they
 * launch. The job state lives in the view model's V6SwapImageOnlineManager (faceSetManager).
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.auth.LiveDataObserver
import com.google.firebase.firestore.DocumentSnapshot
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.v6.putEstimatedTimeIntoTextView
import com.zalnotor.dfstudio.utils.AppState
import databinding.FragmentV6SwapImageOnlineBinding
import kotlinx.coroutines.launch
import java.io.File

class V6SwapImageOnlineFragment : Fragment() {

    val viewModel: V6DeepfakeStudio by activityViewModels()
    lateinit var binding: FragmentV6SwapImageOnlineBinding

    /**
     * Writes a downloaded result into the document the user picks (ActivityResultSaver 3 reads
     * the folder and file name that SwapImageOnlineObserver 5 stored).
     */
    val saveResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), ActivityResultSaver(3, this)
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentV6SwapImageOnlineBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val manager = viewModel.faceSetManager
        binding.downloadButton.setOnClickListener(SwapOnlineClickListener(0, this))
        val options = listOf(binding.adOptionRadio, binding.creditsOptionRadio)
        options.forEachIndexed { index, radio ->
            radio.setOnClickListener(RadioGroupClickListener(options, index, radio, this, 0))
        }

        manager.createdJob.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 0)))
        manager.pendingStatus.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 1)))
        manager.endedJob.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 2)))
        manager.pendingJob.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 3)))
        viewModel.dataReady.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 4)))
        manager.queueTime.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 5)))
        viewModel.selectedFaceModel.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 6)))
        manager.errorMessage.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 7)))
        manager.uploadState.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 8)))
        AppState.statusLiveData.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 9)))
        manager.jobs.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 10)))
        manager.queuePosition.observe(viewLifecycleOwner, LiveDataObserver(SwapImageOnlineObserver(this, 11)))
    }

    /**
     * The ad option is open while an ad can pay for a swap (SwapImageOnlineObserver 9).
     */
    fun setAdButtonsEnabled(enabled: Boolean) {
        binding.adOptionRadio.isEnabled = enabled
    }

    /**
     * A job was created: the list is reloaded, so its row appears and is followed.
     */
    suspend fun setUpOnlineSwapObservers3_1() {
        viewModel.showProgress("", false)
        viewModel.showMessage(getString(R.string.swap_image_online_job_created))
        viewModel.faceSetManager.loadJobs()
        setUpUI4_1()
    }

    /**
     * No job came of the request; the manager has posted why.
     */
    suspend fun setUpOnlineSwapObservers3_2() {
        viewModel.showProgress("", false)
    }

    /**
     * A job of the face model faceModelId was deleted (the manager has already removed its row).
     */
    suspend fun setUpOnlineSwapObservers4_1(faceModelId: String?) {
        viewModel.showProgress("", false)
        viewModel.showMessage(getString(R.string.swap_image_online_job_deleted))
        setUpUI4_1()
    }

    /**
     * A followed job ended: the list is reloaded so its row offers the result.
     */
    suspend fun setUpOnlineSwapObservers5_1() {
        viewModel.faceSetManager.loadJobs()
    }

    /**
     * The picked image changed: the estimate is refreshed.
     */
    suspend fun setUpOnlineSwapObservers6_1() {
        setUpUI4_1()
    }

    /**
     * The face models are loaded: the user's image jobs are listed.
     */
    suspend fun setUpUI1_1() {
        viewModel.faceSetManager.loadJobs()
        setUpUI4_1()
    }

    /**
     * The swap button needs a selected model and a picked image; the estimate beside it is the
     * wait of a new job in the shared queue.
     */
    suspend fun setUpUI4_1() {
        binding.downloadButton.isEnabled =
            viewModel.selectedFaceModel.value != null && viewModel.faceSetManager.pendingJob.value == true
        viewModel.faceSetManager.putEstimatedTimeIntoTextView("", binding.queueTimeText)
    }

    /**
     * Downloads the finished job's image into imageFile, shows it and asks where to save it; a
     * failed download only hides the progress (the manager has posted why).
     */
    suspend fun saveResult2(result: DocumentSnapshot, imageFile: File) {
        val downloaded = viewModel.faceSetManager.downloadSwappedImage(result, imageFile)
        viewModel.showProgress("", false)
        if (downloaded != true || !imageFile.exists()) return
        binding.resultImage.setImageBitmap(BitmapFactory.decodeFile(imageFile.absolutePath))
        binding.resultImage.visibility = View.VISIBLE
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/jpeg"
            putExtra(Intent.EXTRA_TITLE, imageFile.name)
        }
        saveResultLauncher.launch(intent)
    }
}

/**
 * A payment option was chosen (RadioGroupClickListener 0): the page is redrawn.
 */
suspend fun onOptionSelected(fragment: V6SwapImageOnlineFragment) {
    fragment.setUpUI4_1()
}

/**
 * Sends the picked image as a swap job paid by an ad (SwapOnlineClickListener 0, once a reward was
 * earned); SwapImageOnlineObserver 0 hears the outcome.
 */
suspend fun startImageSwap(fragment: V6SwapImageOnlineFragment, model: FaceModel, srcFile: File) {
    fragment.viewModel.faceSetManager.sendCreateJobRequest(model, true, srcFile)
}

/**
 * The same after a rewarded ad (RewardedAdListener).
 */
suspend fun startImageSwapAfterReward(fragment: V6SwapImageOnlineFragment, model: FaceModel, srcFile: File) {
    startImageSwap(fragment, model, srcFile)
}

/**
 * The same after an interstitial (AdDialogClickListener).
 */
suspend fun startImageSwapAfterInterstitial(fragment: V6SwapImageOnlineFragment, model: FaceModel, srcFile: File) {
    startImageSwap(fragment, model, srcFile)
}

/**
 * Sends the picked image as a swap job paid by credits (CreditDialogClickListener 0).
 */
suspend fun startImageSwapWithCredits(fragment: V6SwapImageOnlineFragment, model: FaceModel, srcFile: File) {
    fragment.viewModel.faceSetManager.sendCreateJobRequest(model, false, srcFile)
}
