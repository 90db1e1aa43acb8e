/*
 * Builds and sends the backend request that creates a cloud training job, and sends the delete
 * request. createTrainingJob reads the tier set by setIterationTier and checks it against the
 * model's iterations. It then assembles the job fields, fires an unawaited upload of a sample face
 * image and launches a coroutine that calls the backend. On success that coroutine loads the new
 * job document through getJob and publishes it with setJob and created. deleteTrainJob is a
 * suspend call that reports success as a Boolean rather than through LiveData.
 */
package com.zalnotor.dfstudio.galberio1.vm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import app.auth.UserRequestHelper
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.firebase.firestore.FirebaseFirestore
import faceset.FaceSetUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Creates and deletes the cloud training jobs of face models.
 */
class TrainingJobViewModel(context: Context, scope: CoroutineScope, firebaseUid: String) :
	CheckpointViewModel(context, scope, firebaseUid, FirebaseFirestore.getInstance().collection("trainingJobs")) {

	private val _quickChkPUpdated = MutableLiveData<Int>()
	/**
	 * Stays null until setIterationTier is called, and while it is null createTrainingJob fails.
	 */
	val iterationTier: MutableLiveData<Int> = _quickChkPUpdated

	val _pathPredictionReady = MutableLiveData<Any?>()
	val faceSetReady: MutableLiveData<Any?> = _pathPredictionReady

	private val _eventLoadKps200Triangulate68 = MutableLiveData<Any?>()

	/**
	 * Creates a cloud training job for the face model with the selected iteration tier
	 */
	fun createTrainingJob(firebaseUid: String, faceModel: FaceModel) {

		// Step #1: Start the training creation.
		val tier = iterationTier.value
		// Tier 1 marks the job as created from an ad; any other tier, e.g. 2, gives false.
		val mode = if(tier != null) (tier == 1) else null
		if(tier == null || mode == null) {
			_created.value = false
			return
		}

		// Jobs created from an ad are only allowed below 500 iterations
		if(mode && faceModel.iterations >= 500) {
			_created.value = false
			return
		}
		val data = hashMapOf(
			"faceModelId" to faceModel.faceModelId,
			"isPretrain" to faceModel.isPretrain,
			"startingOnlineIterations" to faceModel.iterations,
			"resolution" to faceModel.resolution,
			"createdFromAd" to mode,
			"iterationTier" to tier
		)

		// Add iterations of the model trained on device
		val deviceTrainingIterations = PreferenceManager.getDefaultSharedPreferences(context).getInt("deviceTrainingIterations_" + faceModel.faceModelId, 0)
		// Fewer than 1000 device iterations are sent as 0, the same threshold the base class uses
		// for uploading: 750 sends 0, and 1200 sends 1200.
		data["deviceIterations"] = if(deviceTrainingIterations < 1000) 0 else deviceTrainingIterations

		// Upload faceset sample image
		val faceSetSampleRef = FaceSetUtils.getStorageReference(firebaseUid, faceModel.faceModelId, false)
			.child("faceSetTargetSample.jpg")

		// The sample is the first extracted face of the saved face set, read from
		// filesDir/faceSets/<that face's faceModelId>/<faceFileName>.
		val faceSetDocReference = FaceSetUtils.loadFaceModel(context, faceModel.faceModelId)
		var bmpThumb: Bitmap? = null
		if(faceSetDocReference != null && faceSetDocReference.extractedFaces.isNotEmpty()){
			val faceModel1 = faceSetDocReference.extractedFaces.values.first()
			val facesPt = File(context.filesDir, "faceSets")
			val facePath = File(facesPt, faceModel1.faceModelId)
			val previewFile = File(facePath, faceModel1.faceFileName)
			// decodeFile gives null for a missing or undecodable file, which skips the sample
			// upload.
			bmpThumb = BitmapFactory.decodeFile(previewFile.absolutePath)
		}

		if(bmpThumb != null) {
			Log.d(tag, "Uploading faceset sample to ${faceSetSampleRef.path}")
			val baos = ByteArrayOutputStream()
			bmpThumb.compress(Bitmap.CompressFormat.JPEG, 100, baos)
			val bytes = baos.toByteArray()
			// The upload is not awaited, so the job request below goes out whatever its outcome.
			faceSetSampleRef.putBytes(bytes)
				.addOnSuccessListener {
					Log.d(tag, "Faceset sample uploaded to ${faceSetSampleRef.path}")
				}
		}

		fun createJob(){
			Log.d(tag, "Sending create training job request")
			// Queue the training job
			scope.launch() {
				val result = UserRequestHelper.getInstance(context).requestWithUser(
					"https://functions.example/trainingJob-createTrainingJob", "", data
				) as JSONObject?
				Log.d(tag, "createTrainingJob response: $result")
				if(result == null){
					_created.value = false
					return@launch
				}

				val error = result.get("error")
				// Any error value other than 0 counts as failure, and the message field is then
				// logged.
				if (error != 0) {
					_created.value = false
					Log.e(tag, "Error $error: ${result.getString("message")}")
					return@launch
				}
				Log.d(tag, result.get("message").toString() + " " + faceModel.faceModelId)

				// Set Job property
				val job = getJob(firebaseUid, faceModel.faceModelId)
				// If the new job document cannot be found, created is left unchanged rather than
				// set.
				if(job != null) {
					setJob(job)
					_created.value = true
				}
			}
		}

		createJob()

	}

	var hasPendingSave = false

	/**
	 * Asks the backend to delete the training job; returns whether it succeeded
	 */
	suspend fun deleteTrainJob(faceModelId: String): Boolean {

		Log.d(tag, "deleteTrainJob deleting $faceModelId")

		// Step #1: Send the delete request
		val userRequestHelper = UserRequestHelper.getInstance(context)
		// The face model ID is passed as the second argument, with no body data.
		val jsonResponse = userRequestHelper.requestWithUser("https://functions.example/trainingJob-deleteTrainingJob", faceModelId, null) as JSONObject?
		Log.d(tag, "deleteTrainJob Response: $jsonResponse")
		if(jsonResponse == null) {
			return false
		}

		// Step #2: Check the response
		val error = jsonResponse.get("error")
		// Uses the same convention as creation, where an error of 0 means success.
		if (error != 0){
			Log.e(tag, "Error $error: ${jsonResponse.getString("message")}")
			return false
		}

		return true
	}

	/**
	 * Must run before createTrainingJob, which reads this value.
	 */
	fun setIterationTier(value: Int) {
		Log.d(tag, "iteration tier set to [$value]")
		_quickChkPUpdated.value = value
	}
}
