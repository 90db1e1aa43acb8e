/*
 * Reacts to values passed to invoke for V6SwapImageMainFragment, and the mode chosen at
 * construction decides how the value is read. Mode 0 expects a Bitmap and shows it in the
 * ImageView at binding.loadingImage while faceSetManager.downloadResult holds a picked image. Any
 * other mode expects a Boolean and switches visibility between the LinearLayout at
 * binding.mainLayout and the FrameLayout at binding.loadingLayout.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class V6SwapImageObserver : Function1<Any?, Unit> {

    val fragment: V6SwapImageMainFragment
    val mode: Int

    constructor
        (
        fragment: V6SwapImageMainFragment,
        mode: Int
    ) {
        this.fragment = fragment
        this.mode = mode
    }

    override fun invoke(p1: Any?) {
        when (mode) {
            0 -> {
                // A null or non-Bitmap value throws here, because the cast is to a non-null
                // Bitmap.
                val bitmap: Bitmap = p1 as Bitmap
                // While no picked image is held, the image view is hidden and the bitmap is not
                // shown.
                if (fragment.viewModel.faceSetManager.downloadResult.value != null) {
                    val imageView: ImageView = fragment.binding.loadingImage as ImageView
                    imageView.setImageBitmap(bitmap)
                    val visibleView: ImageView = fragment.binding.loadingImage as ImageView
                    visibleView.visibility = View.VISIBLE
                } else {
                    val hiddenView: ImageView = fragment.binding.loadingImage as ImageView
                    hiddenView.visibility = View.GONE
                }
            }
            else -> {
                val pendingJob: Boolean = p1 as Boolean
                // True hides the LinearLayout and shows the FrameLayout with originalFileName in
                // the TextView at binding.loadingText. False reverses the two views and leaves that
                // text as it was.
                if (pendingJob) {
                    val progressView: LinearLayout = fragment.binding.mainLayout as LinearLayout
                    progressView.visibility = View.GONE
                    val statusView: FrameLayout = fragment.binding.loadingLayout as FrameLayout
                    statusView.visibility = View.VISIBLE
                    val fileName: String = fragment.viewModel.faceSetManager.originalFileName
                    val fileNameView: TextView = fragment.binding.loadingText as TextView
                    fileNameView.text = fileName
                } else {
                    val progressView: LinearLayout = fragment.binding.mainLayout as LinearLayout
                    progressView.visibility = View.VISIBLE
                    val statusView: FrameLayout = fragment.binding.loadingLayout as FrameLayout
                    statusView.visibility = View.GONE
                }
            }
        }
    }
}
