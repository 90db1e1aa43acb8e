/*
 * Routes clicks from several adapters and screens through one listener, picking the behaviour from
 * type and casting its three untyped slots to what that branch expects. Most branches toggle a
 * card between a selected and an unselected background and keep a selection store in step: a
 * faceset job's pending or selected image names, the job setup tab's single chosen faceset, or the
 * face editor's selected faces map. Type 2 forwards to JobAdapter.startDownload, and type 3 hides
 * the soft keyboard and an overlay. A mismatched type and slot combination throws
 * ClassCastException on its first cast.
 */
package app.faceset

import android.graphics.Color
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.DocumentSnapshot
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetupTabFaceset
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJob
import com.zalnotor.dfstudio.galberio0.jobs.JobAdapter
import com.zalnotor.dfstudio.galberio0.jobs.JobItemViewHolder
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio1.FaceAdapter
import com.zalnotor.dfstudio.galberio1.FaceSetViewHolder as FaceCardHolder
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.FaceSetEditor
import com.zalnotor.dfstudio.galberio1.FaceViewHolder
import com.zalnotor.dfstudio.galberio1.IaeExtractedFace

class ClickHandler : View.OnClickListener {

    // selects which click behaviour this instance handles
    val type: Int
    val first: Any?
    val second: Any?
    val third: Any?

    constructor(first0: Any?, second0: Any?, third0: Any?, type0: Int) {

        type = type0
        first = first0
        second = second0
        third = third0

    }


    override fun onClick(v: View?) {

        when (this.type) {



            0 -> {

                val fsAdapter = this.first as JobMediaAdapter
                val fsItem = this.second as FacesetImageItem
                val viewHolder = this.third as FaceSetViewHolder
                val fsJob = fsAdapter.job as FacesetJob

                val loaded = fsJob.facesetLoaded
                // Once the faceset is loaded, the click changes nothing.
                if (!loaded) {
                    fsItem.selected = !fsItem.selected

                    val selected = fsItem.selected
                    val selectedItems = fsJob.selectedItems
                    val pendingItems = fsJob.pendingItems
                    val extracted = fsItem.extracted
                    val imageName = fsItem.imageName
                    val card = viewHolder.card

                    // Extracted images go into pendingItems and the rest into selectedItems,
                    // chosen by the extracted flag. For example, selecting an extracted image adds
                    // its name to pendingItems and enables the delete button.
                    if (selected) {
                        // Color.parseColor reads #0058B164 below as the same colour with a zero
                        // alpha byte, so the deselected card background is transparent.
                        card.setCardBackgroundColor(Color.parseColor("#58B164"))
                        if (extracted) {
                            pendingItems.add(imageName)
                        } else {
                            selectedItems.add(imageName)
                        }
                        fsJob.binding.deleteButton.isEnabled = true
                    } else {
                        card.setCardBackgroundColor(Color.parseColor("#0058B164"))
                        // On deselect, the button is disabled only when the set the name was
                        // removed from becomes empty.
                        if (extracted) {
                            pendingItems.remove(imageName)
                            if (pendingItems.isEmpty()) {
                                fsJob.binding.deleteButton.isEnabled = false
                            }
                        } else {
                            selectedItems.remove(imageName)
                            if (selectedItems.isEmpty()) {
                                fsJob.binding.deleteButton.isEnabled = false
                            }
                        }
                    }
                }

            }




            1 -> {
                val faceset = this.first as FacesetItem
                val viewHolder = this.second as CardViewHolder
                val fsAdapter = this.third as FacesetAdapter
                val usable = faceset.usableInJob
                val facesetId = faceset.facesetId
                val jsTab = fsAdapter.jobSetupTab

                // Usable facesets form a single choice for the job setup tab. Clicking an unusable
                // one builds an edit Intent instead.
                if (usable) {

                    val selected = faceset.selected
                    val view = viewHolder.cardView

                    // Clicking the faceset that is already chosen clears the choice and leaves an
                    // empty id and name on the tab.
                    if (selected) {

                        faceset.selected = false
                        view.setCardBackgroundColor(Color.parseColor("#0058B164"))


                        jsTab.selectedFacesetId = ""
                        jsTab.selectedFacesetName = ""


                    } else {

                        // Every flag in both the user and public lists is cleared first, so at
                        // most one faceset across the two stays marked as selected.
                        for (other in jsTab.facesetItems) {
                            other.selected = false
                        }
                        for (other in jsTab.usableFacesetItems) {
                            other.selected = false
                        }
                        faceset.selected = true
                        view.setCardBackgroundColor(Color.parseColor("#58B164"))

                        // adapter!! throws if the faceset recycler view has no adapter set.
                        jsTab.requireView().findViewById<RecyclerView>(R.id.facesetRecyclerView)
                            .adapter!!.notifyDataSetChanged()

                        jsTab.selectedFacesetId = facesetId
                        jsTab.selectedFacesetName = faceset.facesetName

                    }

                } else {

                    // In public mode, clicking an unusable faceset does nothing. Otherwise an
                    // Intent for FacesetJob carrying facesetJobType "edit" and the faceset id is
                    // started.
                    if (!fsAdapter.publicMode) {
                        val fsJob = Intent(jsTab.requireContext(), FacesetJob::class.java)
                        val bundle = Bundle()

                        bundle.putString("facesetJobType", "edit")
                        bundle.putString("facesetId", facesetId)
                        fsJob.putExtras(bundle)

                        jsTab.startActivity(fsJob)
                    }
                }

            }


            2 -> {

                val jobAdapter = this.first as JobAdapter
                val holder = this.second as JobItemViewHolder
                val job = this.third as DocumentSnapshot

                jobAdapter.startDownload(holder, job)

            }



            3 -> {

                val dfTab = this.first as Renrara

                // If there is no activity or nothing has focus, the keyboard step is skipped, but the
                // text field still loses focus and the layout is still hidden.
                val activity = dfTab.activity
                val view = if (activity != null) activity.currentFocus else null

                if (view != null) {
                    val context = dfTab.activity
                    val service = if (context != null) context.getSystemService(Context.INPUT_METHOD_SERVICE) else null
                    // as? yields null instead of throwing when the service is of another type.
                    val inputMethodManager = service as? InputMethodManager
                    inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
                }

                val et = this.second as TextView
                et.clearFocus()
                val cl = this.third as ConstraintLayout
                // INVISIBLE, unlike GONE, keeps the layout's space in its parent.
                cl.visibility = View.INVISIBLE

            }



            4 -> {

                val viewHolder = this.first as FaceCardHolder
                val fsAdapter = this.second as FaceAdapter
                val faceModel = this.third as FaceModel
                val card = viewHolder.cardView

                // defaultColor is the default of the card's colour state list. A white card
                // becomes faceSelectMark, and any other colour goes back to white.
                val color = card.cardBackgroundColor.defaultColor
                val fsEditor = fsAdapter.activity as FaceSetEditor

                if (color == fsEditor.getColor(R.color.white)) {
                    card.setCardBackgroundColor(fsEditor.getColor(R.color.faceSelectMark))
                } else {
                    card.setCardBackgroundColor(fsEditor.getColor(R.color.white))
                }

                // selectFace runs on every click, whichever colour was just set.
                fsEditor.selectFace(faceModel)

            }


            5 -> {

                // Same toggle as type 4, but a FacesetItem is handed to selectFace.
                val viewHolder = this.first as FaceCardHolder
                val fsAdapter = this.second as FaceAdapter
                val faceset = this.third as FacesetItem

                val card = viewHolder.cardView

                val color = card.cardBackgroundColor.defaultColor
                val fsEditor = fsAdapter.activity as FaceSetEditor

                if (color == fsEditor.getColor(R.color.white)) {
                    card.setCardBackgroundColor(fsEditor.getColor(R.color.faceSelectMark))
                } else {
                    card.setCardBackgroundColor(fsEditor.getColor(R.color.white))
                }

                fsEditor.selectFace(faceset)

            }


            else -> {

                // Unlike types 4 and 5, this branch toggles between the fixed green values and
                // maintains the editor's selectedFaces map itself, keyed by faceIndex.
                val viewHolder = this.first as FaceViewHolder
                val fsAdapter = this.second as FaceAdapter
                val iae = this.third as IaeExtractedFace
                val view = viewHolder.card

                val color = view.cardBackgroundColor.defaultColor
                if (color == Color.parseColor("#0058B164")) {
                    view.setCardBackgroundColor(Color.parseColor("#58B164"))
                } else {
                    view.setCardBackgroundColor(Color.parseColor("#0058B164"))
                }
                val fsEditor = fsAdapter.activity as FaceSetEditor
                val selectedFaces = fsEditor.selectedFaces

                // For example, clicking face index 3 twice adds it and then removes it, so with
                // nothing else selected the count text shows 1 and then 0.
                if (selectedFaces.containsKey(iae.faceIndex)) {
                    selectedFaces.remove(iae.faceIndex)
                } else {
                    selectedFaces[iae.faceIndex] = iae
                }
                // The count text is rewritten from the map size after every toggle.
                val tv = fsEditor.findViewById<TextView>(R.id.selected_faces_count)
                tv.text = selectedFaces.size.toString()

            }



        }
    }

}
