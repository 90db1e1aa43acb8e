/*
 * Holds the views of one list row, looked up once, so an adapter can bind a thumbnail, two action
 * buttons, several text fields and a progress bar without searching the layout again.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Every id below must exist in the row layout passed in.
 */
class FaceItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each field has a non-null type, so a missing id makes construction throw instead of failing
     * later during binding.
     */
    val thumbnail: ImageView = itemView.findViewById(R.id.item_thumbnail)
    val primaryButton: FloatingActionButton = itemView.findViewById(R.id.fab_upload)
    val secondaryButton: FloatingActionButton = itemView.findViewById(R.id.fab_delete)
    val titleText: TextView = itemView.findViewById(R.id.txt_face_swap_step_title)
    val subtitleText: TextView = itemView.findViewById(R.id.txt_face_swap_step_subtitle)
    val statusText: TextView = itemView.findViewById(R.id.item_status_text)
    val detailText: TextView = itemView.findViewById(R.id.item_detail)
    val infoText: TextView = itemView.findViewById(R.id.item_info)
    val progressBar: ProgressBar = itemView.findViewById(R.id.item_progress_bar)
    val counterText: TextView = itemView.findViewById(R.id.item_counter)
    val labelText: TextView = itemView.findViewById(R.id.item_label)
    val footerText: TextView = itemView.findViewById(R.id.item_footer)
}
