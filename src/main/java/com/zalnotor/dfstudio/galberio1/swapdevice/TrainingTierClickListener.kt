/*
 * Makes a list of radio buttons behave as one group and reports the chosen index to the training
 * job view model, except while training is running.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.widget.Button
import android.widget.RadioButton

class TrainingTierClickListener(val fragment: V6TrainOnlineFragment,val radioList : List<RadioButton>,val index:Int,val radio : RadioButton) : View.OnClickListener {
    override fun onClick(v: View?) {
        // During training the click selects nothing and instead disables the radios and both
        // training buttons.
        if(fragment.viewModel.v6ModelTrainer.isTraining.value==true){
            fragment.setRadiosEnabled(false)
            (fragment.binding.sendTrainingRequest as Button).isEnabled = false
            (fragment.binding.cancelButton as Button).isEnabled = false
        }else{
            // Every radio is cleared first, so only this one stays checked when it belongs to
            // radioList.
            radioList.forEach { it.isChecked = false }
            radio.toString()
            radio.isChecked = true
            fragment.viewModel.trainingJobViewModel.setIterationTier(index)
        }
    }
}
