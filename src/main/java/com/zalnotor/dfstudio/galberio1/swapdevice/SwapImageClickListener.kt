/*
 * Handles clicks on the image-swap screen, with mode choosing the action. Mode 0 starts a swap of
 * the selected input image, and any other mode saves the swapped result. Each branch first checks
 * the view model's swapState and shows a message instead of acting when the image it needs is
 * missing.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.Intent
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class SwapImageClickListener(
    private val fragment: V6SwapImageDeviceFragment, private val mode: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                if (fragment.viewModel.swapState.inputImage.value == null) {
                    fragment.viewModel.showMessage("No image selected"); return
                }

                // setUpSwapImageAction runs as a coroutine in the fragment's lifecycleScope, so it
                // is cancelled when the fragment's lifecycle is destroyed.
                fragment.lifecycleScope.launch {
                    fragment.setUpSwapImageAction()
                }
            }

            else -> {
                if (fragment.viewModel.swapState.resultImage.value == null) {
                    fragment.viewModel.showMessage("Nothing swapped"); return
                }

                val swappedImage = fragment.viewModel.swapState.resultImage.value
                if (swappedImage == null) {
                    fragment.viewModel.showMessage("No image swapped")
                    return
                }

                // The system document picker lets the user choose where to save, and EXTRA_TITLE
                // suggests a name: originalFileName "beach" gives "beach_swapped_image.jpg".
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "image/jpeg"
                    putExtra(
                        Intent.EXTRA_TITLE,
                        fragment.viewModel.swapState.originalFileName + "_swapped_image.jpg"
                    )
                }
                // The intent is passed to the fragment's saveLauncher (ActivityResultSaver 1).
                fragment.saveLauncher.launch(intent)

            }
        }
    }
}
