/*
 * Fills reused card views from a shared list of faceset items: text and tint come from each item,
 * the card colour shows selection and a tap on the cover goes to ClickHandler 1, which chooses a
 * usable faceset for the job or opens an unusable own one in FacesetJob. The cover is read from a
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
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabFaceset
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import java.io.File

class FacesetAdapter(val publicMode: Boolean, val jobSetupTab: JobSetupTabFaceset, val facesetList: List<FacesetItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int = facesetList.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as CardViewHolder
        val user = FirebaseAuth.getInstance().currentUser!!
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

        // Only items with usableInJob set can be chosen; the card colour is flipped directly
        // without rebinding, and the choice goes to the tab's selected faceset.
        viewHolder.coverImage.setOnClickListener(ClickHandler(facesetList[position], viewHolder, this, 1))

        // The parent folder is made before the per-id folder because mkdir creates just one level.
        val facesetDir = File(jobSetupTab.requireContext().filesDir, "facesets")
        if(!facesetDir.exists()) facesetDir.mkdir()
        val facesetDir2 = File(facesetDir, id)
        if(!facesetDir2.exists()) facesetDir2.mkdir()
        val coverFile = File(facesetDir2, "__cover.jpg")
        viewHolder.coverImage.tag = id
        if(coverFile.isFile) {
            viewHolder.coverImage.setImageBitmap(BitmapFactory.decodeFile(coverFile.absolutePath))
        } else {
            viewHolder.coverImage.setImageResource(R.drawable.studio_faceset_cover)
            // Public covers live under /facesets/<id>, and private ones under /users/<value read
            // from the user object>/facesets/<id>.
            val storageRef = FirebaseStorage.getInstance().reference.child(if(publicMode) "/facesets/"+id+"/__cover.jpg" else "/users/"+user.uid+"/facesets/"+id+"/__cover.jpg")
            storageRef.getBytes(1024L * 1024 * 4).addOnCompleteListener {
                if(it.isSuccessful) {
                    if(viewHolder.coverImage.tag == id) viewHolder.coverImage.setImageBitmap(BitmapFactory.decodeByteArray(it.result, 0, it.result.size))
                    // Saving the bytes to coverFile sends the next bind of this id down the
                    // local-file branch, and on failure nothing is shown or written.
                    coverFile.writeBytes(it.result ?: ByteArray(0))
                }
            }.addOnFailureListener {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val faceset = LayoutInflater.from(parent.context)
            .inflate(R.layout.image_picker_layout, parent, false)
        return CardViewHolder(faceset)
    }
}
