/*
 * Looks up a list row's three text views once, when the holder is built, so binding code can set
 * them without further lookups.
 */
package com.zalnotor.dfstudio.galberio1.userIssue

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

class IssueViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView){
    val primaryText: TextView = itemView.findViewById(R.id.news_item_primarytext)
    val secondaryText: TextView = itemView.findViewById(R.id.news_item_secondarytext)
    val statusText: TextView = itemView.findViewById(R.id.news_item_status)
}
