/*
 * Callback whose mode decides how its argument p1 is read. Mode 0 checks the selected face model
 * and the input image, shows progress, then launches prepareSwapImage. Mode 1 shows or hides the
 * preview for a Bitmap. Mode 2 confirms a model download, and any other mode checks the
 * checkpoint's iteration count before confirming a checkpoint download. Confirmed downloads pass
 * the DownloadDetails to ImageModelDownloadDialogClickListener, with 0 for the model and 1 for the
 * checkpoint. Mode 1 changes views, so it must be invoked on the main thread.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener
import kotlinx.coroutines.launch

class SwapImageStateCallback(
    private val fragment: V6SwapImageDeviceFragment,
    private val mode: Int
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                // The cast throws if p1 is not a Boolean; the rest of mode 0 decides from
                // view-model state, not from p1.
                p1 as Boolean


                val selectedModelVersion = fragment.viewModel.selectedFaceModel.value
                selectedModelVersion ?: run {
                    fragment.viewModel.showMessage(fragment.getString(R.string.empty_model_versions_hint)); return
                }

                // Pretrained models skip every iteration check and go straight to the input-image
                // check.
                if (!selectedModelVersion.isPretrain) {
                    // The key joins the prefix with faceModelId, so model id 42 reads
                    // "deviceTrainingIterations_42", and a missing key reads as 0. A positive
                    // stored count takes the lenient branch, which only shows messages and never
                    // returns.
                    if (fragment.viewModel.preferences.getInt(
                            "deviceTrainingIterations_" + selectedModelVersion.faceModelId, 0
                        ) > 0
                    ) {
                        // Here 1 to 999 iterations show the credit hint, 1000 or more show
                        // nothing, and 0 or less shows "Using local checkpoint". All three cases
                        // continue to the swap.
                        if (selectedModelVersion.iterations > 0) {
                            if (selectedModelVersion.iterations < 1000) {
                                fragment.viewModel.showMessage(
                                    fragment.getString(R.string.next_iteration_credit_hint) + fragment.getString(
                                        R.string.available_credit_message
                                    )
                                );
                            }
                        } else {
                            fragment.viewModel.showMessage("Using local checkpoint")
                        }

                    } else {
                        // Without a stored count the checkpoint needs at least 1000 iterations: 0
                        // or less stops with the unavailable hint, and 1 to 999 stops with the
                        // no-credits message.
                        if (selectedModelVersion.iterations <= 0) {
                            fragment.viewModel.showMessage(fragment.getString(R.string.checkpoint_unavailable_hint));
                            return
                        }

                        if (selectedModelVersion.iterations < 1000) {
                            fragment.viewModel.showMessage("Checkpoint trained without credits cannot swap images.");
                            return
                        }
                    }
                }



                val inputImage =
                    fragment.viewModel.swapState.inputImage.value ?: run {
                        fragment.viewModel.showMessage("Select an image"); return
                    }

                // Progress is shown before the coroutine starts, so it is already visible while
                // prepareSwapImage runs in the fragment's lifecycleScope.
                fragment.viewModel.showProgress("", isVisible = true)

                fragment.lifecycleScope.launch {
                    prepareSwapImage(fragment, inputImage, selectedModelVersion)
                }
            }

            1 -> {
                // A null bitmap hides the preview, and a non-null one shows it. The return inside
                // run only ends invoke early.
                p1 as Bitmap?
                p1?.let {
                    fragment.binding.imagePreview.visibility = View.VISIBLE
                    fragment.binding.imagePreview.setImageBitmap(it)

                } ?: kotlin.run {
                    fragment.binding.imagePreview.visibility = View.GONE
                    return
                }
            }

            2 -> {
                p1 as DownloadDetails
                AlertDialog.Builder(fragment.context)
                    .setMessage(
                        String.format(
                            fragment.getString(R.string.download_confirm_hint_message_specific_resource),
                            "Model",
                            (p1.storageMetaData.sizeBytes * 1.0 / 1024 / 1024).toFloat()
                        )
                    )
                    .setTitle("Model Download")
                    .setPositiveButton(
                        R.string.download_positive_option,
                        ImageModelDownloadDialogClickListener(
                            fragment, downloadTask = p1, 0
                        )
                    )
                    .setNegativeButton(
                        R.string.download_negative_option, DismissClickListener(4)
                    )
                    .create().apply {
                        show()
                        window?.setBackgroundDrawableResource(R.color.white)
                    }
            }

            else -> {
                p1 as DownloadDetails

                val selectedModelVersion = fragment.viewModel.selectedFaceModel.value
                selectedModelVersion ?: run {
                    fragment.viewModel.showMessage(fragment.getString(R.string.empty_model_versions_hint)); return
                }

                // Only exactly 0 is rejected here. Below that, a count under 1000 shows the credit
                // dialog instead of offering a download, and its positive button goes to
                // DialogClickListener mode 2.
                if (selectedModelVersion.iterations == 0) {
                    fragment.viewModel.showMessage("Invalid checkpoint state");
                    return
                }

                if (selectedModelVersion.iterations < 1000) {
                    AlertDialog.Builder(fragment.context)
                        .setMessage(fragment.getString(R.string.next_iteration_credit_hint) + fragment.getString(
                            R.string.available_credit_message
                        ))
                        .setTitle("Using local checkpoint")
                        .setPositiveButton(
                            R.string.download_positive_option,
                            DialogClickListener(fragment, 2)
                        )
                        .create().apply {
                            show()
                            window?.setBackgroundDrawableResource(R.color.white)
                        }
                    return
                }
                // This point is reached only with 1000 or more iterations, and the checkpoint
                // download is offered with its size computed as in mode 2.
                AlertDialog.Builder(fragment.context)
                    .setMessage(
                        String.format(
                            fragment.getString(R.string.download_confirm_hint_message_specific_resource),
                            "Checkpoint",
                            (p1.storageMetaData.sizeBytes * 1.0 / 1024 / 1024).toFloat()
                        )
                    )
                    .setTitle("Checkpoint Download")
                    .setPositiveButton(
                        R.string.download_positive_option,
                        ImageModelDownloadDialogClickListener(
                            fragment, downloadTask = p1, 1
                        )
                    )
                    .setNegativeButton(
                        R.string.download_negative_option, DismissClickListener(4)
                    )
                    .create().apply {
                        show()
                        window?.setBackgroundDrawableResource(R.color.white)
                    }
            }
        }
    }
}
