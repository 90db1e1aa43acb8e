/*
 * Maps a click to an upscale choice on the tab's view model: variant 0 sets the model to "anime",
 * 1 to "photo", 2 sets the factor to "2", and any other variant sets it to "4".
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.view.View

class UpscaleOptionClickListener(val upscaleTab : JobSetupTabUpscale, private val variant: Int) :
    View.OnClickListener {
    override fun onClick(view: View?) {
        when (variant) {
            0 -> {
                this.upscaleTab.viewModel.upscaleModel.update("anime")
            }
            1 -> {
                this.upscaleTab.viewModel.upscaleModel.update("photo")
            }
            2 -> {
                this.upscaleTab.viewModel.upscaleFactor.update("2")
            }
            else -> {
                this.upscaleTab.viewModel.upscaleFactor.update("4")
            }
        }
    }
}
