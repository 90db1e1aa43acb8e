/*
 * Shows a three-column grid of facesets for job setup, using the activity-scoped JobHandler. When
 * the view is created it wires the two buttons, copies the selected job's faceset fields, and
 * starts queries that fill lists the adapter reads in place: the studio facesets
 * (usableFacesetItems, FacesetListFunction 2) and the user's own (facesetItems, FacesetListFunction
 * 1). Processed credit purchases mark facesets unlocked (FirestoreListener), and job updates only
 * trigger a redraw.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import app.auth.LiveDataObserver
import app.faceset.FacesetAdapter
import app.faceset.FacesetItem
import app.firestore.FirestoreListener
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.ListenerRegistration
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.utils.JobHandler
import databinding.FacesetTabBinding
import kotlin.jvm.internal.Ref

class JobSetupTabFaceset : Fragment() {

    // the user's own facesets
    val facesetItems = ArrayList<FacesetItem>()
    lateinit var binding: FacesetTabBinding

    var selectedFacesetId: Any by FacesetPropertyObserver(this, 0)
    var selectedFacesetName: Any by FacesetPropertyObserver(this, 1)

    val viewModel: JobHandler by activityViewModels()

    // the studio facesets that are available or unlocked
    val usableFacesetItems = ArrayList<FacesetItem>()
    private val selectedFacesets = mutableListOf<Any>()
    // ids of the facesets unlocked with credits
    val unlockedFacesetIds = ArrayList<String>()

    // credits needed to unlock a faceset
    val minCountFaceset = 20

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
        viewModel.selectedJob.observe(
            viewLifecycleOwner,
            LiveDataObserver { _: DocumentSnapshot? ->
                binding.recyclerView.adapter?.notifyDataSetChanged()
            })

        // The adapter keeps this same list, so loadFacesets refills it in place and only needs a
        // notify, not a new adapter.
        val adapter = FacesetAdapter(true, this, usableFacesetItems)
        binding.recyclerView.adapter = adapter
        val layoutManager = GridLayoutManager(requireContext(), 3)

        binding.recyclerView.layoutManager = layoutManager

        // The screen's unlock button works on the faceset chosen here, so it shows with this tab.
        (requireActivity() as JobSetup).binding.actionButton.visibility = View.VISIBLE

        binding.firstButton.setOnClickListener(AdapterSwitchClickListener(this, 0))
        binding.secondButton.setOnClickListener(AdapterSwitchClickListener(this, 1))
        binding.secondButton.isEnabled = false

        // The listener refers to its own registration, so it is assigned after creation
        val purchasesRegistration = Ref.ObjectRef<ListenerRegistration?>()
        purchasesRegistration.element = viewModel.purchasesQuery.whereEqualTo("item", "faceset")
            .addSnapshotListener(FirestoreListener(2, purchasesRegistration, this))

        viewModel.selectedJob.value?.let { selectedJob ->
            selectedFacesetId = "${selectedJob.get("facesetId")}"
            // A string template turns a null value into the text "null", so the name is set only
            // when the job stores one.
            if ("${selectedJob.get("facesetName")}" != "null")
                selectedFacesetName = "${selectedJob.get("facesetName")}"
        }

        loadFacesets()

        viewModel.db.collection("/users/${viewModel.user.uid}/facesets").get()
            .addOnSuccessListener(JobSetupSuccessListener(12, FacesetListFunction(this, 1)))
    }

    fun loadFacesets(){
        // FacesetListFunction 2 clears the list first, so repeated loads do not stack entries.
        (viewModel.db.collection("facesets").get())
            .addOnSuccessListener(JobSetupSuccessListener(13, FacesetListFunction(this, 2)))
    }

    /** Moves the job setup on to the tab after this one (the faceset is already unlocked). */
    fun proceedToNextStep() {
        val pager = (requireActivity() as JobSetup).binding.viewPager
        pager.currentItem = pager.currentItem + 1
    }
}
