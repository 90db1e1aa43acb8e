/*
 * Fills the faceset list from a query result. Each call rebuilds owner.purchaseItems with one
 * FacesetItem per returned document and tells the RecyclerView adapter about every change. The
 * adapter holds the same list object, so the clear and its notifyDataSetChanged must come before
 * any insert is announced. An empty result leaves the current list untouched and, if
 * showEmptyMessage is set, shows a toast instead.
 */
package com.zalnotor.dfstudio.galberio0.tabs

import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.firestore.QuerySnapshot
import app.faceset.FacesetItem

class FacesetListCallback(
    private val owner: Renrara,
    private val showEmptyMessage: Boolean,
    private val contentLayout: ConstraintLayout,
    private val recyclerView: RecyclerView
) : Function1<QuerySnapshot, Unit> {

    override fun invoke(result: QuerySnapshot) {
        // Results that arrive after the owner's root view is gone are dropped without touching the
        // list.
        if (owner.view == null) return
        val hasData = !result.documents.isEmpty()
        if (!hasData) {
            if (showEmptyMessage) {
                Toast.makeText(
                    owner.context,
                    "You have not created any facesets",
                    Toast.LENGTH_LONG
                ).show()
            }
            return
        }

        if (showEmptyMessage) {
            contentLayout.visibility = View.VISIBLE
        }
        // The adapter is asserted non-null, so this callback must run only after the RecyclerView
        // has an adapter.
        val adapter = recyclerView.adapter!!
        val items = owner.purchaseItems
        items.clear()
        adapter.notifyDataSetChanged()
        for (doc in result.documents) {
            val facesetId = doc.id
            // The field is turned into text and then parsed, so a missing field becomes the text
            // "null" and throws NumberFormatException; a count of 3 gives an item flagged as
            // extracted with count 3, while 0 leaves the flag false.
            val facesetExtractedCount =
                Integer.parseInt(java.lang.String.valueOf(doc["facesetExtractedCount"]))
            items.add(
                FacesetItem(
                    facesetId,
                    java.lang.String.valueOf(doc["facesetName"]),
                    "",
                    false,
                    true,
                    facesetExtractedCount > 0,
                    facesetExtractedCount
                )
            )
            // Each insert is announced at the new last index, so the third document is reported at
            // position 2.
            adapter.notifyItemInserted(items.size - 1)
        }
    }
}
