/*
 * Routes a click on a list item to the fragment's job-creation path, passing the Firestore
 * document id as the source. The mode and both targets are held as Any and are cast only when the
 * click fires.
 */
package app.renrara.jobs

import android.view.View
import com.google.firebase.firestore.DocumentSnapshot

/**
 * In every mode from 0 to 4, fragment is cast to RenraraFragment and document is cast to
 * DocumentSnapshot. A wrong type therefore fails with ClassCastException on click, not at
 * construction.
 */
class DocumentClickListener(private val mode: Int, private val fragment: Any, private val document: Any): View.OnClickListener {

    override fun onClick(view: View) {
        // Modes 0 to 4 all call createJobFromBridge with the document id. Any other mode throws
        // NullPointerException when clicked.
        when (mode) {
            0 -> {
                fragment as RenraraFragment
                document as DocumentSnapshot
                fragment.createJobFromBridge(document.id)
            }
            1 -> {
                fragment as RenraraFragment
                document as DocumentSnapshot
                fragment.createJobFromBridge(document.id)
            }
            2 -> {
                fragment as RenraraFragment
                document as DocumentSnapshot
                fragment.createJobFromBridge(document.id)
            }
            3 -> {
                fragment as RenraraFragment
                document as DocumentSnapshot
                fragment.createJobFromBridge(document.id)
            }
            4 -> {
                fragment as RenraraFragment
                document as DocumentSnapshot
                fragment.createJobFromBridge(document.id)
            }
            else -> throw NullPointerException()
        }
    }
}
