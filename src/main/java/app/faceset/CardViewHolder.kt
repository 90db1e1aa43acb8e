/*
 * Caches the cover image, both text views and the action button of one image_picker_layout card
 * for FacesetListAdapter. The two init blocks run between the property initializers in textual
 * order and only cast-check their views, so a layout lacking those ids fails when the holder is
 * built.
 */
package app.faceset

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

// -- per-card view holder -----------------------------------------------------

class CardViewHolder (v : View) : RecyclerView.ViewHolder(v) {
        val coverImage : ImageView = v.findViewById(R.id.imageView)
        val nameText   : TextView  = v.findViewById(R.id.cTopTextView)
        val countText  : TextView  = v.findViewById(R.id.cBottomTextView)

        init {
            // Type-checked only; the overlay image is not kept.
            v.findViewById<View>(R.id.imageStaticView) as ImageView
        }

        val actionButton: Button   = v.findViewById(R.id.mImageButton)

        init {
            // Type-checked here; the card view is kept below for the job setup's FacesetAdapter.
            v.findViewById<View>(R.id.cardView21) as CardView
        }

        val cardView: CardView = v.findViewById(R.id.cardView21)
    }
