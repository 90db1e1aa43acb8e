/*
 * Maps a click to an upscale choice on the tab's view model: variant 0 sets the type to "anime",
 * 1 to "photo", 2 sets the scale to "2", and any other variant sets it to "4".
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.view.View

class UpscaleOptionClickListener(val upscaleTab : JobSetupTabUpscale, private val variant: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (variant) {
            0 -> {
                this.upscaleTab.viewModel.upscaleType.value = "anime"
            }
            1 -> {
                this.upscaleTab.viewModel.upscaleType.value = "photo"
            }
            2 -> {
                this.upscaleTab.viewModel.upscaleScale.value = "2"
            }
            else -> {
                this.upscaleTab.viewModel.upscaleScale.value = "4"
            }
        }
    }
}
