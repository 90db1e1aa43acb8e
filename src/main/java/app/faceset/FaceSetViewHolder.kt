/*
 * Holds the views of one faceset image card, looking each one up by id once, when the holder is
 * created, so binding and click code can reach them directly.
 */
package app.faceset

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

class FaceSetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val thumbnail: ImageView = itemView.findViewById(R.id.card_pic)
    val titleText: TextView = itemView.findViewById(R.id.card_face_amount)
    val subtitleText: TextView = itemView.findViewById(R.id.faceset_name)

    init {
        // looked up but not kept
        val checkFaceBox: ImageView = itemView.findViewById(R.id.checkFaceBox)
    }

    /**
     * ClickHandler type 0 recolours this card when its image is selected or deselected.
     */
    val card: CardView = itemView.findViewById(R.id.checkFaceCard)

}
