/*
 * Callback for a follow-up storage listing: it adds this result's item count to offset, the total
 * from earlier results, and passes the sum back to showListing, which keeps chaining until done.
 */
package com.zalnotor.dfstudio.galberio1

import com.google.firebase.storage.ListResult
import com.google.firebase.storage.StorageReference

class OffsetListResultHandler(
    val offset: Int,
    val adapter: FaceAdapter,
    val storageFileRef: StorageReference,
    val holder: FaceSetViewHolder,
    val position: Int
) : (Any?) -> Unit {

    override fun invoke(obj: Any?) {
        val result = obj as ListResult
        val size = result.items.size
        this.adapter.showListing(offset + size, this.storageFileRef, result.pageToken, this.holder, this.position)
    }
}
