/*
 * Dispatches clicks from studio controls to fragment actions chosen by a fixed mode. These actions
 * load facesets, show or hide the select, unlock and new-faceset overlays, check queued jobs,
 * refresh the active job, jump to a tab, or submit a new faceset name. The create path validates
 * the name, hides the keyboard, shows the creation overlay and adds a purchase record to the
 * fragment's purchasesCollection.
 */
package app.renrara.jobs

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import app.login.IdRegistry

import com.zalnotor.dfstudio.R
import com.google.android.material.tabs.TabLayout
import com.google.firebase.firestore.DocumentReference

import kotlin.jvm.internal.Ref

import java.util.HashMap
import java.util.regex.Pattern

/**
 * target is cast per mode: mode 6 expects a TabLayout and every other mode a RenraraFragment, so
 * a mismatch throws ClassCastException on click.
 */
class StudioActionClickListener(private val mode: Int, private val target: Any):View.OnClickListener {

    override fun onClick(view: View) {
        // Modes outside 0 to 9 throw NullPointerException on click.
        when (mode) {
            0 -> {
                target as RenraraFragment
                target.loadFacesetsFromBridge(true)
            }
            1 -> {
                target as RenraraFragment
                target.requireView().findViewById<ConstraintLayout>(IdRegistry.overlaySelectFaceset).visibility = View.INVISIBLE
            }
            2 -> {
                target as RenraraFragment
                // The unlock overlay is shown, then notifyDataSetChanged rebinds every row of its
                // list. The adapter must already be attached, or the !! throws
                // NullPointerException.
                target.requireView().findViewById<ConstraintLayout>(IdRegistry.overlayUnlockFaceset).visibility = View.VISIBLE
                val facesetTabRecycler =
                    target.requireView().findViewById<RecyclerView>(IdRegistry.recyclerFacesetUnlockContainer)
                facesetTabRecycler.adapter!!.notifyDataSetChanged()
            }
            3 -> {
                target as RenraraFragment
                target.requireView().findViewById<ConstraintLayout>(IdRegistry.overlayUnlockFaceset).visibility = View.INVISIBLE
            }
            4 -> {
                target as RenraraFragment
                // Modes 4 and 5 both run checkQueuedJobs.
                target.checkQueuedJobs()
            }
            5 -> {
                target as RenraraFragment
                target.checkQueuedJobs()
            }
            6 -> {
                target as TabLayout
                // Index 3 is the fourth tab. If the layout has fewer tabs, getTabAt returns null
                // and the click does nothing.
                val tabCreations = target.getTabAt(3)
                tabCreations?.select()
            }
            7 -> {
                target as RenraraFragment
                target.refreshActiveJob()
            }
            8 -> {
                target as RenraraFragment
                val nameText = target.requireView().findViewById<EditText>(IdRegistry.newFacesetName)
                val name = nameText.text.toString()
                // Length is checked first. An empty name, or one over 32 characters such as 33,
                // shows the length hint and stops there.
                if (name.length > 32 || name.isEmpty()) {
                    Toast.makeText(
                        target.requireContext(),
                        target.getString(R.string.faceset_create_name_length_hint),
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // The pattern allows only ASCII letters and digits, and matches() requires the
                    // whole name to fit. So "ab_1" fails on the underscore and shows the
                    // alphanumeric hint.
                    val alphaNumericPattern = Pattern.compile("[a-zA-Z0-9]*")
                    if (!alphaNumericPattern.matcher(name).matches()) {
                        Toast.makeText(
                            target.requireContext(),
                            target.getString(R.string.faceset_create_name_alphanumeric_hint),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // Without an attached view and activity, a valid name still leads to no
                        // action.
                        if (target.view != null && target.activity != null) {
                            val focusView = target.activity?.currentFocus
                            if (focusView != null) {
                                // The keyboard is hidden only if some view has focus and the input
                                // service cast succeeds.
                                val inputManager = target.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                                if (inputManager != null) {
                                    inputManager.hideSoftInputFromWindow(focusView.windowToken, 0)
                                }
                            }
                            target.requireView().findViewById<EditText>(IdRegistry.newFacesetName).clearFocus()
                            // createdDocRef is set to the new purchase document only inside the
                            // success listener, once the write completes.
                            val createdDocRef = Ref.ObjectRef<DocumentReference?>()
                            createdDocRef.element = null

                            target.requireView().findViewById<ConstraintLayout>(IdRegistry.overlayFrameCreate).visibility = View.VISIBLE

                            // The record carries an empty facesetId and processed set to false.
                            // The validated name is its only user-supplied value.
                            val purchaseMap = HashMap<String, Any?>()
                            purchaseMap["item"] = "facesetCreate"
                            purchaseMap["type"] = "purchase"
                            purchaseMap["facesetId"] = ""
                            purchaseMap["facesetName"] = name
                            purchaseMap["processed"] = false
                            // add() returns a Task at once; the new document's reference is known
                            // only in the success listener.
                            val purchaseRef = target.purchasesCollection.add(purchaseMap)

                            purchaseRef.addOnSuccessListener { docRef ->
                                createdDocRef.element = docRef

                            }
                        }
                    }
                }
            }
            9 -> {
                target as RenraraFragment
                // Cancelling the new-faceset form hides the keyboard if something has focus, drops
                // focus from the name field and hides the overlay. The typed name is not read.
                val focusView = target.activity?.currentFocus
                if (focusView != null) {
                    val inputManager = target.activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(focusView.windowToken, 0)
                    }
                }
                target.requireView().findViewById<EditText>(IdRegistry.newFacesetName).clearFocus()
                target.requireView().findViewById<ConstraintLayout>(IdRegistry.overlayNewFaceset).visibility = View.INVISIBLE
            }
            else -> throw NullPointerException()
        }
    }
}
