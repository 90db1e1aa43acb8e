/*
 * Holds the views of one job card, each looked up once from the inflated item layout so that
 * binding code can set them without calling findViewById again. Every lookup runs during
 * construction, and because the properties are non-null, a layout missing any of these ids fails
 * there with a NullPointerException.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.zalnotor.dfstudio.R

class JobItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val cardView: CardView = itemView.findViewById(R.id.job_card_view)
    val thumbnail: ImageView = itemView.findViewById(R.id.job_thumbnail)
    val idText: TextView = itemView.findViewById(R.id.job_id)
    val statusText: TextView = itemView.findViewById(R.id.job_status)
    val typeText: TextView = itemView.findViewById(R.id.job_type)

    /**
     * Runs in declaration order, after typeText and before countText; the cast throws
     * ClassCastException at construction if job_details is not a TextView.
     */
    init {
        // Looked up and cast, but not kept
        itemView.findViewById<View>(R.id.job_details) as TextView
    }

    val countText: TextView = itemView.findViewById(R.id.job_multiple_image_count)
    val inputText: TextView = itemView.findViewById(R.id.job_input)
    val facesetText: TextView = itemView.findViewById(R.id.job_faceset)
    val saveButton: ImageButton = itemView.findViewById(R.id.btnSave)
    val downloadButton: ImageButton = itemView.findViewById(R.id.btnDownload)
    val actionButton: Button = itemView.findViewById(R.id.btnDelete)
    val progressBar: ProgressBar = itemView.findViewById(R.id.job_progress_bar)

}
