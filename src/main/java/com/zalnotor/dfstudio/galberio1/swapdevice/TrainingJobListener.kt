/*
 * Watches a training job document and, once its jobStatus is ended, reads the matching face model
 * document and passes it to a ModelUpdateHandler. If the job document is gone, the model's entry in
 * jobStatusByModelId and its registered listener are removed.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException

class TrainingJobListener(val trainingJobRef: DocumentReference,
                          val viewModel: V6DeepfakeStudio,
                          val faceModelId: String):
    EventListener<DocumentSnapshot> {

    override fun onEvent(
        snapshot: DocumentSnapshot?,
        firestoreException: FirebaseFirestoreException?
    ) {
        // When an error is reported, the event is dropped.
        if(firestoreException == null) {
            if(snapshot != null && snapshot.exists()) {
                val trainingFinished = snapshot.get("jobStatus").toString() == "ended"
                if(trainingFinished) {
                    // The field text goes through toBoolean, so only true in any letter case picks
                    // the public repository; a missing field reads as null and picks the user
                    // repository.
                    val isPretrain = snapshot.get("isPretrain").toString().toBoolean()
                    val modelRepo: CollectionReference = if(isPretrain) viewModel.publicModelRepository.value
                    else viewModel.userModelRepository.value
                    val modelDoc = modelRepo.document(faceModelId)
                    modelDoc.get().addOnSuccessListener(
                        SuccessListenerAdapter(0, ModelUpdateHandler(viewModel, isPretrain, faceModelId, 0)))
                }
            } else {
                // Both maps are changed in place and then assigned back to their holders.
                val jobStatusHashMap = viewModel.jobStatusByModelId.value
                jobStatusHashMap?.remove(faceModelId)
                viewModel.jobStatusByModelId.value = jobStatusHashMap

                val listeners = viewModel.modelListeners.value
                listeners?.get(faceModelId)?.remove()
                viewModel.modelListeners.value = listeners
            }
        }
    }
}
