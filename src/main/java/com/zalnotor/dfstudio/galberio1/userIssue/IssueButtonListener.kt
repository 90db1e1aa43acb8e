/*
 * Maps one button of UserIssueActivity to its action, using the operation code the listener was
 * built with. Codes 0 and 1, and any code above 3, open a confirmation dialog whose Yes button
 * gets a ButtonClickListener with its own code. Codes 2 and 3 show or hide the reply form
 * directly, without a dialog.
 */
package com.zalnotor.dfstudio.galberio1.userIssue

import android.app.AlertDialog
import android.view.View
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.DismissClickListener

class IssueButtonListener(
    val activity: UserIssueActivity,
    val operation: Int
) : View.OnClickListener {
    override fun onClick(
        view: View
    ) {

        // The dialog codes differ from the operation codes: operation 0 passes 0, operation 1
        // passes 1, and the reply branch passes 2.
        when (operation) {
            0 -> {
                val builder =
                    AlertDialog.Builder(
                        activity
                    )
                builder.setTitle(
                    "Report Issue"
                )
                builder.setMessage(
                    "Report this issue?"
                )
                builder.setPositiveButton(
                    R.string.yes,

                    ButtonClickListener(
                        activity,
                        0
                    )

                )
                // Every No button uses the same DismissClickListener argument, whichever dialog it
                // belongs to.
                builder.setNegativeButton(
                    R.string.no,
                    DismissClickListener(
                        2
                    )
                )


                val issueReportAlert =
                    builder.create()

                issueReportAlert.show()
                // The rounded background is applied to the dialog's window after show(). Because
                // window is nullable, the call is skipped when there is no window.
                issueReportAlert.window?.setBackgroundDrawableResource(R.drawable.bg_alert_dialog_round_corner)


            }

            1 -> {
                val builder =
                    AlertDialog.Builder(
                        activity
                    )
                builder.setTitle(
                    "Close Issue"
                )
                builder.setMessage(
                    "Close this issue?"
                )
                builder.setPositiveButton(
                    R.string.yes,

                    ButtonClickListener(
                        activity,
                        1
                    ))
                builder.setNegativeButton(
                    R.string.no,
                    DismissClickListener(
                        2
                    )
                )
                val closeAlert2 =
                    builder.create()

                closeAlert2.show()
                closeAlert2.window?.setBackgroundDrawableResource(R.drawable.bg_alert_dialog_round_corner)
            }
            // Showing and hiding the reply form needs no server call, so these two codes act at
            // once.
            2 ->

                activity.setReplyFormVisible(
                    true
                )
            3 ->
                activity.setReplyFormVisible(
                    false
                )
            else -> {
                // Any code outside 0 to 3 lands here, including 4 from sendReplyBtn, so an
                // unexpected code also asks to submit a reply.
                val builder =
                    AlertDialog.Builder(
                        activity
                    )
                builder.setTitle(
                    "Reply"
                )
                builder.setMessage(
                    "Submit reply?"
                )
                builder.setPositiveButton(
                    R.string.yes,

                    ButtonClickListener(
                        activity,
                        2
                    ))
                builder.setNegativeButton(
                    R.string.no,
                    DismissClickListener(
                        2
                    )
                )
                val closeAlert2 =
                    builder.create()

                closeAlert2.show()
                closeAlert2.window?.setBackgroundDrawableResource(R.drawable.bg_alert_dialog_round_corner)
            }
        }
    }
}
