/*
 * Callback whose kind picks one of three jobs for the faceset setup tab. Kind 0 takes a faceset
 * id, filters the user's credit purchases on facesetId and hands the result to DispatchLambda 1,
 * which asks for the unlock unless one exists. Kind 1 rebuilds facesetItems from a snapshot of unlockable facesets. Any
 * other kind rebuilds usableFacesetItems from all facesets, keeping only those that are available
 * or already unlocked. Both list builders stop if the fragment has no view, and they leave the
 * lists untouched when the snapshot has no documents.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import app.auth.DispatchLambda
import app.faceset.FacesetItem
import com.google.firebase.firestore.QuerySnapshot
import java.util.Objects

class FacesetListFunction(val faceset: JobSetupTabFaceset, val kind: Int) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> viewModelLaunch(value as String?)
            1 -> unlockerLaunch(value as QuerySnapshot)
            else -> usableLaunch(value as QuerySnapshot)
        }
    }

    private fun viewModelLaunch(facesetId: String?) {
        // The id must be non-null, because the !! throws NullPointerException otherwise.
        val query = faceset.viewModel.purchasesQuery.whereEqualTo("facesetId", facesetId!!)
        query.get().addOnSuccessListener(JobSetupSuccessListener(6, DispatchLambda(1, faceset, facesetId)))
    }

    private fun unlockerLaunch(unlockableFacesets: QuerySnapshot) {
        val view = faceset.view
        if (view == null) {
            Objects.toString(view)
            return
        }
        if (!unlockableFacesets.documents.isEmpty()) {
            // The list is cleared first, so each new snapshot replaces the items instead of
            // appending to them.
            faceset.facesetItems.clear()
            val facesets = unlockableFacesets.documents
            for (facesetDoc in facesets) {
                val facesetId = facesetDoc.id
                // Keeps the highlight on whichever faceset is currently chosen.
                val isSelected = faceset.selectedFacesetId == facesetId

                // Get extracted face count from Firestore
                val extractedCount = "${facesetDoc["facesetExtractedCount"]}".toInt()

                // Every item is added as unlocked, and its extracted count decides the usable
                // flag: 42 gives true, 0 gives false. The count field must hold integer text for
                // toInt to succeed.
                faceset.facesetItems.add(
                    FacesetItem(
                        facesetId,
                        "${facesetDoc["facesetName"]}",
                        "",
                        isSelected,
                        true,
                        extractedCount > 0,
                        extractedCount
                    )
                )
            }
            // One full refresh is done after all items are built.
            faceset.binding.recyclerView.adapter!!.notifyDataSetChanged()
        }
    }

    private fun usableLaunch(querySnapshot: QuerySnapshot) {
        val view = faceset.view
        if (view == null) {
            Objects.toString(view)
            return
        }
        if (!querySnapshot.documents.isEmpty()) {
            val adapter = faceset.binding.recyclerView.adapter!!
            faceset.usableFacesetItems.clear()
            // Notifying right after the clear keeps the adapter in step before the per-item
            // inserts below.
            adapter.notifyDataSetChanged()
            val facesets = querySnapshot.documents
            for (facesetDoc in facesets) {
                val facesetId = facesetDoc.id
                // The value is parsed through its text form, so a missing field counts as not
                // available.
                val isAvailable = "${facesetDoc["available"]}".toBoolean()
                val isUnlocked = faceset.unlockedFacesetIds.contains(facesetId)
                // For example, an unavailable faceset that is listed in unlockedFacesetIds is
                // still shown, marked as unlocked.
                if (isAvailable || isUnlocked) {
                    val isSelected = faceset.selectedFacesetId == facesetId
                    faceset.usableFacesetItems.add(
                        FacesetItem(
                            facesetId,
                            "${facesetDoc["name"]}",
                            "",
                            isSelected,
                            isUnlocked,
                            true,
                            0
                        )
                    )
                    // Each insert is reported at the last index, which matches the item that was
                    // just appended.
                    adapter.notifyItemInserted(faceset.usableFacesetItems.size - 1)
                }
            }
        }
    }
}
