/*
 * Click listener whose mode decides how source and item are cast. Modes 0 and 1 take a
 * JobListAdapter and a job document. They post the document to queueTime or queuePosition on the
 * adapter's source, which must be a V6SwapImageOnlineManager. Other modes take a V6MainUiActivity and a
 * CardView, hide the keyboard and then hide the card. Wrong types throw ClassCastException at
 * click time.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.google.firebase.firestore.DocumentSnapshot

class ItemActionClickListener(private val mode: Int, private val source: Any, private val item: Any) : View.OnClickListener {

    override fun onClick(p0: View?) {
        // These local copies let the later as casts smart-cast the names for the rest of each
        // branch.
        val item = item
        val source = source
        when (mode) {
            0 -> {
                source as JobListAdapter

                item as DocumentSnapshot

                (source.source as V6SwapImageOnlineManager).queueTime.value = item
            }

            1 -> {
                source as JobListAdapter

                item as DocumentSnapshot

                (source.source as V6SwapImageOnlineManager).queuePosition.value = item

            }
            else -> {
                source as V6MainUiActivity
                val currentFocus = source.currentFocus
                // The keyboard is hidden only when a view has focus, because
                // hideSoftInputFromWindow needs that view's window token. The !! assumes the input
                // method service exists.
                if (currentFocus != null) {
                    val inputMethodManager = ContextCompat.getSystemService(
                        source,
                        InputMethodManager::class.java
                    )!!
                    inputMethodManager.hideSoftInputFromWindow(
                        currentFocus.windowToken,
                        0
                    )
                }
                item as CardView
                item.visibility = View.GONE

            }
        }
    }

}
