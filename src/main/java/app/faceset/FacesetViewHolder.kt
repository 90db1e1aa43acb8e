/*
 * Keeps one faceset card's cover, name and count texts, action button and card view, each found
 * once by id when the holder is built.
 */
package app.faceset

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

class FacesetViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val coverImage  : ImageView = v.findViewById(R.id.imageView)
        val nameText    : TextView  = v.findViewById(R.id.cTopTextView)
        val countText   : TextView  = v.findViewById(R.id.cBottomTextView)

        /**
         * Init blocks run in order with the property initializers, so this cast check happens
         * before actionButton is looked up.
         */
        init {
            // Type-checked only; the overlay image is not kept.
            v.findViewById<View>(R.id.imageStaticView) as ImageView
        }

        val actionButton: Button    = v.findViewById(R.id.mImageButton)
        val card: CardView = v.findViewById(R.id.cardView21)
    }
