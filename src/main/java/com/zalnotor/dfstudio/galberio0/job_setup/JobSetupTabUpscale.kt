/*
 * Shows the upscale settings of a job as radio choices and keeps them in step with the activity's
 * shared view model. onCreateView inflates the layout, checks that each required child view
 * exists, and builds a RegisterBinding from the four radio buttons; if any lookup fails it throws,
 * naming the missing view. onViewCreated then checks the buttons that match the selected job's
 * saved upscaleType and upscaleScale, copies those values into the view model, and gives each
 * button an UpscaleOptionClickListener. It relies on binding having been set in onCreateView
 * first.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewbinding.ViewBindings
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.utils.JobHandler
import databinding.RegisterBinding

class JobSetupTabUpscale : Fragment() {

    /**
     * Scoped to the host activity through activityViewModels, so the activity and its other tabs
     * read and write the same upscale values.
     */
    val viewModel: JobHandler by activityViewModels()
    /**
     * Assigned only on the success path of onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: RegisterBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.register, container, false)
        // Bind the layout's views; a missing one is reported by its resource name
        var id = 2131297164
        // return@run leaves only this block and falls through to the throw below; the inner return
        // exits onCreateView with the bound root.
        run {
            val radio2x = ViewBindings.findChildViewById<RadioButton>(rootView, id) ?: return@run
            id = 2131297165
            val radio4x = ViewBindings.findChildViewById<RadioButton>(rootView, id) ?: return@run
            id = 2131297166
            val radioAnime = ViewBindings.findChildViewById<RadioButton>(rootView, id) ?: return@run
            id = 2131297167
            // The radio groups and text views are only checked for presence; they are not kept in
            // the binding.
            ViewBindings.findChildViewById<RadioGroup>(rootView, id) ?: return@run
            id = 2131297168
            ViewBindings.findChildViewById<RadioGroup>(rootView, id) ?: return@run
            id = 2131297169
            val radioPhoto = ViewBindings.findChildViewById<RadioButton>(rootView, id) ?: return@run
            id = 2131297595
            ViewBindings.findChildViewById<TextView>(rootView, id) ?: return@run
            id = 2131297605
            ViewBindings.findChildViewById<TextView>(rootView, id) ?: return@run
            id = 2131297627
            ViewBindings.findChildViewById<TextView>(rootView, id) ?: return@run
            id = 2131297712
            ViewBindings.findChildViewById<TextView>(rootView, id) ?: return@run
            id = 2131297713
            ViewBindings.findChildViewById<TextView>(rootView, id) ?: return@run
            // The cast requires the layout's root to be a ConstraintLayout, or it throws
            // ClassCastException.
            binding = RegisterBinding(rootView as ConstraintLayout, radio2x, radio4x, radioAnime, radioPhoto)
            return binding.root
        }
        val resourceName = rootView.resources.getResourceName(id)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Restore the upscale options saved in the selected job
        val job = viewModel.selectedJob.value
        if (job != null) {
            // A missing field becomes the string "null", which matches neither branch, so the
            // buttons keep their layout defaults and the view model is left unchanged.
            val upscaleType = job["upscaleType"].toString()
            if (upscaleType == "anime") {
                binding.radioAnime.isChecked = true
                viewModel.upscaleType.value = "anime"
            } else if (upscaleType == "photo") {
                binding.radioPhoto.isChecked = true
                viewModel.upscaleType.value = "photo"
            }
            val upscaleScale = job["upscaleScale"].toString()
            // Each matching branch also writes upscaleScale to the view model.
            if (upscaleScale == "2") {
                binding.radio2x.isChecked = true
                viewModel.upscaleScale.value = "2"
            } else if (upscaleScale == "4") {
                binding.radio4x.isChecked = true
                viewModel.upscaleScale.value = "4"
            }

        }

        viewModel.upscaleScale.value as String?
        viewModel.upscaleType.value as String?
        binding.radioAnime.setOnClickListener(UpscaleOptionClickListener(this,0))
        binding.radioPhoto.setOnClickListener(UpscaleOptionClickListener(this,1))
        binding.radio2x.setOnClickListener(UpscaleOptionClickListener(this,2))
        binding.radio4x.setOnClickListener(UpscaleOptionClickListener(this,3))
    }

}
