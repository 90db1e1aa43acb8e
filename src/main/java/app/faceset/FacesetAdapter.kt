/*
 * Fills reused card views from a shared list of faceset items: text and tint come from each item,
 * the card colour shows selection and a tap on the cover toggles it. The cover is read from a
 * per-id folder under the tab's files directory. If no file is there, it is requested from
 * FirebaseStorage and saved to that folder, so later binds read it from disk. Items are changed in
 * place, so a selection made here is visible to whoever holds facesetList.
 */
package app.faceset

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalnotor.dfstudio.galberio0.R
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabFaceset
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import v0.T_2
import v0.w_2

class FacesetAdapter(val publicMode: Boolean, val jobSetupTabFaceset: JobSetupTabFaceset, val facesetList: List<FacesetItem>) : w_2() {
    override fun a(): Int = facesetList.size

    override fun f(holder: T_2, position: Int) {
        val viewHolder = holder as CardViewHolder
        val user = FirebaseAuth.getInstance().f!!
        val facesetName = facesetList[position].facesetName
        val id = facesetList[position].facesetId
        viewHolder.nameText.text = id
        // Public cards show only the name, while private cards add the extracted count: name "A"
        // with count 12 gives "A (12)".
        viewHolder.countText.text = if(publicMode) facesetName else facesetName + " ("+facesetList[position].facesetExtractedCount+")"

        if(!facesetList[position].usableInJob) viewHolder.coverImage.foreground.setTint(Color.parseColor("#B2000000"))
        else viewHolder.coverImage.foreground.setTint(Color.parseColor("#00000000"))

        viewHolder.actionButton.visibility = View.INVISIBLE
        viewHolder.actionButton.setOnClickListener {  }

        if(facesetList[position].selected) viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#58B164"))
        else viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#0058B164"))

        // Only items with usable set can be toggled, which is a separate flag from usableInJob
        // used for the tint, and the card colour is flipped directly without rebinding.
        viewHolder.coverImage.setOnClickListener {
            if(facesetList[position].usable) {
                if(facesetList[position].selected) viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#0058B164"))
                else viewHolder.cardView.setCardBackgroundColor(Color.parseColor("#58B164"))
                facesetList[position].selected = !facesetList[position].selected
            }
        }

        // The parent folder is made before the per-id folder because mkdir creates just one level.
        val facesetDir = File(jobSetupTabFaceset.R().filesDir, "facesets")
        if(!facesetDir.exists()) facesetDir.mkdir()
        val facesetDir2 = File(facesetDir, id)
        if(!facesetDir2.exists()) facesetDir2.mkdir()
        val coverFile = File(facesetDir2, "__cover.jpg")
        if(coverFile.isFile) {
            viewHolder.coverImage.setImageBitmap(BitmapFactory.decodeFile(coverFile.absolutePath))
        } else {
            // Public covers live under /facesets/<id>, and private ones under /users/<value read
            // from the user object>/facesets/<id>.
            val storageRef = FirebaseStorage.c().e().a(if(publicMode) "/facesets/"+id+"/__cover.jpg" else "/users/"+(user as k4.d_2).b.a+"/facesets/"+id+"/__cover.jpg")
            storageRef.c(1024L * 1024 * 4).addOnCompleteListener {
                if(it.isSuccessful) {
                    viewHolder.coverImage.setImageBitmap(BitmapFactory.decodeByteArray(it.result, 0, it.result.size))
                    // Saving the bytes to coverFile sends the next bind of this id down the
                    // local-file branch, and on failure nothing is shown or written.
                    coverFile.writeBytes(it.result ?: ByteArray(0))
                }
            }.addOnFailureListener {
            }
        }
    }

    override fun h(parent: ViewGroup): T_2 {
        val faceset = LayoutInflater.from(parent.context)
            .inflate(R.layout.faceset_card_view, parent, false)
        return CardViewHolder(faceset)
    }
}
