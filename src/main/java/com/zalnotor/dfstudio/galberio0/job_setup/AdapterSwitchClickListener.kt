/*
 * Switches the faceset list between all facesets and usable ones. Kind 0 serves the "all" button:
 * it enables the usable button, disables the tapped view and installs a new FacesetAdapter over
 * facesetItems with the flag false. Other kinds do the mirror image, using usableFacesetItems with
 * the flag true.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.faceset.FacesetAdapter
import app.faceset.FacesetItem

class AdapterSwitchClickListener(
    val faceset: JobSetupTabFaceset,
    val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {

        when (kind) {
            0 -> {
                procRenraraQ1storage()
                procRenraraQ2storage(v)
                procRenraraQ3storage(false, faceset.facesetItems)
            }

            else -> procRenraraQ4storage(v)
        }

    }

    private fun procRenraraQ1storage() {
        (faceset.binding.secondButton as Button).isEnabled = true
    }

    private fun procRenraraQ2storage(v: View) {
        // Disabling the tapped button leaves only the other list's button active.
        v.isEnabled = false
    }

    private fun procRenraraQ3storage(b: Boolean, items: ArrayList<FacesetItem>) {
        // A new adapter is built on every switch and replaces the one installed before.
        val facesetListAdapter = FacesetAdapter(b, faceset, items)
        (faceset.binding.recyclerView as RecyclerView).adapter = facesetListAdapter
        faceset.binding.recyclerView.adapter!!.notifyDataSetChanged()
    }

    private fun procRenraraQ4storage(v: View) {
        (faceset.binding.firstButton as Button).isEnabled = true
        v.isEnabled = false
        procRenraraQ3storage(true, faceset.usableFacesetItems)
    }
}
