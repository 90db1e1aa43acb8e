/*
 * Decides whether model files in cloud storage need fetching, then fetches them into the models
 * folder under filesDir and reports state through LiveData. A caller resolves identifiers with
 * getModelId or getModelFileName. It then asks getModelDownloadDetails or
 * getCheckpointDownloadDetails for a DownloadDetails, which pairs the remote reference and its
 * metadata with the local destination and a download-needed flag, and passes that to downloadFile.
 * Failures post to errorMessage and return null instead of throwing. downloadFile drives
 * downloading and downloadProgress, and checks a temporary file before moving it into place.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.tabs.TabTitleProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.LimitTable
import com.zalnotor.dfstudio.R
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.OnPausedListener
import com.google.firebase.storage.StorageException
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StreamDownloadTask
import faceset.FaceSetUtils
import kotlinx.coroutines.tasks.await
import java.io.File
import java.io.FileOutputStream

class V6ModelDownloader(context: Context) {


    /**
     * Supplies filesDir for the models folder and string resources for error messages.
     */
    private val appContext = context


    /**
     * The Firestore collection named liteModels; getModelDoc is the only method that reads from
     * it.
     */
    private val modelCollection = FirebaseFirestore.getInstance().collection("liteModels")


    /**
     * Every failure path posts a readable message here, and nothing clears it on success, so
     * observers keep the last error until a new one replaces it. These holders are written with
     * .value, which LiveData only allows on the main thread.
     */
    private val mutableErrorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String>
        get() = mutableErrorMessage

    private val mutableDownloading = MutableLiveData<Boolean>()
    val downloading: LiveData<Boolean>
        get() = mutableDownloading

    /**
     * Percentage from 0.0 to 100.0: bytes transferred times 100 over total bytes.
     */
    val mutableDownloadProgress = MutableLiveData<Double>()
    val downloadProgress: LiveData<Double>
        get() = mutableDownloadProgress

    /**
     * Megabytes in all and transferred so far, for the download overlay's readout.
     */
    val mutableModelReady = MutableLiveData<Double>()
    val totalMbLiveData: LiveData<Double>
        get() = mutableModelReady


    val mutableCheckpointState: MutableLiveData<Double> =
        MutableLiveData()

    val downloadedMbLiveData: LiveData<Double>
        get() = mutableCheckpointState


    /**
     * Any exception becomes null, which getModelFileName reports as a connection error.
     */
    suspend fun getModelDoc(documentId: String): DocumentSnapshot? {
        return try {
            modelCollection.document(documentId).get().await()
        } catch (e: Exception) {
            null
        }
    }


    /**
     * Targets the checkpoint at models/<faceModelId>/dfsModel.ckpt under filesDir, with the remote
     * reference taken from FaceSetUtils for the app collection and pretrain flag. It posts an
     * error and returns null when no remote metadata comes back.
     */
    suspend fun getCheckpointDownloadDetails(
        faceModel: FaceModel,
        appCollectionName: String
    ): DownloadDetails? {
        val root = appContext.filesDir
        val modelsFolder = File(root, "models")

        // mkdir creates only this one level, which is enough because filesDir exists; the
        // per-model subfolder is created later by downloadFile, just before the move.
        if (!modelsFolder.exists()) {
            modelsFolder.mkdir()
        }

        val limits = LimitTable.limits

        //checkpoint
        val checkpointStorageRef = FaceSetUtils.getStorageReference(
            appCollectionName,
            faceModel.faceModelId,
            faceModel.isPretrain
        )
            .child("dfsModel.ckpt")
        var storageMetaDataCheckpoint: StorageMetadata? = null
        try {
            // Only StorageException is absorbed here; any other exception from the await
            // propagates to the caller.
            storageMetaDataCheckpoint = checkpointStorageRef.metadata.await()
        } catch (e: StorageException) {
            // metadata stays null and is reported below
        }

        if (storageMetaDataCheckpoint == null) {
            mutableErrorMessage.value =
                appContext.getString(R.string.could_not_connect_to_server)
            return null
        }

        val checkpointFile =
            File(File(modelsFolder, faceModel.faceModelId), "dfsModel.ckpt")

        // Both times are cut to whole seconds before comparing, so a local 5,999 ms and a remote
        // 5,100 ms both become 5 and count as equal.
        val storageTime = storageMetaDataCheckpoint.updatedTimeMillis

        val cpDifferentSize = storageMetaDataCheckpoint.sizeBytes != checkpointFile.length()
        var cpModified: Boolean

        cpModified = checkpointFile.isFile && (checkpointFile.lastModified() / 1000)
            .toInt() >= (storageTime / 1000).toInt()
        // The flag means a download is needed. It is false only when the local file exists, is not
        // older in whole seconds, and its length equals the metadata size; a missing file or a
        // one-byte length difference makes it true.
        cpModified = !(cpModified && !cpDifferentSize)

        return DownloadDetails(
            storageMetaDataCheckpoint,
            checkpointStorageRef,
            checkpointFile,
            cpModified
        )
    }


    /**
     * Builds the remote path in the default bucket from modelFileName, so df_256 maps to
     * /faceModels/df_256.tflite, and the local file sits directly in models/ as df_256.tflite.
     */
    suspend fun getModelDownloadDetails(modelName: String, modelFileName: String): DownloadDetails? {
        val root = appContext.filesDir
        val modelsFolder = File(root, "models")

        if (!modelsFolder.exists()) {
            modelsFolder.mkdir()
        }


        val modelStorageRef =
            FirebaseStorage.getInstance().reference.child(
                String.format(
                    "/%s/%s%s",
                    "faceModels",
                    modelFileName,
                    ".tflite"
                )
            )


        //download file if either one of :
        //new storage's modified time is newer
        //file size doesn't match
        //file does not exist
        var downloadModel = false

        var storageMetaData: StorageMetadata? = null
        try {
            storageMetaData = modelStorageRef.metadata.await()
        } catch (e: StorageException) {
            // metadata stays null and is reported below
        }
        if (storageMetaData == null) {
            mutableErrorMessage.value =
                "Failed to download model. Could not connect to servers"
            return null
        }

        val localModelFile =
            File(
                modelsFolder,
                String.format("%s%s", modelFileName, ".tflite")
            )
        val storageTime = storageMetaData.updatedTimeMillis
        if (localModelFile.isFile) {
            // Strict less-than: equal whole-second timestamps leave downloadModel false, so a file
            // whose time downloadFile set to the storage time counts as current.
            if ((localModelFile.lastModified() / 1000)
                    .toInt() < (storageTime / 1000).toInt()
            ) {
                downloadModel = true
            }
            if (localModelFile.length() != storageMetaData.sizeBytes) {
                downloadModel = true
            }
        } else {
            downloadModel = true
        }


        return DownloadDetails(storageMetaData, modelStorageRef, localModelFile, downloadModel)
    }

    /**
     * downloadFile registers an instance on the download task; for example, 512 bytes of 2048
     * posts 25.0.
     */
    private class TrainCallback(private val downloader: V6ModelDownloader) :
        (StreamDownloadTask.TaskSnapshot) -> Unit {
        override fun invoke(task: StreamDownloadTask.TaskSnapshot) {
            val progress = task.bytesTransferred * 100.0 / task.totalByteCount
            downloader.mutableCheckpointState.value = task.bytesTransferred / 1024.0 / 1024.0
            downloader.mutableModelReady.value = task.totalByteCount / 1024.0 / 1024.0
            downloader.mutableDownloadProgress.value = progress
        }
    }

    /**
     * One object acts as the failure, pause and success listener for a single transfer tied to
     * tmpFile. On failure it posts a connection error and deletes tmpFile. On success it only sets
     * progress to 100, because downloadFile does the checking and moving after its await.
     */
    private class FileDownloadHandler(
        private val downloader: V6ModelDownloader,
        private val tmpFile: File
    ) : OnFailureListener, OnPausedListener<StreamDownloadTask.TaskSnapshot>,
        OnSuccessListener<StreamDownloadTask.TaskSnapshot> {

        override fun onFailure(exception: Exception) {
            downloader.mutableErrorMessage.value =
                "Failed to download model. Connection error"

            tmpFile.delete()
        }

        override fun onSuccess(taskSnapshot: StreamDownloadTask.TaskSnapshot) {
            downloader.mutableDownloadProgress.value = 100.0
        }

        override fun onPaused(taskSnapshot: StreamDownloadTask.TaskSnapshot) {
            val progress =
                taskSnapshot.bytesTransferred * 100.0 / taskSnapshot.totalByteCount
            downloader.mutableDownloadProgress.value = progress
        }

    }


    /**
     * Returns true only when the task succeeded, the temp file's length equals the metadata
     * size, any old destination was deleted and the rename worked. Every other outcome posts an error
     * and returns null, never false.
     */
    suspend fun downloadFile(details: DownloadDetails): Boolean? {
        val root = appContext.filesDir
        val modelsFolder = File(root, "models")

        if (!modelsFolder.exists()) {
            modelsFolder.mkdir()
        }

        val tmpFile = File(modelsFolder, "tmpModelFile")
        val fileHandler: FileDownloadHandler
        val downloadTask: StreamDownloadTask

        try {
            // Clears a leftover temp file from an earlier run so its length cannot be taken for
            // this download's; delete returns false rather than throwing when the file is absent.
            tmpFile.delete()


        } catch (e: Exception) {
            mutableErrorMessage.value = "Failed to create temp file"
            return null
        }

        fileHandler = FileDownloadHandler(this, tmpFile)
        // the stream is copied into tmpFile; fileHandler follows the transfer
        val tmpStream = FileOutputStream(tmpFile)
        downloadTask = details.storageRef.getStream(TabTitleProvider(8, this, tmpStream))
        downloadTask.addOnSuccessListener(fileHandler)
        downloadTask.addOnFailureListener(fileHandler)
        downloadTask.addOnPausedListener(fileHandler)


        //progress callback
        val trainCallBack: (StreamDownloadTask.TaskSnapshot) -> Unit =
            TrainCallback(this)


        downloadTask.addOnProgressListener(FunctionListenerAdapter(1, trainCallBack))

        mutableDownloading.value = true
        // a failed transfer is handled below, by isSuccessful
        try {
            downloadTask.await()
        } catch (e: Exception) {
        }
        try {
            tmpStream.close()
        } catch (e: Exception) {
        }

        if (downloadTask.isSuccessful) {
            var sizeMatch = tmpFile.length() == details.storageMetaData.sizeBytes
            var verifiedDownload = sizeMatch


            val file = details.destFile

            if (verifiedDownload) {
                //overwrite old model file
                if (file.exists()) {
                    var modelDeleted = false
                    try {

                        modelDeleted = file.delete()
                    } catch (e: Exception) {
                    }


                    // If the old file cannot be deleted, the check fails and the temp file is not
                    // moved.
                    verifiedDownload = modelDeleted
                }

                if (verifiedDownload) {
                    // For a checkpoint this is models/<faceModelId>; a single mkdir is enough
                    // because models was created above.
                    val parent = File(file.parent)
                    if (!parent.exists()) {
                        parent.mkdir()
                    }


                    verifiedDownload = tmpFile.renameTo(file)


                    if (verifiedDownload) {
                        // Stamping the storage time onto the local file makes the next details
                        // check see equal whole seconds, so with a matching length it will not
                        // download again.
                        file.setLastModified(details.storageMetaData.updatedTimeMillis)


                        mutableDownloadProgress.value = 100.0

                        mutableDownloading.value = false


                        return true
                    }
                }
            }


            // Reached when the length check, the deletion or the rename fails; progress keeps its
            // last value here, while the failed-task branch resets it to 0.
            mutableErrorMessage.value =
                "Failed to download model. Failed to verify download"
            mutableDownloading.value = false
        } else {

            mutableDownloadProgress.value = 0.0

            mutableDownloading.value = false
            mutableErrorMessage.value =
                "Failed to download model. Connection error"
        }

        return null
    }


    /**
     * Reads the document from the collection FaceSetUtils picks for the app and pretrain flag, and
     * returns its modelId field. When that field is absent or empty it falls back on resolution:
     * 128 gives df_128 and 256 gives df_256. Anything else, including a missing resolution read as
     * 0, posts an error and returns null.
     */
    suspend fun getModelId(
        appCollectionName: String,
        modelDocId: String,
        hasPretrain: Boolean
    ): String? {
        val limits = LimitTable.limits
        val collection = FaceSetUtils.getFirestoreCollection(appCollectionName, hasPretrain)
        var metadataDoc: DocumentSnapshot? = null
        try {

            metadataDoc = collection
                .document(modelDocId)
                .get()
                .await()
        } catch (e: Exception) {
            // document stays null and is reported below
        }

        if (metadataDoc != null) {
            if (metadataDoc.exists()) {
                var metadata: String? = metadataDoc.get("modelId")?.toString()
                if (metadata == null) {
                    metadata = ""
                }

                // toInt runs outside the try, so a non-numeric resolution throws
                // NumberFormatException to the caller.
                val resolution = (metadataDoc.get("resolution")?.toString() ?: "0").toInt()

                if (metadata == "") {
                    return when (resolution) {
                        128 -> {
                            "df_128"
                        }
                        256 -> {
                            "df_256"
                        }
                        else -> {
                            mutableErrorMessage.value =
                                "Model fatal error"
                            null
                        }
                    }
                }

                return metadata
            }
            //doc does not exist
            mutableErrorMessage.value = "Model does not exist"

        } else {
            //something went wrong
            mutableErrorMessage.value =
                appContext.getString(R.string.could_not_connect_to_server)
        }

        return null
    }


    /**
     * Returns the document's fileName field; when the field is missing it posts an error and still
     * returns null, like the other failures.
     */
    suspend fun getModelFileName(modelId: String): String? {
        val metadataDoc = getModelDoc(modelId)

        if (metadataDoc == null) {
            mutableErrorMessage.value = "Connection error"
            return null
        }

        if (!metadataDoc.exists()) {
            mutableErrorMessage.value = "Model does not exist"
            return null
        }
        val ret = metadataDoc.get("fileName")?.toString()
        if (ret == null) {
            mutableErrorMessage.value = "Model data missing"

        }
        return ret
    }
}
