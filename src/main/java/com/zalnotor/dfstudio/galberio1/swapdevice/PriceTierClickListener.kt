/*
 * Handles a click on one of three tier choices. It checks the chosen radio button, clears the
 * other two, and relabels the OK button depending on whether the extra radio is already checked.
 * Each instance is built for one fixed tier, so every click on it reruns the same branch.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.widget.Button
import android.widget.RadioButton
import com.zalnotor.dfstudio.R

class PriceTierClickListener(
    private val tierOneRadio: RadioButton,
    private val tierTwoRadio: RadioButton,
    private val tierThreeRadio: RadioButton,
    private val extraRadio: RadioButton,
    private val okButton: Button,
    private val tier: Int
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) {
        // Tier 0 takes the first branch and 1 the second. Any other value, including a negative
        // one, falls to the third branch.
        when (tier) {
            0 -> {
                tierOneRadio.isChecked = true
                tierTwoRadio.isChecked = false
                tierThreeRadio.isChecked = false
                // extraRadio is only read, never changed here. With extra checked, tier 0 shows
                // "500" with a bolt icon; otherwise it shows plain "OK" and passes 0 for all four
                // sides, which removes every drawable.
                if (extraRadio.isChecked) {
                    okButton.text = "500"
                    okButton.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_baseline_bolt_24,
                        0, 0, 0
                    )
                } else {
                    okButton.text = "OK"
                    okButton.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, 0, 0
                    )
                }
            }

            1 -> {
                tierOneRadio.isChecked = false
                tierTwoRadio.isChecked = true
                tierThreeRadio.isChecked = false
                // For example, tier 1 with extra checked gives "600", and without it gives "100".
                // The bolt icon is set in both cases.
                if (extraRadio.isChecked) {
                    okButton.text = "600"
                } else {
                    okButton.text = "100"
                }
                okButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_baseline_bolt_24,
                    0, 0, 0
                )
            }

            else -> {
                tierOneRadio.isChecked = false
                tierTwoRadio.isChecked = false
                tierThreeRadio.isChecked = true
                // The third branch gives "1000" with extra checked and "500" without, always with
                // the bolt icon.
                if (extraRadio.isChecked) {
                    okButton.text = "1000"
                } else {
                    okButton.text = "500"
                }
                okButton.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_baseline_bolt_24,
                    0, 0, 0
                )
            }
        }
    }
}
