/*
 * Resets the iteration choice to radioDefault and relabels okButton. When radioOk is checked the
 * label is a plain OK; otherwise it is 100 or 500 beside a coin icon, depending on radio100.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.widget.Button
import android.widget.RadioButton
import com.zalnotor.dfstudio.R

class IterationOptionClickListener(
    val radioDefault: RadioButton,
    val radio2: RadioButton,
    val radio3: RadioButton,
    val radioOk: RadioButton,
    val okButton: Button,
    val radio100: RadioButton
) : View.OnClickListener {
    override fun onClick(p0: View?) {
        radioDefault.isChecked = true
        radio2.isChecked = false
        radio3.isChecked = false
        if(radioOk.isChecked){
            okButton.text = "OK"
            // Zero resource ids clear any coin icon left from an earlier label.
            okButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }else{
            if(radio100.isChecked){
                okButton.text = "100"
            }else{
                okButton.text = "500"
            }
            okButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_coin_16dp, 0, 0, 0);
        }
    }
}
