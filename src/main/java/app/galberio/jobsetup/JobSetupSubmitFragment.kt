/*
 * Drives the last step of a job setup screen. It shows what the current job will be submitted
 * with, controls whether the submit button is enabled, and starts submit or delete work for the
 * job document held by the hosting JobSetup activity. All shared state lives in the activity's
 * jobHandler, and its LiveData values are observed with the view lifecycle. Each observer
 * refreshes a label and calls checkJobSubmit, so the button follows statusCode, jobLabel and
 * jobMessage. The layout branch, upscale or galberio, is picked once in onViewCreated from the job
 * document. Submit and delete show an overlay and pass the document id to coroutines launched in
 * GlobalScope.
 */
package app.galberio.jobsetup

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.zalnotor.dfstudio.R
import com.zalnotor.dfstudio.galberio0.job_setup.JobSetup
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Works only when hosted by JobSetup. The helpers cast the activity and do nothing, or swallow the
 * exception, when that cast or a view lookup fails.
 */
class JobSetupSubmitFragment(): Fragment() {
    val TAG: String = "JobSetupTabSubmit"

    /**
     * The helpers are static and take the fragment as an argument, so every activity and view
     * access goes through that instance at call time.
     */
    companion object {
        /**
         * The overlay is shown, and the delete launched, only when the document id is
         * non-blank.
         */
        private fun deleteJob(fragment: JobSetupSubmitFragment) {
            // The safe cast gives null when the fragment is detached or hosted by another
            // activity, and the click then does nothing.
            val activity = fragment.activity as? JobSetup

            if (activity != null) {
                val galberioDocument =
                    activity.jobHandler.getJobs().value

                val documentId = galberioDocument?.id
                if (documentId != null && documentId.isNotBlank()) {
                    // Show overlay
                    val createVid = activity.findViewById<ConstraintLayout>(R.id.overlayFrameCreate)
                    createVid?.visibility = View.VISIBLE
                    // GlobalScope does not cancel this coroutine when the view or fragment is
                    // destroyed, and nothing in this class hides the overlay again.
                    GlobalScope.launch {
                        deleteUserJob(documentId, activity)
                    }
                }
            }
        }

        /**
         * Builds job options from jobHandler according to the job type and launches the submit for
         * the current document id. It stops early when there is no document, or when the id is
         * null or blank.
         */
        private fun submitJob(fragment: JobSetupSubmitFragment) {
            val activity =
                fragment.activity as? JobSetup

            if (activity != null) {
                val galberioDocument =
                    activity.jobHandler.getJobs().value ?: return

                val vidDocId: String? = activity.jobHandler.getJobs().value?.id

                if (vidDocId != null && vidDocId.isNotBlank()){

                    galberioDocument.get("uploadType").toString()
                    // Any?.toString() turns a missing field into the string "null". That value
                    // matches neither branch below, so jobOptions stays empty.
                    val job_type = galberioDocument.get("jobType").toString()

                    // Show overlay
                    val createVid = activity.findViewById<ConstraintLayout>(R.id.overlayFrameCreate)
                    createVid.visibility = View.VISIBLE

                    // Each value is a LiveData value turned into a string, so an unset value is
                    // stored as "null". Example: jobType "upscale", jobVersion "2" and jobMessage
                    // "photo" give {upscaleScale=2, upscaleType=photo}.
                    val jobOptions: HashMap<String, String> = hashMapOf()
                    if (job_type == "galberio") {
                        jobOptions.put("facesetId", activity.jobHandler.jobLabel.value.toString())
                        jobOptions.put("facesetName", activity.jobHandler.jobDetail.value.toString())
                        jobOptions.put("modelId", activity.jobHandler.jobError.value.toString())
                        jobOptions.put("modelName", activity.jobHandler.jobState.value.toString())
                    } else if (job_type == "upscale"){
                        jobOptions.put("upscaleScale", activity.jobHandler.jobVersion.value.toString())
                        jobOptions.put("upscaleType", activity.jobHandler.jobMessage.value.toString())
                    }

                    GlobalScope.launch {
                        submitUserJob(vidDocId, jobOptions = jobOptions, activity = activity)
                    }
                }
            }
        }

        /**
         * Recomputes the file name colour and the submit button state from statusCode, jobLabel
         * and jobMessage. Every observer calls it, so whichever value changed, the result always
         * comes from these three. Any exception, such as a failed cast or requireView with no
         * view, is swallowed and leaves the UI as it was.
         */
        private fun checkJobSubmit(fragment: JobSetupSubmitFragment){
            if (fragment.activity != null){
                try {

                    val jobSetup = fragment.activity as JobSetup
                    // Extract JobHandler values
                    val statusCode: Int? = jobSetup.jobHandler.statusCode.value
                    val jobLabel: String? = jobSetup.jobHandler.jobLabel.value
                    val jobMessage: String? = jobSetup.jobHandler.jobMessage.value
                    var statusIsValid = false
                    var enableSubmitButton = false

                    // Only status 202 counts as valid. Any other code, or null, turns the file
                    // name red and keeps submit disabled.
                    if (statusCode == 202) {
                        fragment.requireView().findViewById<TextView>(R.id.textSubmitFileName)
                            .setTextColor(jobSetup.getColor(R.color.colorOkGreen))
                        statusIsValid = true
                    } else {
                        fragment.requireView().findViewById<TextView>(R.id.textSubmitFileName)
                            .setTextColor(jobSetup.getColor(R.color.colorRestrictedRed))
                        statusIsValid = false
                    }

                    if (statusIsValid) {
                        // For a null label the safe call yields null, which is not equal to false,
                        // so the check falls through. Example: status 202, jobLabel null and
                        // jobMessage "anime" enable submit, while jobLabel "null" and jobMessage
                        // "" disable it.
                        if (jobLabel?.isNullOrBlank() == false && jobLabel != "null") {
                            enableSubmitButton = true
                        } else if (jobMessage?.isNullOrBlank() == false && jobMessage != "null") {
                            enableSubmitButton = true
                        } else {
                            enableSubmitButton = false
                        }
                    }

                    // This also runs when the status is invalid, so a button that was enabled
                    // earlier is disabled again.
                    fragment.requireView().findViewById<Button>(R.id.buttonSubmitJob).apply {
                        isEnabled = enableSubmitButton
                    }

                } catch (e: Exception) {
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Wires the buttons, registers the observers and picks the layout branch. The lint suppression
     * covers the literal and concatenated label texts set below.
     */
    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        view.findViewById<Button>(R.id.buttonBackInJob).let {
            it.setOnClickListener() {
                val jobSetup = activity
                if (jobSetup != null){
                    // Closes the whole setup activity, not only this tab.
                    jobSetup.finish()
                }
            }
        }

        view.findViewById<Button>(R.id.buttonSubmitJob).let {
            it.setOnClickListener {
                submitJob(this)
            }
        }

        view.findViewById<Button>(R.id.buttonDeleteJob).let {
            it.setOnClickListener {
                deleteJob(this)
            }
        }

        view.findViewById<Button>(R.id.buttonSubmitJob).apply {
            // Submit stays disabled until an observer first runs checkJobSubmit. LiveData delivers
            // an already set value once the view lifecycle becomes active.
            isEnabled = false
        }

        // Enable submit button
        val jobSetup = requireActivity() as JobSetup
        // Observers are tied to the view lifecycle and are removed with this view. Their view
        // lookups still sit inside try blocks.
        jobSetup.jobHandler.statusCode.observe(viewLifecycleOwner, Observer<Int> { statusCode ->
            checkJobSubmit(this)
        })

        // Job configs
        if (this.view != null) {
            // Inside this block, this nullable activity shadows the non-null jobSetup above.
            val jobSetup = activity
            val galberioDocument =
                jobSetup.let { it as? JobSetup }?.jobHandler?.getJobs()?.value
            if (galberioDocument != null) {
                // The queue estimate is keyed on uploadType, while the layout branch below uses
                // jobType.
                val jobType = galberioDocument.get("uploadType").toString()
                val jobStatus = galberioDocument.get("jobStatus").toString()

                val db = FirebaseFirestore.getInstance()

                // Only "queued" hides the estimate labels and only "not_started" shows them. Any
                // other status leaves them as the layout defines.
                if (jobStatus == "queued"){
                    try {
                        requireView().findViewById<TextView>(R.id.textEstimatedQueue).apply {
                            visibility = View.GONE
                        }
                        requireView().findViewById<TextView>(R.id.textEstimatedJob).apply {
                            visibility = View.GONE
                        }
                    } catch (e: Exception) {
                    }
                }

                else if (jobStatus == "not_started"){
                    try {
                        requireView().findViewById<TextView>(R.id.textEstimatedQueue).apply {
                            visibility = View.VISIBLE
                        }
                        requireView().findViewById<TextView>(R.id.textEstimatedJob).apply {
                            visibility = View.VISIBLE
                        }
                    } catch (e: Exception) {
                    }

                    // The read is asynchronous. QueueEstimateUpdater receives the result together
                    // with this fragment and the upload type.
                    db.collection("application").document("queue").get()
                        .addOnCompleteListener(
                            QueueEstimateUpdater(this, jobType)
                        )
                }
            }
        }

        // checkJobSubmit runs first and sets the file name colour, then the text is set. A null,
        // blank or "null" type shows "None".
        jobSetup.jobHandler.jobType.observe(viewLifecycleOwner, Observer<String> { newJobType ->
            checkJobSubmit(this)

            try {
                if (newJobType == null || newJobType.isBlank() || newJobType == "null") {
                    requireView().findViewById<TextView>(R.id.textSubmitFileName).apply {
                        text = "None"
                    }
                } else {
                    requireView().findViewById<TextView>(R.id.textSubmitFileName).apply {
                        text = newJobType
                    }
                }
            } catch (e: Exception) {
            }
        })

        val galberioDocument =
            jobSetup.jobHandler.getJobs().value
        // The layout is chosen once, from the document as it is now. A missing document or field
        // yields "null", which falls through to the galberio layout.
        if (galberioDocument?.get("jobType").toString() == "upscale") {
            requireView().findViewById<TextView>(R.id.textSubmitFacesetName2).apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitModelName2).apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitUpscaleType2).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitUpscaleScale2).apply {
                visibility = View.VISIBLE
            }

            requireView().findViewById<TextView>(R.id.textSubmitFacesetName).apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitModelName).apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitUpscaleType).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitUpscaleScale).apply {
                visibility = View.VISIBLE
            }

            requireView().findViewById<TextView>(R.id.textSubmitDeleteRefundHint).apply {
                visibility = View.INVISIBLE
            }

            // Example: a scale of "4" shows "4x" in green.
            jobSetup.jobHandler.jobVersion.observe(viewLifecycleOwner, Observer<String> { newUpscaleScale ->
                checkJobSubmit(this)

                try {
                    requireView().findViewById<TextView>(R.id.textSubmitUpscaleScale).apply {
                        text = newUpscaleScale.toString() + "x"
                        setTextColor(jobSetup.getColor(R.color.colorOkGreen))
                    }
                } catch (e: Exception) {
                }
            })

            jobSetup.jobHandler.jobMessage.observe(viewLifecycleOwner, Observer<String> { newUpscaleType ->
                checkJobSubmit(this)

                if (newUpscaleType != null) {
                    try {
                        requireView().findViewById<TextView>(R.id.textSubmitUpscaleType).apply {
                            // An empty type shows a red "None". Any value other than "", "anime"
                            // or "photo" leaves the previous text and colour in place.
                            when (newUpscaleType) {
                                "" -> {
                                    text = "None"
                                    setTextColor(jobSetup.getColor(R.color.colorRestrictedRed))
                                }
                                "anime" -> {
                                    text = "Anime/Digital Art/Drawing"
                                    setTextColor(jobSetup.getColor(R.color.colorOkGreen))
                                }

                                "photo" -> {
                                    text = "Photo/Portrait"
                                    setTextColor(jobSetup.getColor(R.color.colorOkGreen))
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            })

        } else {
            // In the galberio layout only the faceset name pair and the refund hint are visible.
            // The model name labels are invisible in both branches.
            requireView().findViewById<TextView>(R.id.textSubmitFacesetName2).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitModelName2).apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitModelName).apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitUpscaleType2).apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitUpscaleScale2).apply {
                visibility = View.INVISIBLE
            }

            requireView().findViewById<TextView>(R.id.textSubmitFacesetName).apply {
                visibility = View.VISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitUpscaleType).apply {
                visibility = View.INVISIBLE
            }
            requireView().findViewById<TextView>(R.id.textSubmitUpscaleScale).apply {
                visibility = View.INVISIBLE
            }

            requireView().findViewById<TextView>(R.id.textSubmitDeleteRefundHint).apply {
                visibility = View.VISIBLE
            }

            jobSetup.jobHandler.jobDetail.observe(viewLifecycleOwner, Observer<String> { newFacesetName ->
                checkJobSubmit(this)

                try {
                    requireView().findViewById<TextView>(R.id.textSubmitFacesetName).apply {
                        // A null, blank or "null" name shows a red "None", and any other name is
                        // shown in green.
                        if (newFacesetName == null || newFacesetName.isBlank() || newFacesetName == "null") {
                            text = "None"
                            setTextColor(jobSetup.getColor(R.color.colorRestrictedRed))
                        } else {
                            text = newFacesetName
                            setTextColor(jobSetup.getColor(R.color.colorOkGreen))
                        }
                    }
                } catch (e: Exception) {
                }
            })
        }
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view. This is the view that requireView returns later.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.deepfake_job_setup_submit, container, false)
    }
}
