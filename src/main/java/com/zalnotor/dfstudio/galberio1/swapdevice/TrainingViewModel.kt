/*
 * Holds training-related LiveData for observers and stores per-model training counters.
 * saveCheckpoint has the TensorFlow Lite interpreter write its state through the save signature
 * into a temporary file. It then moves that file over models/<modelId>/dfsModel.ckpt, the layout
 * V6ModelDownloader checks, and keeps the previous file's modification time. Iteration counts and
 * loss go to the default SharedPreferences under keys suffixed with the face model id.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.zalnotor.dfstudio.galberio1.FaceModel
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import org.tensorflow.lite.Interpreter
import java.io.File

class TrainingViewModel(val application: Application, lifecycleScope: LifecycleCoroutineScope, val trainDispatcher: CoroutineDispatcher) {


    val scope: CoroutineScope = lifecycleScope

    val trainingStatus = MutableLiveData<Any?>()

    val trainingProgress = MutableLiveData<Pair<Int, Int>>()

    init {
        // four further LiveData instances are created but never stored
        MutableLiveData<Any?>()
        MutableLiveData<Any?>()
        MutableLiveData<Any?>()
        MutableLiveData<Any?>()
    }

    val trainingPreview = MutableLiveData<Any?>()

    val stopRequested = MutableLiveData<Any?>(false)

    val errorMessage = MutableLiveData<Any?>()

    val trainingError = MutableLiveData<Any?>()

    /**
     * Only isTraining starts with a value, false; the other holders read null until something
     * posts to them.
     */
    val isTraining = MutableLiveData<Any?>(false)

    val lossValue = MutableLiveData<Any?>()

    val iterationCount = MutableLiveData<Any?>()

    val saveStatus = MutableLiveData<Any?>()

    val modelName = MutableLiveData<Any?>()

    val mutableMessage = MutableLiveData<Any?>()

    val message: LiveData<Any?>
        get() = mutableMessage

    private val mutableDeleteStatus = MutableLiveData<Any?>()
    val deleteStatus: LiveData<Any?>
        get() = mutableDeleteStatus

    val mutableProgressText = MutableLiveData<Any?>()

    val progressText: LiveData<Any?>
        get() = mutableProgressText

    val mutableFaceModels = MutableLiveData<Any?>()

    val faceModels: LiveData<Any?>
        get() = mutableFaceModels



    val mutableSelectedModel: MutableLiveData<Any?> = MutableLiveData()

    val selectedModel: LiveData<Any?>
        get() = mutableSelectedModel






    val prefs: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * While this is null, saveCheckpoint creates at most the model folder and returns false.
     */
    var interpreter : Interpreter? = null
    fun saveCheckpoint(modelId: String): Boolean{
        val modelFolder = File(File(application.filesDir, "models"), modelId)
        if (!modelFolder.exists()) {
            modelFolder.mkdir()
        }

        //save to tmp
        val checkpointTmpFile = File(File(File(application.filesDir, "models"), modelId), "tmpCheckpoint")


        val i = checkpointTmpFile.absolutePath
        val inputs = HashMap<String, Any>()
        inputs["checkpoint_path"] = i
        val outputs = HashMap<String, Any>()


        // runSignature returns Unit, so the elvis fires only when interpreter is null; the save
        // signature receives the temp path under checkpoint_path.
        interpreter?.runSignature(inputs, outputs, "save") ?: return false


        //move to actual model file
        val checkpointFile = File(File(File(application.filesDir, "models"), modelId), "dfsModel.ckpt")

        // Stays 0 when there was no previous checkpoint, and then no time is restored. Otherwise
        // the new file inherits the old one's time, so an old time T leaves the replaced file at
        // T.
        var lastModifiedTime: Long = 0

        if(checkpointFile.exists()){
            lastModifiedTime = checkpointFile.lastModified()
        }

        if (!checkpointTmpFile.exists()) return false

        if(checkpointFile.exists()) checkpointFile.delete()

        if (!checkpointTmpFile!!.renameTo(checkpointFile)) return false

        if (lastModifiedTime != 0L){
            checkpointFile.setLastModified(lastModifiedTime)
        }

        return true
    }

    fun getTrainingIterations(model: FaceModel): Int {
        // Keys carry the face model id, as in deviceTrainingIterations_<id>; a model never saved
        // reads 0.
        val iterations: Int = prefs.getInt("deviceTrainingIterations_${model.faceModelId}", 0)


        return iterations
    }

    fun setTrainingIterations(faceModel: FaceModel, iterations: Int) {
        val editor = prefs.edit()

        val key: String = "deviceTrainingIterations_${faceModel.faceModelId}"

        editor.putInt(key, iterations)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getTrainingIterations sees the new count immediately.
        editor.apply()
    }

    fun setTrainingLoss(faceModel: FaceModel, loss: Float) {
        val editor = prefs.edit()

        val key = "deviceTrainingLoss_${faceModel.faceModelId}"

        editor.putFloat(key, loss)
        editor.apply()
    }
}
