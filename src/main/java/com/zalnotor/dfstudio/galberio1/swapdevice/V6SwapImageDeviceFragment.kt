package com.zalnotor.dfstudio.galberio1.swapdevice

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import app.auth.LiveDataObserver as LambdaObserver
import com.zalnotor.dfstudio.galberio1.FaceModel
import faceset.FaceSetUtils as FaceUtils
import com.zalnotor.dfstudio.galberio1.IaeExtractedFace
import com.zalnotor.dfstudio.utils.AppState
import com.google.firebase.auth.FirebaseAuth
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceLandmark
import databinding.FragmentSwapBinding
import app.util.AppUtils.addWatermark
import app.util.AppUtils.compositeFace
import app.signals.SignalUtils
import app.signals.SignalUtils.Companion.loadInterpreter
import app.signals.SignalUtils.Companion.restoreCheckpoints
import com.google.android.gms.ads.interstitial.InterstitialAd
import kotlin.math.round
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

class V6SwapImageDeviceFragment : Fragment() {

   /**
    * Obtained through activityViewModels, so the swappers, model store and message and progress
    * calls belong to the host activity and are shared with any other fragment of that activity.
    */
   val viewModel: V6DeepfakeStudio by activityViewModels()

   lateinit var binding: FragmentSwapBinding

   /**
    * Registered when the fragment is constructed, as the result API requires; a denial only shows
    * a message, and a grant triggers nothing further here.
    */
   private val permissionLauncher = registerForActivityResult(
       ActivityResultContracts.RequestPermission()
   ) { granted ->
      if (!granted) {
         viewModel.showMessage("Permission denied")
      }
   }

   /**
    * Writes the swapped image into the document the user picks (ActivityResultSaver 1).
    */
   val saveLauncher = registerForActivityResult(
       ActivityResultContracts.StartActivityForResult(), ActivityResultSaver(1, this)
   )

   /**
    * These three LiveData values chain the download flow: a model that needs fetching goes to
    * modelDownloadState, a checkpoint that needs fetching goes to checkpointDownloadState, and
    * setting checkpointReady to true is what starts the swap through its observer.
    */
   val modelDownloadState = MutableLiveData<DownloadDetails?>()
   val checkpointDownloadState = MutableLiveData<DownloadDetails?>()
   val checkpointReady = MutableLiveData<Boolean>()
   /**
    * These three values are packed, with a literal 0 in the third slot, into the blendingConfig
    * list that compositeFace receives for every face.
    */
   private val featherRadius = 30
   private val blendWeight = 1.0f
   private val colorWeight = 1.0f

   override fun onCreateView(
       inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
   ): View {
      val view = inflater.inflate(R.layout.fragment_v6_swap_image_device, container, false)
      this.binding = FragmentSwapBinding.bind(view)
      return view
   }

   override fun onResume() {
      super.onResume()
      // Forces the root to lay out again each time the fragment returns to the foreground.
      binding.root.requestLayout()
   }

   /**
    * Both setup methods observe with viewLifecycleOwner and use binding, which onCreateView has
    * already assigned by this point.
    */
   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      setUpSwapImage()
      setUpModelDownloader()
   }

   private fun setUpSwapImage() {
      // The empty lambda keeps the status LiveData observed for the view's lifetime without acting
      // on its values.
      viewModel.v6ImageSwapper.statusMessage.observe(
          viewLifecycleOwner, LambdaObserver { })

      binding.fabFirst.setOnClickListener {
         SwapImageClickListener(this, 0).onClick(it)
      }
      // The save button writes the swapped image out.
      binding.fabSecond.setOnClickListener(SwapImageClickListener(this, 1))
      // The picked image, shown beside the swapped one.
      viewModel.swapState.inputImage.observe(viewLifecycleOwner, LambdaObserver(SwapImageStateCallback(this, 1)))
      // Any bitmap the swapper publishes is shown here, including the result written at the end of
      // swapBitmapWithFaceModel.
      viewModel.v6ImageSwapper.swappedImage.observe(
          viewLifecycleOwner, LambdaObserver { bitmap -> binding.swapImage.setImageBitmap(bitmap) })
   }

   private fun setUpModelDownloader() {
      modelDownloadState.observe(
          viewLifecycleOwner, LambdaObserver(SwapImageStateCallback(this, 2)))
      checkpointDownloadState.observe(
          viewLifecycleOwner, LambdaObserver(SwapImageStateCallback(this, 3)))
      checkpointReady.observe(
          viewLifecycleOwner,
          LambdaObserver(SwapImageStateCallback(this, 0))
      )
   }

   /**
    * The swap button's action (SwapImageClickListener 0): fetch what is missing, then swap.
    */
   suspend fun setUpSwapImageAction() {
      downloadModel()
   }

   private suspend fun downloadModel() {
      // A null result ends the flow with no further step here.
      val faceModel = viewModel.getModelDownloadDetails() ?: return

      // When the model file itself must be fetched, the work is handed to the modelDownloadState
      // observer, which downloads it and then calls downloadCheckpoint.
      if (faceModel.downloadRequired) {
         modelDownloadState.value = faceModel
         return
      }

      val modelFileLocal = faceModel.destFile.absolutePath
      downloadCheckpoint()
   }

   private suspend fun downloadCheckpoint() {
      val faceModelDTO = viewModel.selectedFaceModel.value
      val checkpointDetails = if (faceModelDTO == null) {
         val err = requireContext().getString(R.string.error_retrieve_selected_model)
         viewModel.showMessage(err)
         null
      } else {
         viewModel.modelStore.getCheckpointDownloadDetails(
             faceModel = faceModelDTO,
             appCollectionName = viewModel.userId,
         )
      }
      // Only an explicit true defers to the checkpoint download; null details or details that need
      // no download both set checkpointReady to true, so a swap is attempted at once.
      if (checkpointDetails?.downloadRequired == true) {
         checkpointDownloadState.value = checkpointDetails
      } else {
         checkpointReady.value = true
      }
   }

   fun downloadFromModelDialog(modelDetails: DownloadDetails?) {
      lifecycleScope.launch {
         // The !! holds because both state values are only ever set to non-null details. Comparing
         // with true makes a null or false download result stop the chain.
         val canContinue = viewModel.modelStore.downloadFile(modelDetails!!)
         if (canContinue == true) downloadCheckpoint()
      }
   }

   fun downloadDetailsAndMarkFailed(checkpointDetails: DownloadDetails?) {
      lifecycleScope.launch {
         val canContinue = viewModel.modelStore.downloadFile(checkpointDetails!!)
         if (canContinue == true) {
            checkpointReady.value = true
         }
      }
   }

   /**
    * A missing model or a missing image makes this a no-op.
    */
   private fun prepareSwapImage(image: Bitmap?) {
      val faceModel = viewModel.selectedFaceModel.value ?: return
      if (image == null) return
      lifecycleScope.launch { swapBitmapWithFaceModel(image, faceModel) }
   }

   suspend fun swapBitmapWithFaceModel(bitmap: Bitmap, faceModel: FaceModel) {
      // Rotation 0 means the bitmap is treated as already upright.
      val inputImage = InputImage.fromBitmap(bitmap, 0)
      val faceRecognizer = FaceUtils.createFaceDetector()
      val faces = faceRecognizer.process(inputImage).await()
      val faceList = mutableListOf<IaeExtractedFace>()
      val faceImages = mutableListOf<List<Bitmap>>()
      // Each detected face adds one IaeExtractedFace to faceList and one [face crop, mask crop]
      // pair to faceImages. The compositing loop pairs them by index, so the two lists must stay
      // in step.
      faces.forEach { face ->
         val original = bitmap
         val faceContour = face.getContour(FaceContour.FACE)
         val faceVector = FaceUtils.cropFaceBitmap(original, face)
         val faceMask = FaceUtils.cropFaceBitmap(
             FaceUtils.createMaskBitmap(original, faceContour), face
         )

         // Square crop 1.5 times the detected face width
         val faceWidth = round(face.boundingBox.width() * 1.5f)

         // The crop centre is the nose base landmark when the detector supplies one, and otherwise
         // the exact centre of the bounding box.
         val noseTip = face.getLandmark(FaceLandmark.NOSE_BASE)?.position
         val x = noseTip?.x
             ?: face.boundingBox.exactCenterX()
         val y =
             noseTip?.y ?: face.boundingBox.exactCenterY()

         // Only the crop size, the head roll angle and the centre carry data. The other fields get
         // empty strings, zeros and empty maps.
         faceList.add(
             IaeExtractedFace(
                 "",
                 "",
                 0,
                 "",
                 faceWidth,
                 faceWidth,
                 0.0f,
                 face.headEulerAngleZ,
                 x,
                 y,
                 HashMap(),
                 HashMap(),
                 HashMap(),
             )
         )
         val images = listOf(faceVector, faceMask)
         faceImages.add(images)
      }
      if (faceList.isEmpty()) {
         viewModel.showProgress("No faces detected", false)
         return
      }
      val interpreter =
          loadInterpreter(requireContext(), faceModel.modelFileName)
      if (interpreter == null) {
         viewModel.showProgress("Unable to load model. Insufficient RAM.", false)
         return
      }
      // null: checkpoint could not be loaded, false: model weights, true: checkpoint
      val isWeightLoaded =
          restoreCheckpoints(requireContext(), interpreter, faceModel.faceModelId)
      if (isWeightLoaded == null) {
         viewModel.showProgress("Failed to load checkpoint. Insufficient RAM.", false)
         return
      } else {
         val msg: String
         if (!isWeightLoaded) {
            msg = "Loaded model weights"
         } else {
            msg = "Loaded from checkpoint"
         }
         viewModel.showMessage(msg)
      }
      val context = requireContext()
      // A failed lookup or cast yields null, which leaves isInternetConnected false.
      val connectivityManager = try {
         context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
      } catch (_: Exception) {
         null
      }
      val networkInfo = connectivityManager?.activeNetwork
      val capabilities = connectivityManager?.getNetworkCapabilities(networkInfo)
      var isInternetConnected = false
      // The flag becomes true if the active network has a cellular, Wi-Fi or ethernet transport.
      // Any other transport, or no active network, leaves it false.
      if (connectivityManager != null && capabilities != null) {
         isInternetConnected = isInternetConnected || capabilities.hasTransport(
             NetworkCapabilities.TRANSPORT_CELLULAR
         )
         isInternetConnected = isInternetConnected || capabilities.hasTransport(
             NetworkCapabilities.TRANSPORT_WIFI
         )
         isInternetConnected = isInternetConnected || capabilities.hasTransport(
             NetworkCapabilities.TRANSPORT_ETHERNET
         )
      }
      if (!isInternetConnected && !viewModel.v6VideoSwapper.isInterAdWatched()) {
         viewModel.showDefaultError()
         viewModel.showProgress("", false)
         return
      }

      val intersAdm = AppState.progressLiveData.value as InterstitialAd?
      // The ad is shown only when an interstitial is loaded and the video swapper reports it
      // ready. The ad state is marked shown on that video swapper. Any exception from analytics
      // logging is swallowed, so it cannot stop the swap.
      val canPresentIAd = intersAdm != null && !viewModel.v6VideoSwapper.isInterAdWatched()
      if (canPresentIAd) {
         intersAdm?.show(requireActivity())
         viewModel.v6VideoSwapper.showInterAd()
         try {
            viewModel.analytics.logEvent(
                "deviceSwapImage",
                Bundle().apply {
                   putString(
                       "interAdForSwaps", FirebaseAuth.getInstance().uid ?: ""
                   )
                })
         } catch (_: Exception) {
         }
      }
      // The watermark is applied to the base image before any face is composited, so the faces are
      // drawn over the watermarked image.
      var user_image = Bitmap.createBitmap(bitmap)
      user_image = addWatermark(requireContext(), user_image)
      // Faces are composited one after another, and each compositeFace result becomes the
      // destination for the next face.
      faceList.forEachIndexed { index, faceDetails ->
         val images = faceImages[index]
         val source = images[0]
         val destination = images[0]
         val predictedFaceBitmaps = SignalUtils.inferPredictedBitmap(interpreter, destination, source)
         // The !! throws if the interpreter's output map has no "predicted_target" entry.
         val output = predictedFaceBitmaps["predicted_target"] as Bitmap?
         val bitmapMask = images[1]
         user_image = compositeFace(
             destinationBitmap = user_image,
             sourceBitmap = source,
             outputBitmap = output!!,
             maskBitmap = bitmapMask,
             faceInfo = faceDetails,
             blendingConfig = listOf(featherRadius, blendWeight, 0, colorWeight)
         )
      }
      // Publishing the result refreshes swapImage through the observer in setUpSwapImage, and it
      // becomes the input for the next swap.
      viewModel.v6ImageSwapper.swappedImage.value = user_image
      viewModel.showProgress("Image swapped", false)
   }
}

/**
 * Swaps the faces of image with faceModel on the device page (SwapImageStateCallback 0, once the
 * model and checkpoint are in place).
 */
suspend fun prepareSwapImage(fragment: V6SwapImageDeviceFragment, image: Bitmap, faceModel: FaceModel) {
   fragment.swapBitmapWithFaceModel(image, faceModel)
}
