/*
 * Takes a Firebase Storage list result and feeds its items into the editor's queue of references
 * before starting the next import step. Kind 0 handles the first page: it replaces the queue, sets
 * progress to the queue size and marks extraction active, or finishes at once when the page is
 * empty. Any other kind appends a later page to the queue. In both cases a page token leads to
 * loadLegacyFaceRefs for the next page, and its absence starts beginLegacyImport.
 */
package com.zalnotor.dfstudio.galberio1

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.storage.ListResult
import com.google.firebase.storage.StorageReference
import com.zalnotor.dfstudio.R

class StorageListCallback(
    private val editor: FaceSetEditor,
    private val fileRef: StorageReference,
    private val kind: Int,
) : Function1<ListResult, Unit> {
    override fun invoke(p1: ListResult) {
        when (kind) {
            0 -> {
                val fileNames = p1.items
                if (fileNames.isNotEmpty()) {
                    val itemsTemp = fileNames
                    editor.videoRefs.clear()
                    editor.videoRefs.addAll(itemsTemp)
                    editor.progress = editor.videoRefs.size
                    editor.isExtracting = true
                    editor.findViewById<ConstraintLayout>(R.id.face_set_import_layout).visibility = View.INVISIBLE
                    editor.hideProgressCard()
                    val metaRef = p1.pageToken
                    if (metaRef == null) {
                        editor.beginLegacyImport()
                    } else {
                        editor.loadLegacyFaceRefs(fileRef, metaRef)
                    }
                } else {
                    editor.legacyItems.clear()
                    editor.updateFaceCount()
                    editor.finishExtraction(true)
                }
            }
            else -> {
                val itemsTemp = p1.items
                val newItems = itemsTemp
                // Later pages append without clearing, so progress reflects the total queued
                // across all pages so far.
                editor.videoRefs.addAll(newItems)
                editor.progress = editor.videoRefs.size
                val metaRef = p1.pageToken
                if (metaRef == null) {
                    editor.beginLegacyImport()
                } else {
                    editor.loadLegacyFaceRefs(fileRef, metaRef)
                }
            }
        }
    }
}
