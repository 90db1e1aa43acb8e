/*
 * One row of the V5 task list (layout fragment_audio_item, FaceAdapter type 2): the task's name and
 * the button that opens it.
 */
package com.zalnotor.dfstudio.galberio1.v5

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalnotor.dfstudio.R

class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val faceName: TextView = view.findViewById(R.id.faceName)
    val deleteBtn: Button = view.findViewById(R.id.deleteBtn)
}
