/*
 * Makes a list of radio buttons act as one exclusive group. A tap unchecks every button in
 * radioList, checks the button tied to this listener, and then launches onOptionSelected on the
 * fragment's lifecycle scope. Kind 0 expects a V6SwapImageOnlineFragment and any other kind a
 * V6SwapOnlineFragment.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class RadioGroupClickListener(val radioList: List<*>, index: Int, val radio: RadioButton, val fragment: Fragment, val kind: Int) : View.OnClickListener{
    override fun onClick(v: View) {
        when(kind){
            0 -> {
                val selected = radio
                val radios = radioList
                val context = fragment as V6SwapImageOnlineFragment
                // Every list item must be a RadioButton or the cast throws. Clearing all buttons
                // first and then checking the selected one leaves it checked even when it is in
                // the list.
                for (item in radios) {
                    (item as RadioButton).isChecked = false
                }
                selected.isChecked = true
                // onOptionSelected runs only after the checked states are final, so it sees the
                // new selection.
                context.lifecycleScope.launch {
                    onOptionSelected(context)
                }
            }
            else -> {
                val selected = radio
                val radios = radioList
                val context = fragment as V6SwapOnlineFragment
                for (item in radios) {
                    (item as RadioButton).isChecked = false
                }
                selected.isChecked = true
                context.lifecycleScope.launch {
                    onOptionSelected(context)
                }
            }
        }
    }
}
