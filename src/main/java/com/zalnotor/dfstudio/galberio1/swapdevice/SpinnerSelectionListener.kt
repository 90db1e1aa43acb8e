/*
 * The V6 main screen's two spinners (MainUiCallback 0): kind 0, the type spinner, sets the
 * activity's selectedSpareType to the picked label, whose observer refills the model spinner;
 * kind 1, the model spinner, selects the picked model in the view model.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.widget.AdapterView

class SpinnerSelectionListener(val activity: V6MainUiActivity, val kind: Int) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // setSelection(-1) (no item) selects nothing, as the platform reports it
        if (position < 0) return onNothingSelected(parent)
        when (kind) {
            0 -> activity.selectedSpareType.value = activity.spareList[position]
            else -> activity.viewModel.selectFaceModel(activity.modelsForSpinner[position])
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
