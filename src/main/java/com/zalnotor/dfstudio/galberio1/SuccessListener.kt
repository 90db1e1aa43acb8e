/*
 * Callback for a finished storage listing: it casts the result to ListResult, counts its items and
 * passes that count, with the result's page token, to FaceAdapter.showListing for the same holder and
 * position.
 */
package com.zalnotor.dfstudio.galberio1

import com.google.firebase.storage.ListResult
import com.google.firebase.storage.StorageReference

class SuccessListener(
    val adapter: FaceAdapter,
    val storageFileRef: StorageReference,
    val holder: FaceSetViewHolder,
    val position: Int
) : (Any?) -> Unit {

    override fun invoke(obj: Any?) {
        val result = obj as ListResult
        val items = result.items
        this.adapter.showListing(items.size, this.storageFileRef, result.pageToken, this.holder, this.position)
    }
}
