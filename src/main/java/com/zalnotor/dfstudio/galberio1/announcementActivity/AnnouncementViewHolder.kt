/*
 * Holds the date and text views of one announcement row, looked up once at construction so that
 * binding does no further view searches.
 */
package com.zalnotor.dfstudio.galberio1.announcementActivity

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

class AnnouncementViewHolder : RecyclerView.ViewHolder {
    val dateText: TextView
    val contentText: TextView

    constructor(view: View) : super(view) {
        dateText = view.findViewById<View>(R.id.textview_date) as TextView
        contentText = view.findViewById<View>(R.id.textview_message) as TextView
    }
}
