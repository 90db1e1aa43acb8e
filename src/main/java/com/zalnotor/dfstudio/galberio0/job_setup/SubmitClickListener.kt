/*
 * Click handler for the submit tab. Kind 0 finishes the host activity if one is attached, kind 1
 * submits the job, and any other kind deletes it.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.view.View

class SubmitClickListener(
    val submit: JobSetupTabSubmit,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(view: View) {

        when (kind) {
            0 -> {
                val backActivity = submit.activity
                backActivity?.finish()
            }
            1 ->

                submit.viewModel.submitJob()

            else ->
                submit.viewModel.deleteJob()

        }

    }

}
