/*
 * Holds the views of one faceset grid cell, looked up once from the inflated layout, so
 * FaceAdapter can set name, count, cover and card colour on each bind without searching again.
 */
package com.zalnotor.dfstudio.galberio1

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

class FaceSetViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val coverImage: ImageView
    val cardView: CardView
    val countText: TextView
    val nameText: TextView

    init {
        this.nameText = view.findViewById(R.id.faceset_name)
        this.coverImage = view.findViewById(R.id.faceset_image)
        this.countText = view.findViewById(R.id.faceset_count)
        this.cardView = view.findViewById(R.id.face_card_view)
    }
}
