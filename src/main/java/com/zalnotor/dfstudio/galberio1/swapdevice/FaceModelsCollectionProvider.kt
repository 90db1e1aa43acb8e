/*
 * Builds the "users/<userId>/faceModels" path from the current userId on every call.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.firebase.firestore.FirebaseFirestore

class FaceModelsCollectionProvider(private val viewModel: V6DeepfakeStudio) : Function0<Any> {
    override fun invoke(): Any {
        return FirebaseFirestore.getInstance().collection("users/" + viewModel.userId + "/faceModels")
    }
}
