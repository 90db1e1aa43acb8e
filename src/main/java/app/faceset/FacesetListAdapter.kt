/*
 * Binds a grid of faceset cards from a fixed list: each card shows the id and name, gets a click
 * handler, and loads its cover from a cached __cover.jpg under the app's files directory or else
 * from storage. Shared mode reads covers under /facesets and hides the extracted count, while
 * normal mode reads them under the user's folder. onCreateViewHolder always builds a
 * CardViewHolder, the type onBindViewHolder casts to, and CompletionListener receives the holder and cache file for each download.
 */
package app.faceset

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.auth.ClickDispatcher
import app.auth.CompletionListener
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
import java.io.File

// -- faceset card grid adapter ------------------------------------------------

/**
 * Grid adapter for faceset cards. When [isSharedMode] is true, covers are loaded
 * from the shared faceset storage and the extracted count is not shown.
 */
class FacesetListAdapter(
    val isSharedMode : Boolean,
    val tabNavigationUpscaleSingleImage: Renrara,
    val context      : Context,
    val facesetList  : List<FacesetItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = facesetList.size

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        val holder = viewHolder as CardViewHolder
        // The !! runs before the mode check, so a missing user fails the bind even in shared mode,
        // where the value is never used.
        val user = FirebaseAuth.getInstance().currentUser!!
        val item = facesetList[i]

        holder.nameText.text = item.facesetId

        // Example: a faceset named Faces with 42 extracted images shows Faces (42) in normal mode
        // and just Faces in shared mode.
        holder.countText.text = if (isSharedMode) {
            item.facesetName
        } else {
            item.facesetName + " (" + item.facesetExtractedCount + ')'
        }

        // Clear the cover's foreground tint and hide the card's action button.
        val imageCover = holder.coverImage
        imageCover.foreground.setTint(Color.parseColor("#00000000"))
        holder.actionButton.apply {
            visibility = View.INVISIBLE
            setOnClickListener(NoOpClickListener(0))
        }

        imageCover.setOnClickListener(ClickDispatcher(1, this, item))

        val file = File(context.filesDir, "facesets")
        if (!file.exists()) {
            file.mkdir()
        }
        val file2 = File(file, item.facesetId)
        if (!file2.exists()) {
            file2.mkdir()
        }
        val file3 = File(file2, "__cover.jpg")
        // A cached cover is decoded in full and the method returns early, so no download or
        // listener is set up. The tag lets a late download tell whether the card still shows
        // this faceset.
        imageCover.tag = item.facesetId
        if (file3.isFile) {
            file3.absolutePath
            imageCover.setImageBitmap(BitmapFactory.decodeFile(file3.absolutePath))
            return
        }
        val rootReference = FirebaseStorage.getInstance().reference
        val downloadReferenceA = if (isSharedMode) {
            rootReference.child("/facesets/" + item.facesetId + "/__cover.jpg")
        } else {
            rootReference.child(
                "/users/" + user.uid +
                    "/facesets/" + item.facesetId + "/__cover.jpg"
            )
        }
        if (isSharedMode) {
            file3.absolutePath
        } else {
            file3.absolutePath
        }
        imageCover.setImageResource(R.drawable.studio_faceset_cover)
        downloadReferenceA.getBytes(4194304L)
            .addOnCompleteListener(CompletionListener(2, holder, file3))
            .addOnFailureListener(CoverFailureListener(downloadReferenceA, item, 0))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.image_picker_layout, parent, false)
        return CardViewHolder(v)
    }
}
