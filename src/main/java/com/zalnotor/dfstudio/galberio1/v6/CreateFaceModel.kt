/*
 * Asks the server to create a face model, then mirrors the result locally as a FaceModel, a
 * face-set folder and an entry in the public or user model list. The outcome is published through
 * mutableSwapError: null on failure, or the new FaceModel on success.
 */
package com.zalnotor.dfstudio.galberio1.v6

import android.app.Application
import app.auth.UserRequestHelper
import com.zalnotor.dfstudio.galberio1.swapdevice.V6DeepfakeStudio
import com.zalnotor.dfstudio.galberio1.FaceModel
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import faceset.FaceSetUtils
import org.json.JSONObject

private suspend fun V6DeepfakeStudio.createFaceModel(
    userModelDocData: HashMap<String, Any>,
    faceModelName: String,
    modelResolution: Int,
    pretrainedTier: Int,
    modelId: String
) {
    val userRequestHelper = UserRequestHelper.getInstance(getApplication<Application>())

    val url = "https://api.example/faceModel-createFaceModel"


    val result: JSONObject? =
        userRequestHelper.requestWithUser(url, "", userModelDocData) as JSONObject?


    result.toString()

    when {
        // A missing response or any error value other than 0 counts as failure, and the message
        // field is read as the new model id only when error is 0.
        result == null || result["error"] != 0 -> {
            result?.get("error").toString()
            result?.getString("message")
            mutableSwapError.value = null
        }
        else -> {
            // result.get("message") -> model id
            val createdModelId = result.get("message").toString()

            // create new remote model class data
            val createdFaceModel = FaceModel(
                false,
                createdModelId,
                faceModelName,
                HashMap(),
                pretrainedTier,
                0,
                0F,
                modelResolution,
                modelId,
            )

            // create local folder
            val faceSetSaveData = FaceModelSaveData(HashMap(), HashMap())
            // The folder is named by the server-returned id rather than modelId, so local face-set
            // files line up with the remote model.
            FaceSetUtils.createFaceSetFolder(
                getApplication<Application>(),
                createdModelId,
                faceSetSaveData
            )

            // add to the matching list
            when {
                // isPretrain() picks the list; when the list LiveData holds null, the model is
                // added to neither list.
                createdFaceModel.isPretrain -> {
                    if (publicFaceModels.value?.add(createdFaceModel) == true) {
                    }
                }
                else -> {
                    if (userFaceModels.value?.add(createdFaceModel) == true) {
                    }
                }
            }

            // Set last, after the folder and list entry exist, so observers receive a model whose
            // local state is already in place.
            mutableSwapError.value = createdFaceModel
        }
    }
}
