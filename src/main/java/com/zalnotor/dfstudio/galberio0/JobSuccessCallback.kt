/*
 * Success callback over a kind. Kinds 1 to 3 get the ListResult of a job's Storage folder and
 * delete every file in it; any other kind (the V6 screen's observer, 8) does nothing.
 */
package com.zalnotor.dfstudio.galberio0

import com.google.firebase.storage.ListResult

class JobSuccessCallback(val kind: Int) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        when (kind) {
            1, 2, 3 -> {
                for (item in (result as ListResult).items) {
                    item.delete()
                }
            }
            else -> {
            }
        }
    }
}
