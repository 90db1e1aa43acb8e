/*
 * Deletes every file item in a cloud storage listing, without waiting for each deletion to finish.
 */
package app.download

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.ListResult

object StorageDeleteCallback : OnSuccessListener<ListResult> {
    override fun onSuccess(listResult: ListResult) {
        for (item in listResult.items) {
            item.delete()
        }
    }
}
