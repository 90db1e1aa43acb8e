/*
 * Looks up the views of one job preview row once, when the holder is built, so later code can
 * reach them through its properties. Property initializers and init blocks run top to bottom, so
 * the lookups happen in source order.
 */
package com.zalnotor.dfstudio.galberio0.jobs

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.zalnotor.dfstudio.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class JobPreviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Construction throws if an id is missing from the row layout or belongs to a view of another
     * type, because each declared type is non-null.
     */
    val contentLayout: ConstraintLayout = view.findViewById(R.id.content_layout)
    val thumbnailLayout: ConstraintLayout = view.findViewById(R.id.thumbnail_layout)
    val thumbnail: ImageView = view.findViewById(R.id.thumbnail)

    init {
        // These views are looked up and type-checked but not kept
        val overlayThumbnail: ImageView = view.findViewById(R.id.overlay_thumbnail)
        val thumbnailCaption: TextView = view.findViewById(R.id.thumbnail_caption)
        val contentCaption: TextView = view.findViewById(R.id.content_caption)
    }

    val statusLabel: TextView = view.findViewById(R.id.status_label)
    val overlayLayout: RelativeLayout = view.findViewById(R.id.overlay_layout)

    init {
        // Looked up and type-checked but not kept
        val videoView: VideoView = view.findViewById(R.id.video_view)
    }

    val actionButton: FloatingActionButton = view.findViewById(R.id.action_button)
}
