/*
 * Drives a download overlay from a percentage: below 100 it shows the bar and an MB readout taken
 * from the activity's model store, and at 100 or more it hides both layouts.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout

class DownloadOverlayCallback(
    val contentLayout: ConstraintLayout,
    val progressLayout: ConstraintLayout,
    val progressBar: ProgressBar,
    val statusText: TextView,
    val activity: V6MainUiActivity) : Function1<Double, Unit> {
    override fun invoke(p1: Double) {
        val progress = p1

        if (progress >= 100.0) {
            contentLayout.visibility = View.INVISIBLE
            progressLayout.visibility = View.GONE
        } else {
            progressLayout.visibility = View.VISIBLE
            contentLayout.visibility = View.VISIBLE

            // toInt truncates, so 99.9 shows as 99.
            progressBar.progress = progress.toInt()
            // Null sizes become 0, so the text reads 0.0/0.0 mb until the store posts values.
            val downloadedSize = activity.viewModel.modelStore.downloadedMbLiveData.value?.toFloat() ?: 0.0f
            val totalSize = activity.viewModel.modelStore.totalMbLiveData.value?.toFloat() ?: 0.0f
            statusText.text = String.format("Downloading %.1f/%.1f mb", downloadedSize, totalSize)
        }
    }
}
