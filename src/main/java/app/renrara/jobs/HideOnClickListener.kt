/*
 * Hides the clicked view; INVISIBLE keeps its layout space.
 */
package app.renrara.jobs

import android.view.View

object HideOnClickListener: View.OnClickListener {

    override fun onClick(view: View) {
        view.visibility = View.INVISIBLE
    }
}
