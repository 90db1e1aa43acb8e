/*
 * The negative button of the app's confirmation dialogs: whatever kind the caller passes, the
 * click only dismisses the dialog.
 */
package com.zalnotor.dfstudio.galberio0

import android.content.DialogInterface

class DismissClickListener(val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
