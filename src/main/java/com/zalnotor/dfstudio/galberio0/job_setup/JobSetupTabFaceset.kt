/*
 * Shows a three-column grid of facesets for job setup, using the activity-scoped JobHandler. When
 * the view is created it wires the two buttons, copies the selected job's faceset fields, and
 * starts queries that fill lists the adapter reads in place, while job-list and purchase updates
 * only trigger a redraw.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import adapters.FacesetAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.LambdaObserver
import com.zalnotor.dfstudio.utils.JobHandler
import databinding.FacesetTabBinding

class JobSetupTabFaceset : Fragment() {

    private val pendingFacesets = mutableListOf<Any>()
    private lateinit var binding: FacesetTabBinding

    private var selectedFaceSetId: String? by FacesetPropertyObserver(this, 0)
    private var selectedFaceSetName: String? by FacesetPropertyObserver(this, 1)

    private val viewModel: JobHandler by activityViewModels()

    private val facesets = mutableListOf<Any>()
    private val selectedFacesets = mutableListOf<Any>()

    private val pageSize = 20

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The binding must be set here, because onViewCreated and the later query callbacks all
        // reach the views through it.
        val inflate = inflater.inflate(R.layout.fragment_job_setup_facesets_tab, container, false)
        binding = FacesetTabBinding.bind(inflate)
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The emitted list is ignored, so any change to the jobs just redraws the grid from the
        // current facesets.
        viewModel.jobsList.observe(
            viewLifecycleOwner,
            LambdaObserver(2) { _: List<Any?> ->
                binding.recyclerView.adapter?.notifyDataSetChanged()
            })

        // The adapter keeps this same list, so loadFacesets refills it in place and only needs a
        // notify, not a new adapter.
        val adapter = FacesetAdapter(true, this, facesets)
        binding.recyclerView.adapter = adapter
        val layoutManager = GridLayoutManager(requireContext(), 3)

        binding.recyclerView.layoutManager = layoutManager

        binding.firstButton.setOnClickListener(AdapterSwitchClickListener(this, 0))
        binding.secondButton.setOnClickListener(AdapterSwitchClickListener(this, 1))
        binding.secondButton.isEnabled = false

        // The listener refers to its own registration, so it is assigned after creation
        var purchasesRegistration: Any? = null
        purchasesRegistration = viewModel.purchasesQuery.i("faceset", "item")
            .a { snapshot, _ ->
                if (snapshot != null && purchasesRegistration != null) {
                    binding.recyclerView.adapter?.notifyDataSetChanged()
                }
            }

        viewModel.selectedJob.d()?.let { selectedJob ->
            selectedFaceSetId = "${selectedJob.b("facesetId")}"
            // A string template turns a null value into the text "null", so the name is set only
            // when the job stores one.
            if ("${selectedJob.b("facesetName")}" != "null")
                selectedFaceSetName = "${selectedJob.b("facesetName")}"
        }

        loadFacesets()

        viewModel.db.a("/users/${(viewModel.user as k4.d_2).b.a}/facesets").c()
            .addOnSuccessListener {
                pendingFacesets.addAll(it.documents)
            }
    }

    fun loadFacesets(){
        (viewModel.db.a("facesets").c()).addOnSuccessListener {
            // Clearing first stops repeated loads from stacking entries, so a second load of 5
            // documents still leaves 5 items.
            facesets.clear()
            it.documents.forEach { _it ->
                facesets.add(_it)
            }
            binding.recyclerView.adapter?.notifyDataSetChanged()
        }
    }
}
