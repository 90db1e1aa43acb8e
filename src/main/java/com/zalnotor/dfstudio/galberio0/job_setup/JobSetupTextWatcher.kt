/*
 * On every text change, checks whether setup.stepIndex has reached faceset.minCountFaceset, and
 * shows the not-enough-credits text and disables the unlock button while it has not.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.text.Editable
import android.text.TextWatcher
import android.view.View

class JobSetupTextWatcher(private val setup: JobSetup, private val faceset: JobSetupTabFaceset) :
    TextWatcher {

    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The typed text is never read. For example, stepIndex 2 with minCountFaceset 3 shows the
        // warning and disables the button, while stepIndex 3 hides it and enables the button.
        if (setup.stepIndex < faceset.minCountFaceset) {
            setup.binding.textViewNotEnoughCredits.visibility = View.VISIBLE
            setup.binding.buttonUnlockWithCredits.isEnabled = false
        } else {
            setup.binding.textViewNotEnoughCredits.visibility = View.INVISIBLE
            setup.binding.buttonUnlockWithCredits.isEnabled = true
        }
    }
}
