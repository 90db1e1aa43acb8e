/*
 * Handles the device-training fragment's controls. Mode 0 starts on-device training for the
 * selected model, and any other mode asks a running training to stop. Both paths read the shared
 * v6ModelTrainer state through the fragment's viewModel. The stop path only raises stopRequested
 * and does not halt training itself.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.LimitTable
import faceset.FaceSetUtils
import kotlinx.coroutines.launch

class V6TrainDeviceClickListener(
    val fragment: V6TrainDeviceFragment,
    val mode: Int
) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        when (mode) {

            0 -> {


                // Without a selected model, mode 0 does nothing and shows no message.
                val model = this.fragment.viewModel.selectedFaceModel.d()

                if (model != null) {

                    val maximumPoints = LimitTable.limits;

                    // get frames
                    val sourceFaceSet =
                        FaceSetUtils.loadFaceModel(
                            this.fragment.viewModel.e(),
                            model.faceModelId
                        )

                    // A missing face set and one with no extracted faces both count as zero, which
                    // shows the R.string.on message.
                    val snapFrames = sourceFaceSet?.extractedFaces?.size ?: 0
                    if (snapFrames == 0) {
                        this.fragment.viewModel.showMessage(this.fragment.getString(R.string.on))
                    } else if (this.fragment.viewModel.v6ModelTrainer.isTraining.d() == true) {
                        this.fragment.viewModel.showMessage("Still training...")
                    } else {
                        // Pretrain models are rejected only after the face-count and training
                        // checks have passed.
                        if (model.isPretrain) {
                            this.fragment.viewModel.showMessage("Invalid Model")

                        } else {

                            this.fragment.viewModel.showProgress("", true)

                            // The block built by setUpDeviceTrainingLaunch runs in the fragment's
                            // lifecycleScope, right after progress is shown.
                            this.fragment.lifecycleScope.launch(
                                block = this.fragment.setUpDeviceTrainingLaunch(
                                    this@V6TrainDeviceClickListener.fragment,
                                    model
                                )
                            )
                        }
                    }

                }
            }

            else -> {
                // A null training state, an idle trainer or one that is already stopping all leave
                // this click with no effect.
                if (this.fragment.viewModel.v6ModelTrainer.isTraining.d() != null) {
                    if (this.fragment.viewModel.v6ModelTrainer.isTraining.d() == false || this.fragment.viewModel.v6ModelTrainer.isStopping.d() == true) {

                    } else {
                        val button =
                            this.fragment.binding.v3TrainingDeviceStop

                        // The stop button is passed to setButtonState with false before
                        // stopRequested is raised.
                        this@V6TrainDeviceClickListener.fragment.setButtonState(
                            button,
                            false
                        )
                        this.fragment.viewModel.v6ModelTrainer.stopRequested.h(true)
                    }
                }
            }
        }
    }
}
