/*
 * Holds the views of one list row, looking each up by id once when the holder is created, so
 * binding can reuse them without calling findViewById again. Every id must exist in the inflated
 * layout, because assigning a missing view to these non-null fields throws while the holder is
 * being constructed.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val thumbnail: ImageView = view.findViewById(R.id.thumbnail)
    val primaryFab: FloatingActionButton = view.findViewById(R.id.fabPrimary)
    val secondaryFab: FloatingActionButton = view.findViewById(R.id.fabSecondary)
    val titleView: TextView = view.findViewById(R.id.title)
    val subtitleView: TextView = view.findViewById(R.id.subtitle)
    val sizeView: TextView = view.findViewById(R.id.size)
    val statusView: TextView = view.findViewById(R.id.status)
    val resultView: TextView = view.findViewById(R.id.result)
    val progressBar: ProgressBar = view.findViewById(R.id.progress)
    val detailView: TextView = view.findViewById(R.id.detail)
    val footerView: TextView = view.findViewById(R.id.footer)
    val badgeView: TextView = view.findViewById(R.id.badge)

}
