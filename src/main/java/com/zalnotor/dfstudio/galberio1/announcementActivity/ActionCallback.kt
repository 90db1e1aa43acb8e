/*
 * Success callback shared by unrelated flows, with kind choosing the action. Each constructor sets
 * only the field that its kind uses and leaves the other lateinit fields unset. Pairing a kind
 * with a different constructor therefore throws UninitializedPropertyAccessException when invoke
 * runs. Kind 0 turns a Firestore query result into Announcement objects appended to the view
 * model's list and then sets the signals that AnnouncementActivity observes. Kind 1 starts the V6
 * main activity, kind 2 marks the face model as saved, and the remaining kinds mark the checkpoint
 * as saved.
 */
package com.zalnotor.dfstudio.galberio1.announcementActivity

import android.content.Intent
import com.zalnotor.dfstudio.galberio1.v5.V5TaskSelectionActivity
import com.zalnotor.dfstudio.galberio1.swapdevice.V6MainUiActivity
import com.zalnotor.dfstudio.galberio1.vm.CheckpointViewModel
import com.google.firebase.firestore.QuerySnapshot
import app.galberio.FaceModelManager

class ActionCallback: Function1<Any?, Unit> {
    private var kind: Int
    private lateinit var tfViewModel: CheckpointViewModel
    private lateinit var fm1: FaceModelManager

    private lateinit var annoncement_vm: AnnouncementViewModel
    private lateinit var v5_vm: V5TaskSelectionActivity

    constructor(checkpointViewModel: CheckpointViewModel, kind: Int) {

        this.kind = kind
        this.tfViewModel = checkpointViewModel
    }

    constructor(faceModelManager: FaceModelManager, kind: Int) {
        this.kind = kind
        this.fm1 = faceModelManager
    }

    constructor(taskVm: V5TaskSelectionActivity, kind: Int) {
        this.kind = kind
        this.v5_vm = taskVm
    }

    constructor(av: AnnouncementViewModel, kind: Int) {
        this.kind = kind
        annoncement_vm = av
    }

    override fun invoke(t: Any?) {
        when (kind) {

            0 -> {
                val qs = t as QuerySnapshot
                // Relies on the list being non-null; the view model creates it as an empty list.
                // A copy, so that the size check below sees how many items this page added.
                val messages = annoncement_vm.announcements.value!!.toList()


                qs.documents.forEach { it ->
                    val published = it.get("published").toString()
                    val content = it.get("content").toString()
                    val docId = it.id
                    val r = Announcement(docId, content, published.toLong())
                    annoncement_vm.announcements.value?.add(r)
                }


                if (annoncement_vm.announcements.value!!.size > messages.size) {
                    annoncement_vm.newItemsSignal.value = true
                }
                // The first success sets emptySignal and later ones set loadErrorSignal, mirroring
                // the failure handler in AnnouncementActivity.
                if (annoncement_vm.isEmpty.value == null) {
                    annoncement_vm.emptySignal.value = true
                } else {
                    annoncement_vm.loadErrorSignal.value = true
                }
            }
            1-> {

                // The task selection activity serves as the context for the intent.
                val intent = Intent(v5_vm, V6MainUiActivity::class.java)
                v5_vm.launcher.launch(intent)
            }

            2-> {
                // Progress is set to 100.0 before modelSaved so that observers of both see a
                // finished state.
                fm1.progress.value = 100.0
                fm1.modelSaved.value = true
            }

            else -> {
                tfViewModel.progress.value = 100.0
                tfViewModel.checkpointReady.value = true
            }
        }
    }
}
