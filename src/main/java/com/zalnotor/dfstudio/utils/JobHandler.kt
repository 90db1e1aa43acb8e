/*
 * Holds the state behind a job screen as a view model: form fields with defaults, loading and
 * error flags, and the results of two remote requests. submitJob and deleteJob both read the
 * document held in the selected-job LiveData, set the loading flag, then run a user-bound request
 * on viewModelScope. They pass the returned JSON to jobResult or deleteResult, or a "Network
 * error" message to errorMessage when nothing comes back. loadJobs queries the current user's jobs
 * collection and hands completion to a TaskCompleteHandler.
 */
package com.zalnotor.dfstudio.utils

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import app.auth.TaskCompleteHandler
import app.auth.UserRequestHelper

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore

import kotlinx.coroutines.launch

import org.json.JSONObject

import java.util.Objects

class JobHandler(app: Application) : AndroidViewModel(app)
{
    // Error message (e.g., "Network error")
    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> get() = _errorMessage

    private val _loadingState = MutableLiveData<Boolean>()
    val loadingState: MutableLiveData<Boolean> get() = _loadingState

    // Loading flag, set when a job request is started
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> get() = _isLoading

    private val _formReset = MutableLiveData<Boolean>()

    // Firestore references
    val db = FirebaseFirestore.getInstance()
    /**
     * currentUser!! throws while the view model is being built if nobody is signed in, so it must
     * only be created after sign-in; userQuery and purchasesQuery are built from this uid at the
     * same moment.
     */
    val user = FirebaseAuth.getInstance().currentUser!!
    val userQuery = db.collection("/users").document(user.uid)
    val purchasesQuery = db.collection("/users/${user.uid}/purchasesWithCredits")

    fun loadJobs() {
        // Unlike the fields above, this re-reads the current user and does nothing when signed
        // out; the query is given the queued, started and not_started status strings.
        FirebaseAuth.getInstance().currentUser?.let { u ->
            db.collection("users/${u.uid}/jobs")
                .whereIn("jobStatus", listOf("queued","started","not_started"))
                .limit(1)
                .get()
                .addOnCompleteListener(TaskCompleteHandler(this,1))
        }
    }

    private val _jobsList = MutableLiveData<List<DocumentSnapshot>>()

    private val _jobResultState = MutableLiveData<String>()

    // The internal mutable for capturing queue request responses
    private val _jobResult = MutableLiveData<JSONObject>()
    val jobResult: LiveData<JSONObject> get() = _jobResult

    // The internal mutable for capturing delete request responses
    private val _deleteResult = MutableLiveData<JSONObject>()
    val deleteResult: LiveData<JSONObject> get() = _deleteResult


    /**
     * The LiveData is created on the first call to getSelectedJob, and that same instance is
     * returned on every later call.
     */
    private val selectedJobLazy = lazy { MutableLiveData<DocumentSnapshot?>() }
    fun getSelectedJob(): LiveData<DocumentSnapshot?> {
        return selectedJobLazy.value
    }
    @get:JvmName("selectedJobLiveData")
    val selectedJob: MutableLiveData<DocumentSnapshot?> get() = selectedJobLazy.value

    // Settings form fields with their default values
    val resolution = MutableLiveData<Int>(201)
    val jobName = MutableLiveData<String>("")
    val facesetId = MutableLiveData<String>("")
    val facesetName = MutableLiveData<String>("")
    val upscaleScale = MutableLiveData<String>("2")
    val upscaleType = MutableLiveData<String>("")
    val modelId = MutableLiveData<String>("")
    val modelName = MutableLiveData<String>("")

    // The submit method
    fun submitJob()
    {
        // With no selected document, or with a blank id, the method returns before the loading
        // flag is touched and no request is made.
        val selected = getSelectedJob().value
        // 1) Get selected job document
        selected?.let { doc ->
            val jobId = doc.id
            if (jobId.isBlank()) return
            val uploadType = doc.get("uploadType").toString()
            val jobType = doc.get("jobType").toString()
            setLoading(true)

            // The body depends on jobType: galberio sends the faceset and model fields, upscale
            // sends the scale and type, and any other type sends an empty map.
            val body = HashMap<String, Any>()
            if (jobType == "galberio") {
                body["facesetId"] = facesetId.value.toString()
                body["facesetName"] = facesetName.value.toString()
                body["modelId"] = modelId.value.toString()
                body["modelName"] = modelName.value.toString()
            } else if (jobType == "upscale") {
                body["upscaleScale"] = upscaleScale.value.toString()
                body["upscaleType"] = upscaleType.value.toString()
            }
            // The coroutine is cancelled when the view model is cleared; a null response counts as
            // a network failure, and loadJobs is then called to refresh the job list.
            viewModelScope.launch {
                val request = UserRequestHelper.getInstance(getApplication())
                val obj = request.requestWithUser("https://functions.example/queueJob-queueJob",jobId,body)  // JSONObject? | null
                obj?.let {
                    _jobResult.setValue(it)
                }?:run {
                    _errorMessage.setValue("Network error")
                    loadJobs()
                }
            }
        }
    }

    fun deleteJob()
    {
        val selected = getSelectedJob().value
        // Follows the same steps as submitJob but sends no body and does not check the job type;
        // on a null response it reports the error without reloading jobs.
        selected?.let { doc ->
            val jobId = doc.id
            if (jobId.isNullOrBlank()) return
            setLoading(true)
            viewModelScope.launch {
                val request = UserRequestHelper.getInstance(getApplication())
                val obj = request.requestWithUser("https://functions.example/deleteJob-deleteJob",jobId,null)
                Objects.toString(obj)
                obj?.let {
                    _deleteResult.setValue(obj)
                }?:run {
                    _errorMessage.setValue("Network error")
                }
            }
        }
    }

    /**
     * Uses the same defaults as the field initialisers, so a changed default has to be changed in
     * both places.
     */
    fun resetForm() {
        resolution.setValue(201)
        jobName.setValue("")
        facesetId.setValue("")
        facesetName.setValue("")
        upscaleScale.setValue("2")
        upscaleType.setValue("")
        modelId.setValue("")
        modelName.setValue("")
    }

    // Setter for isLoading
    fun setLoading(isLoading: Boolean) {
        _isLoading.setValue(isLoading)
    }
}
