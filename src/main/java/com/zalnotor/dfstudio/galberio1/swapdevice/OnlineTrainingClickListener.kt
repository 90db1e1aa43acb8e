/*
 * Handles clicks on the online training screen. Action 0 validates the selected model and starts a
 * new online run (the fragment's setupTrainingJob), and any other action handles a job whose
 * snapshot reports queued (the fragment's setUpOnlineTrainingStatus, which offers to cancel it). Both paths
 * check the selection, an active network and a user id before they show progress and launch a
 * coroutine in the fragment's lifecycleScope. Starting also rebuilds a working copy of the model's
 * face set: it zips the model directory into out.zip, unpacks that into a fixed folder under
 * filesDir, and launches training only if the unzip succeeds.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import com.google.firebase.auth.FirebaseAuth
import faceset.FaceSetUtils
import kotlinx.coroutines.launch
import java.io.File

class OnlineTrainingClickListener(
    val fragment: V6TrainOnlineFragment,
    val action: Int
) : View.OnClickListener  {
    override fun onClick(p0: View?) {
        when(action) {
            0 -> {
                val vm = fragment.viewModel
                val selectedModel = vm.selectedFaceModel.value
                if (selectedModel == null) {
                    vm.showMessage("Select a model/checkpoint")
                    return
                }

                // Models reporting isPretrain are refused before any file work happens.
                if (selectedModel.isPretrain) {
                    vm.showMessage("Invalid Model")
                    return
                }

                val faceModel = FaceSetUtils.loadFaceModel(vm.getApplication(), selectedModel.faceModelId)
                // A missing face model and an empty face list both count as 0 and stop here.
                val imgCount = faceModel?.extractedFaces?.size ?: 0
                if (imgCount == 0) {
                    vm.showMessage(fragment.getString(R.string.no_face_detected))
                    return
                }

                // Only an exact true blocks here, so a null training flag counts as not training.
                if (vm.v6ModelTrainer.isTraining.value == true) {
                    vm.showMessage("Training...")
                    return
                }

                val iterationsToTrain = vm.trainingJobViewModel.iterationTier.value

                if (iterationsToTrain == null) {
                    vm.showMessage("Select number of iterations to train online")
                    return
                }

                // Choice 1 is refused once the model has 500 or more iterations. A model at 800
                // picking 1 stops here, while a model at 499, or any other choice, passes.
                if (selectedModel.iterations >= 500 && iterationsToTrain == 1) {
                    vm.showMessage(
                        String.format(
                            "Training more than %d iterations require credits",
                            500))
                    return
                }

                val context = fragment.requireContext()
                var manager: ConnectivityManager? = null
                try {
                    // A lookup failure is swallowed and leaves manager null, which is then treated
                    // as no network.
                    manager = context.getSystemService("connectivity") as ConnectivityManager
                } catch (e: Exception) {
                }
                // 0: no network, 1: cellular, 2: wifi, 3: ethernet
                val connectivityType = if (manager != null) {
                    // Transports are tested as cellular, then Wi-Fi, then ethernet, and the first
                    // match wins. Any other transport maps to 0 and is refused like no network.
                    val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                    if (networkCapabilities == null) {
                        0
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        1
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        2
                    } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                        3
                    } else {
                        0
                    }
                } else {
                    0
                }

                if (connectivityType == 0) {
                    vm.showDefaultError()
                    return
                }

                val userId = FirebaseAuth.getInstance().uid
                // A null or empty userId ends the start with the default error.
                if (userId.isNullOrEmpty()) {
                    vm.showDefaultError()
                    return
                }

                // Progress is shown before the zip and unzip work, which runs inside onClick on
                // the UI thread before any coroutine exists.
                vm.showProgress("",true)

                val zipFileName = "testZip"

                val zipFolder = File(fragment.requireContext().filesDir,zipFileName)
                val faceSetDir = File(fragment.requireContext().filesDir,"faceSets")
                val selectedFaceDir = File(faceSetDir,selectedModel.faceModelId)
                val out = File(selectedFaceDir,"out.zip")

                // The target folder is cleared first so that files left from an earlier model
                // cannot mix into this extraction.
                zipFolder.deleteRecursively()
                FaceSetUtils.zipDirectory(fragment.requireContext(),selectedFaceDir,out)
                // On failure the error text goes to showProgress with false, no coroutine is
                // launched, and out.zip stays in the face set directory.
                if(!FaceSetUtils.unzip(out,zipFolder)){
                    vm.showProgress("Unable to process face data. Files in the Face Editor may be corrupt.", false)

                    return
                }

                // No dispatcher is given, so the setup runs on lifecycleScope's main
                // dispatcher and is cancelled with the fragment.
                fragment.lifecycleScope.launch {
                    fragment.setupTrainingJob(userId, selectedModel)
                }
            }
            else -> {
                val viewModel = fragment.viewModel
                val selectedModel = viewModel.selectedFaceModel.value
                if (selectedModel == null) {
                    viewModel.showMessage("Select a model/checkpoint")
                    return
                }

                val snapshot = viewModel.trainingJobViewModel.job.value
                // A missing snapshot gives null and a missing field gives an empty string, so only
                // the literal status queued resumes.
                val jobStatus = snapshot?.let { (it.get("jobStatus") ?: "").toString() }

                // Any other status leaves the click with no effect and no message.
                if (jobStatus == "queued") {
                    val context = fragment.requireContext()
                    var manager: ConnectivityManager? = null
                    try {
                        manager = context.getSystemService("connectivity") as ConnectivityManager
                    } catch (e: Exception) {
                    }

                    if (manager != null) {
                        val networkCapabilities = manager.getNetworkCapabilities(manager.activeNetwork)
                        // The resume path accepts any of the three transports in one test instead
                        // of ranking them.
                        if (networkCapabilities != null &&
                            (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                            val userId = FirebaseAuth.getInstance().uid
                            // A null userId stops the resume with the default error.
                            if (userId == null) {
                                viewModel.showDefaultError()
                                return
                            }

                            (fragment.binding.cancelButton as Button).isEnabled = false

                            // The cancel button was disabled just before this, so repeated taps
                            // cannot launch a second setUpOnlineTrainingStatus.
                            viewModel.showProgress("",true)

                            fragment.lifecycleScope.launch {
                                fragment.setUpOnlineTrainingStatus(userId, selectedModel)
                            }
                            // Returning here means the default error below appears only when no
                            // usable network or connectivity service was found.
                            return
                        }
                    }

                    viewModel.showDefaultError()
                }
            }
    }
    }
}
