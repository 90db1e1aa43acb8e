/*
 * Observer callback that refreshes the submit tab's summary when one job setting changes, with
 * kind choosing which setting the value carries. Every handler calls updateSubmitButton first, so
 * the button state is recomputed even when the label update below throws and its exception is
 * swallowed. Kind 0 carries a face count and only updates the button.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import com.zalnotor.dfstudio.R

class SubmitTextUpdater(val submit: JobSetupTabSubmit, val kind: Int) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> faceCountLaunch(value as Int?)
            1 -> uriLaunch(value as String?)
            2 -> procDeepfakesprops(value as String?)
            3 -> materialTypeLaunch(value as String?)
            else -> selectedFacesetIdLaunch(value as String?)
        }
    }

    private fun faceCountLaunch(value: Int?) {
        submit.updateSubmitButton()
    }

    private fun selectedFacesetIdLaunch(value: String?) {
        submit.updateSubmitButton()

        try {
            // Blank text and the string "null" count as unset and show "None" in dull red. Any
            // other value shows in light purple.
            if (value.isNullOrBlank() || value == "null") {
                submit.binding.galbeRioRow.text = "None"
                submit.binding.galbeRioRow.setTextColor(submit.resources.getColor(R.color.dullRed))
            } else {
                submit.binding.galbeRioRow.text = value
                submit.binding.galbeRioRow.setTextColor(submit.resources.getColor(R.color.lightPurple))
            }
        } catch (ignored: Exception) {
        }
    }

    private fun uriLaunch(value: String?) {
        submit.updateSubmitButton()

        try {
            // Uses the same unset rule as the faceset name, but the path label's colour is never
            // changed.
            if (value.isNullOrBlank() || value == "null") {
                submit.binding.jobNameRow.text = "None"
            } else {
                submit.binding.jobNameRow.text = value
            }
        } catch (ignored: Exception) {
        }
    }

    private fun procDeepfakesprops(value: String?) {
        submit.updateSubmitButton()
        try {
            // For example, "2" is shown as "2x".
            submit.binding.upscaleScaleValue.text = "" + value + "x"
            submit.binding.upscaleScaleValue.setTextColor(submit.resources.getColor(R.color.lightPurple))
        } catch (ignored: Exception) {
        }
    }

    private fun materialTypeLaunch(value: String?) {
        submit.updateSubmitButton()
        // A null value updates only the button and leaves the label as it was.
        if (value != null) {
            try {
                // Only "", "anime" and "photo" change the label. Any other value leaves the
                // previous text and colour in place.
                when (value) {
                    "" -> {
                        submit.binding.upscaleTypeValue.text = "None"
                        submit.binding.upscaleTypeValue.setTextColor(submit.resources.getColor(R.color.dullRed))
                    }

                    "anime" -> {
                        submit.binding.upscaleTypeValue.text = "Anime/Digital Art/Drawing"
                        submit.binding.upscaleTypeValue.setTextColor(submit.resources.getColor(R.color.lightPurple))
                    }

                    "photo" -> {
                        submit.binding.upscaleTypeValue.text = "Photo/Portrait"
                        submit.binding.upscaleTypeValue.setTextColor(submit.resources.getColor(R.color.lightPurple))
                    }
                }
            } catch (ignored: Exception) {
            }
        }
    }
}
