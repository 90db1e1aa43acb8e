/*
 * Fragment whose view holds a save button. The view is hidden as soon as it is created, and
 * tapping save hides it again. Any code that shows it must set its visibility from outside.
 */
package com.zalnotor.dfstudio.galberio1

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.zalnotor.dfstudio.R

class EditTextFragment : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The two argument strings are read only when arguments were supplied.
        arguments?.apply {
            getString("param1")
            getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.editext_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The view starts hidden whatever its layout declares.
        view.visibility = View.GONE
        val button: Button = view.findViewById(R.id.button_save)
        // Save only hides the view; nothing is read or stored from it here.
        button.setOnClickListener {
            view.visibility = View.GONE
        }
    }
}
