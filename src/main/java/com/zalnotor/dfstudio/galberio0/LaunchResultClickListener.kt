/*
 * When the dialog is clicked, hands a launchVersion of 2 back to the activity's caller, whatever
 * button was pressed.
 */
package com.zalnotor.dfstudio.galberio0

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent

/**
 * Handles launch intent result dialog click: sets result and finishes activity.
 */
class LaunchResultClickListener(private val activity: StudioMasterActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val intent = Intent().apply { putExtra("launchVersion", 2) }
        // The result is set before finish() so that the caller receives it.
        activity.setResult(Activity.RESULT_OK, intent)
        activity.finish()
    }
}
