/*
 * Holds the label, image and card views of one face item, looked up once when the holder is built
 * so later binding can reuse them.
 */
package com.zalnotor.dfstudio.galberio1

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

class FaceViewHolder(
    itemView: View,
) : RecyclerView.ViewHolder(itemView) {
    val label: TextView = itemView.findViewById(R.id.label)
    val image: ImageView = itemView.findViewById(R.id.image)
    val card: CardView = itemView.findViewById(R.id.card)
}
