/*
 * A confirmation dialog: a title, a message, an OK button with the positive listener and a Cancel
 * button with the negative one (SwapOnlineObserver's delete-job dialog).
 */
package ui

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.zalnotor.dfstudio.R

class ConfirmDialogBuilder(context: Context) {
    private val builder = AlertDialog.Builder(context)

    fun setMessage(message: CharSequence) {
        builder.setMessage(message)
    }

    fun setTitle(title: CharSequence) {
        builder.setTitle(title)
    }

    fun setPositive(listener: DialogInterface.OnClickListener) {
        builder.setPositiveButton(R.string.ok, listener)
    }

    fun setNegative(listener: DialogInterface.OnClickListener) {
        builder.setNegativeButton(R.string.close, listener)
    }

    fun create(): Dialog = builder.create()
}
