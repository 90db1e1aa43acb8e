/*
 * Adapts a LiveData-held list to a RecyclerView. The count and the rows are read straight from
 * items.value on every call, so changes to the list appear only after the adapter is notified. The
 * kind must match the element type in the list, because onCreateViewHolder picks the holder class and onBindViewHolder casts both
 * the holder and the item for that kind. Dates are stored in seconds and shown as year/month/day.
 */
package com.zalnotor.dfstudio.galberio1.announcementActivity

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio1.userIssue.IssueViewHolder
import com.zalnotor.dfstudio.galberio1.userIssue.UserIssueMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// kind 0 lists announcements, any other kind lists user issue messages
class MessageListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private var items: MutableLiveData<out List<Any>>
    private var kind: Int = 0;
    constructor(
        items: MutableLiveData<out List<Any>>,
        kind: Int
    ) {
        this.items = items
        this.kind = kind
    }

    override fun getItemCount(): Int {
        val value = items.value
        // A null list value counts as zero rows.
        return value?.size ?: 0

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        when (kind) {
            0 -> {
                val md = holder as AnnouncementViewHolder
                items.value?.let { it ->
                    val f = it[i] as Announcement?
                    if (f != null) {
                        // Locale.US keeps the digits and separators the same whatever the device
                        // language is.
                        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.US)
                        val published =
                            sdf.format(Date(f.published.toString().toLong() * 1000))
                        md.dateText.text = published
                        md.contentText.text = f.content
                    }
                }
            }
            else ->  {

                val xd = holder as IssueViewHolder
                items.value?.let { it ->
                    val f = it[i] as UserIssueMessage?
                    if (f != null) {
                        val sdf = SimpleDateFormat("yyyy/MM/dd", Locale.US)
                        val published =
                            sdf.format(Date(f.published.toString().toLong() * 1000))
                        // Messages with an empty userId are labelled as coming from support, and
                        // all others as the user's own.
                        xd.primaryText.text =
                            if (f.userId.length == 0) "Support" else "You"
                        xd.statusText.text = published
                        xd.secondaryText.text = f.content
                    }
                }

            }
        }

    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        // The layout and holder chosen here must agree with the casts in f, or binding throws
        // ClassCastException.
        when (kind) {
            0 ->
                    return AnnouncementViewHolder(
                        LayoutInflater.from(viewGroup.context).inflate(R.layout.message_item, viewGroup, false)
                    )
            else -> {
                return IssueViewHolder(
                    LayoutInflater.from(viewGroup.context).inflate(R.layout.row_item_message, viewGroup, false)
                )
            }
        }

    }
}
