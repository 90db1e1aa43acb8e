/*
 * Runs when the user confirms an online training dialog. It checks that the active network offers
 * Wi-Fi, cellular or Ethernet transport. Without one, it shows an error through the fragment's
 * view model; with one, it shows progress and launches a coroutine. Mode 0 creates the training
 * job (createTrainingJob), and every other mode runs the fragment's cancel check for a queued job
 * (setUpOnlineTrainingStatus); the network check is identical in both branches.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.galberio1.FaceModel
import kotlinx.coroutines.launch

class TrainOnlineConfirmListener(
    private val fragment: V6TrainOnlineFragment,
    private val model: FaceModel,
    private val mode: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (mode) {
            0 -> {
                val context = fragment.requireContext()
                // A lookup that throws, or a service that is not a ConnectivityManager, yields
                // null, and null counts as having no network rather than crashing the click.
                val cm = try {
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                } catch (e: Exception) {
                    null
                }
                val hasNetwork =
                    if (cm == null) false
                    else {
                        val nw = cm.activeNetwork
                        // When caps is null, hasNetwork is false. A network whose only transports
                        // are other than these three also counts as no network.
                        val caps = cm.getNetworkCapabilities(nw)
                        caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR
                        ) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    }
                if (!hasNetwork)
                    fragment.viewModel.showDefaultError()
                else {
                    // Progress appears before the coroutine starts. The job runs in the fragment's
                    // lifecycleScope, so it is cancelled if the fragment is destroyed.
                    fragment.viewModel.showProgress("", true)

                    fragment.lifecycleScope.launch {
                        fragment.viewModel.trainingJobViewModel.createTrainingJob(fragment.viewModel.userId, model)
                    }
                }
            }

            else -> {
                val context = fragment.requireContext()
                val cm = try {
                    context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                } catch (e: Exception) {
                    null
                }
                val hasNetwork =
                    if (cm == null) false
                    else {
                        val nw = cm.activeNetwork
                        val caps = cm.getNetworkCapabilities(nw)
                        caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR
                        ) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                    }
                // This is the same check as mode 0; only the launched job differs.
                if (!hasNetwork)
                    fragment.viewModel.showDefaultError()
                else {
                    fragment.viewModel.showProgress("", true)

                    fragment.lifecycleScope.launch {
                        fragment.setUpOnlineTrainingStatus(fragment.viewModel.userId, model)
                    }
                }
            }
        }
    }
}
