/*
 * Holds LiveData state for a face model's cloud training job and pushes the on-device checkpoint
 * to cloud storage. getJob reads the job document from the given Firestore collection, and setJob
 * publishes it through job; subclasses write created. uploadFaceModelCheckpoint runs a chain of
 * early exits: no local file, a cloud copy that is not older, or too few device iterations. Each
 * exit sets checkpointReady to true; otherwise it starts an upload whose listeners report the
 * result later. LiveData writes use the value setter, so these methods must be called on the main
 * thread.
 */
package com.zalnotor.dfstudio.galberio1.vm

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import faceset.FaceSetUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream

/**
 * Base of the training job managers: keeps the job document of a face model
 * and uploads the local checkpoint of a face model to cloud storage.
 */
abstract class CheckpointViewModel(val context: Context, val scope: CoroutineScope, firebaseUid: String, val collection: CollectionReference) {

	/**
	 * Storage folder of the user.
	 */
	protected val storageRef = FirebaseStorage.getInstance().reference.child("/users/$firebaseUid")

	/**
	 * Every subclass uses this same tag, and uploadFaceModelCheckpoint compares against this exact
	 * string to choose its iteration check.
	 */
	protected val tag = "V3TrainingJobManager"

	init {
		val testZipFilePt = File(context.filesDir, "testZip")
		val quickTrainJobsPt = File(context.filesDir, "video_deepfake_files")
		val quickTrainJobPt = File(quickTrainJobsPt, "0000")
		val extractedFacesPt = File(quickTrainJobPt, "extracted_faces")
		val extractedFacesZip = File(extractedFacesPt, "extracted_faces.zip")
	}

	/**
	 * Holds null when no job document exists or none has been set yet.
	 */
	private val _job = MutableLiveData<DocumentSnapshot?>()
	/**
	 * DocumentSnapshot of trainingJob with ID = firebaseUid + faceModelId
	 */
	val job: MutableLiveData<DocumentSnapshot?> = _job

	protected val _created = MutableLiveData<Boolean>()
	/**
	 * Whether creating the training job succeeded
	 */
	val created: MutableLiveData<Boolean> = _created

	private val _deleted = MutableLiveData<Any?>()
	val deleted: MutableLiveData<Any?> = _deleted

	/**
	 * Value is null when uploadFaceModelCheckpoint() suspend fun is not called yet in coroutine
	 */
	private val _checkpointReady = MutableLiveData<Boolean>()
	val checkpointReady: MutableLiveData<Boolean> = _checkpointReady
	// upload progress of the checkpoint in percent; UploadFailureListener resets it after a failed upload
	val progress = MutableLiveData<Double>()

	/**
	 * Checkpoint upload progress: percent (the same holder as progress), megabytes sent and in all.
	 */
	val progressPercent: MutableLiveData<Double> = progress
	val uploadedMegabytes = MutableLiveData<Double>()
	val totalMegabytes = MutableLiveData<Double>()

	private val _trainingRemoteError = MutableLiveData<Any?>()
	/**
	 * The error of a failed checkpoint upload.
	 */
	val jobError: MutableLiveData<Any?> = _trainingRemoteError
	private val _faceModelError = MutableLiveData<Any?>()
	private val _trainStatus = MutableLiveData<Any?>()
	/**
	 * Status text of the checkpoint upload.
	 */
	val status: MutableLiveData<Any?> = _trainStatus
	private val _trainProgress = MutableLiveData<Any?>()

	/**
	 * Load DocumentSnapshot of trainingJob with ID = firebaseUid + faceModelId
	 */
	suspend fun getJob(firebaseUid: String?, faceModelId: String): DocumentSnapshot? {
		Log.d(tag, "getJob from ${collection.id}")
		// The document ID is the user ID and the face model ID joined with no separator, e.g. "u1"
		// and "m7" give "u1m7".
		val task = collection.document(firebaseUid + faceModelId).get()
		val document = task.await()
		// await() throws if the read fails, while a document that does not exist yields null
		// instead of an empty snapshot.
		return if (!document.exists()) null else document
	}

	fun setJob(job: DocumentSnapshot?) {
		Log.d(tag, "setJob data=${job?.data} id=${job?.id}")
		_job.value = job
	}

	/**
	 * Uploads the local checkpoint of the face model into the cloud when it is newer than the cloud one
	 */
	suspend fun uploadFaceModelCheckpoint(model: FaceModel) {
		Log.d(tag, "uploadFaceModelCheckpoint ${model.faceModelId}")

		// The counter is stored under "deviceTrainingIterations_" plus the model ID and is 0 when
		// absent; it feeds the threshold check further down.
		val iterations = PreferenceManager.getDefaultSharedPreferences(context).getInt("deviceTrainingIterations_"+model.faceModelId, 0)

		// Step #1: Skip if no saved data available
		val testSaveFacesDir = File(context.filesDir, "models")
		val testSaveFacesPath = File(testSaveFacesDir, model.faceModelId)
		val checkpointFile = File(testSaveFacesPath, "dfsModel.ckpt")
		// With no local checkpoint there is nothing to upload, so callers are told the checkpoint
		// is ready.
		if(!checkpointFile.exists()){
			_checkpointReady.value = true
			return
		}

		// Compare cloud and file device timestamps
		val uid = FirebaseAuth.getInstance().uid!!
		// The freshness check reads metadata from the FaceSetUtils reference of this model.
		val cloudRef = FaceSetUtils.getStorageReference(uid, model.faceModelId, model.isPretrain).child("dfsModel.ckpt")
		try{
			val storageMetadata = cloudRef.metadata.await()
			val cloudTimestamp = storageMetadata.updatedTimeMillis
			val localTimestamp = checkpointFile.lastModified()

			// Both times are cut to whole seconds, so a change within the same second does not
			// count as newer: local 1700000999 ms and cloud 1700000001 ms both give 1700000, and
			// the upload is skipped.
			if((localTimestamp / 1000).toInt() <= (cloudTimestamp / 1000).toInt()) {
				// Cloud is not older than local. Do not upload!
				Log.d(tag, "Cloud checkpoint is up to date")
				_checkpointReady.value = true
				return
			}
		}
		catch (e: StorageException) {
			// A StorageException, such as when no cloud file exists yet, is treated as having no
			// cloud copy, so the flow goes on to the iteration check and the upload.
			Log.d(tag, "No cloud checkpoint metadata")
		}

		if(tag == "V3TrainingJobManager") {
			// With this class's tag the upload needs at least 1000 device iterations: 999 returns
			// early with checkpointReady true, while 1000 goes on.
			if(iterations < 1000) {
				Log.d(tag, "Not enough device iterations to upload the checkpoint")
				_checkpointReady.value = true
				return
			}
		}
		else {
			Log.d(tag, "Uploading checkpoint")
			_checkpointReady.value = false
		}
		_checkpointReady.value = false

		// Step #2: Upload into storage
		val pt = "faceModels/" + model.faceModelId + "/dfsModel.ckpt"

		// putStream starts the upload and the function returns without waiting, so checkpointReady
		// becomes true only later, in the success listener.
		val fsUploadTask = storageRef.child(pt).putStream(BufferedInputStream(FileInputStream(checkpointFile)))
		fsUploadTask.addOnProgressListener { snapshot ->
			val progress = 100.0 * snapshot.bytesTransferred / snapshot.totalByteCount
			Log.d(tag, "Uploading ${checkpointFile.name}: $progress%")
			progressPercent.value = progress
			uploadedMegabytes.value = snapshot.bytesTransferred / (1024.0 * 1024.0)
			totalMegabytes.value = snapshot.totalByteCount / (1024.0 * 1024.0)
		}
		fsUploadTask.addOnSuccessListener {
			Log.d(tag, "Checkpoint upload completed")
			_checkpointReady.value = true
		}
		fsUploadTask.addOnFailureListener {
			Log.e(tag, "Upload of ${checkpointFile.name} failed", it)
			// On failure checkpointReady is not set to true; the error goes to
			// _trainingRemoteError instead.
			_trainingRemoteError.value = it
		}
	}
}
