/*
 * Applies a loaded active issue to the screen. Null shows the closed notice and hides the form.
 * Otherwise it shows the form, puts the issue text and date in the header, and launches
 * updateActiveIssueUI in the activity's lifecycle scope to fill in the rest.
 */
package com.zalnotor.dfstudio.galberio1.userIssue

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.zalnotor.dfstudio.R
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IssueLoadedCallback(private val activity: UserIssueActivity): Function1<UserIssue?, Unit> {
    override fun invoke(issue: UserIssue?) {
        if (issue == null) {
            activity.setClosedNoticeVisible(true)
            activity.setIssueFormVisible(false)
        } else {
            activity.setClosedNoticeVisible(false)
            activity.setIssueFormVisible(true)

            val primaryTextView = activity
                .findViewById(R.id.userIssue_details_primarytext) as TextView
            val secondaryTextView = activity
                .findViewById(R.id.userIssue_details_secondarytext) as TextView
            // The date uses a fixed US locale, so its digits and separators do not change with the
            // device language.
            primaryTextView.text = issue.content
            // published is stored in seconds
            secondaryTextView.text = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(
                Date(
                    issue
                        .published * 1000
                )
            )
            // The coroutine is tied to the activity's lifecycle, so work still running is
            // cancelled when the activity is destroyed.
            activity.lifecycleScope.launch {
                updateActiveIssueUI(issue, activity)
            }
        }
    }
}
