/*
 * Routes clicks on the job setup screen by kind, and every kind acts on the JobSetup activity and
 * its binding. Kind 3 and the fallback kind show the panel layoutLoading and wire its action button to a new
 * listener of kind 1 or 2. Both of those only hide the popup again. Kind 0 closes the screen, and
 * kind 4 dismisses the keyboard.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import com.zalnotor.dfstudio.R

class JobSetupClickListener(private val setup: JobSetup, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            0 -> setup.finish()
            1 -> {
                //popup hide 1
                setup.binding.layoutLoading.visibility = View.INVISIBLE
            }
            2 -> {
                //popup hide 2
                setup.binding.layoutLoading.visibility = View.INVISIBLE
            }
            3 -> {
                //popup 1
                setup.binding.layoutLoading.visibility = View.VISIBLE
                // The action button is looked up inside the panel on each open, and
                // setOnClickListener replaces its previous handler, so repeated opens never stack
                // listeners.
                val action = setup.binding.layoutLoading.findViewById<Button>(R.id.action)
                action.visibility = View.VISIBLE
                action.setOnClickListener(JobSetupClickListener(setup, 1))
            }
            4 -> {
                //hide the keyboard and clear the edittext focus
                val focusedView = setup.currentFocus
                // Only a focused view has a window token to close the keyboard against; with
                // nothing focused, this step is skipped.
                if (focusedView != null) {
                    val imm = setup.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(focusedView.windowToken, 0)

                }

                setup.binding.root.clearFocus()
                // view!! throws if the click arrives with a null view, so kind 4 has to be
                // attached to a real view, which is then hidden.
                view!!.visibility = View.INVISIBLE
            }
            else -> {
                //popup 2
                setup.binding.layoutLoading.visibility = View.VISIBLE
                val action = setup.binding.layoutLoading.findViewById<Button>(R.id.action)
                action.visibility = View.VISIBLE
                action.setOnClickListener(JobSetupClickListener(setup, 2))
            }
        }
    }
}
