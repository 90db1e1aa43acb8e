/*
 * Runs one of five callback bodies, chosen by branch, and each body reads its four captured values
 * as its own types. Branches 0 and 3 attach listeners: branch 0 swaps the current job's
 * JobStatusListener when the job changes, and branch 3 stores what the registration returns in a
 * shared Ref. Branches 1 and 2 open an output stream through a ContentResolver and hand it to
 * downloadRef.getStream to write a downloaded video or image. The else branch stores every face found in
 * one image into the FaceSetEditor's saveData, then moves to the next image or finishes, and
 * closes the detector.
 */
package com.zalnotor.dfstudio.galberio0

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.auth.CompletionListener
import app.faceset.TaskCompletionHandler
import app.tabs.TabTitleProvider
import com.zalnotor.dfstudio.galberio0.jobs.FacesetJobCallback
import com.zalnotor.dfstudio.galberio0.jobs.JobAdapter
import com.zalnotor.dfstudio.galberio0.jobs.JobSingleImagePreviewPopUp
import com.zalnotor.dfstudio.galberio0.jobs.JobItemViewHolder
import com.zalnotor.dfstudio.galberio0.jobs.SuccessCallbackAdapter
import com.zalnotor.dfstudio.galberio0.tabs.Renrara
import com.zalnotor.dfstudio.galberio0.tabs.JobsTabFragment
import com.zalnotor.dfstudio.galberio0.tabs.PurchaseCompletionListener
import com.zalnotor.dfstudio.galberio0.tabs.TabNavigationHome
import com.zalnotor.dfstudio.galberio1.FaceSetEditor
import com.zalnotor.dfstudio.galberio1.IaeExtractedFace
import faceset.FaceSetUtils
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import kotlin.jvm.internal.Ref

/**
 * Each instance is fixed to one branch when it is built. invoke casts captureA to captureD to that
 * branch's types, so values passed in the wrong order fail with a ClassCastException on the first
 * call.
 */
class StudioJobCallback(
    private val captureA: Any?,
    private val captureB: Any?,
    private val captureC: Any?,
    private val captureD: Any?,
    private val branch: Int,
) : Function1<Any?, Unit> {

    /**
     * Reorders its arguments into the captures branch 3 expects: the Ref becomes captureA,
     * closeQueuePage becomes captureB, mediaPicker becomes captureC and renraraTab becomes
     * captureD.
     */
    constructor(
        userPurchasesWithCreditsRefListener: Ref.ObjectRef<Any?>,
        renraraTab: Renrara,
        closeQueuePage: ConstraintLayout,
        mediaPicker: ConstraintLayout,
    ) : this(userPurchasesWithCreditsRefListener, closeQueuePage, mediaPicker, renraraTab, branch = 3)

    override fun invoke(p1: Any?) {
        when (branch) {

            // ------------------------------------------------------------------ branch 0
            // Current job listener  (captureA=activity, B=queueInfoTab, C=jobsTab, D=renraraTab)
            0 -> {
                val documentSnapshot = p1 as DocumentSnapshot?
                val activity = captureA as StudioMasterActivity
                val queueInfoTab = captureB as TabNavigationHome
                val jobsTab = captureC as JobsTabFragment
                val renraraTab = captureD as Renrara
                try {
                    documentSnapshot!!.id
                    documentSnapshot.get("jobType").toString()
                    documentSnapshot.get("uploadType").toString()
                } catch (_: Exception) {
                }
                // A null snapshot resets state only when a job was being tracked. If appConfig is
                // already null nothing happens, so repeated null events do not reload the tabs
                // again.
                if (documentSnapshot == null) {
                    if (activity.appConfig != null) {
                        activity.appConfig = null
                        queueInfoTab.initData()
                        jobsTab.refreshJobs()
                        renraraTab.loadJobs()
                        activity.registration?.remove()
                    }
                } else if (documentSnapshot.id != activity.appConfig?.id) {
                    documentSnapshot.id
                    activity.appConfig?.id
                    // The previous registration is removed before the field is overwritten,
                    // because after the assignment the activity no longer holds that old object.
                    activity.registration?.remove()
                    // The listener receives this snapshot as jobItem and copies it into
                    // activity.appConfig on every live event it handles.
                    activity.registration = documentSnapshot.reference.addSnapshotListener(
                        JobStatusListener(
                            queueInfoTab = queueInfoTab,
                            jobsTab = jobsTab,
                            renraraTab = renraraTab,
                            activity = activity,
                            jobItem = documentSnapshot
                        )
                    )
                }
            }

            // ------------------------------------------------------------------ branch 1
            // Video download continuation  (captureA=galbeRioAdapter, B=downloadRef, C=curItem, D=holder)
            1 -> {
                val storageMetadata = p1 as StorageMetadata
                val galbeRioAdapter = captureA as JobAdapter
                val downloadRef = captureB as StorageReference
                val curItem = captureC as DocumentSnapshot
                val holder = captureD as JobItemViewHolder
                val bytes = storageMetadata.sizeBytes
                val downloadsCollection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                val contentResolver: ContentResolver = galbeRioAdapter.context.contentResolver
                // The display name is the job id followed by .mp4, and the size comes from
                // storageMetadata.sizeBytes. RELATIVE_PATH places the new entry under the shared Downloads
                // directory.
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, curItem.id + ".mp4")
                    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
                    put(MediaStore.Video.Media.SIZE, bytes)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                }
                // insert returns null when the MediaStore row cannot be created.
                val uri: Uri? = contentResolver.insert(downloadsCollection, contentValues)
                if (uri != null) {
                    val stream = contentResolver.openOutputStream(uri, "rw")
                    if (stream != null) {
                        // The stream goes to TabTitleProvider. The task that getStream returns
                        // then gets two callbacks: a progress listener that wraps the view holder,
                        // and a TaskCompletionHandler that keeps the holder, the adapter and
                        // downloadRef.
                        val downloadTask = downloadRef.getStream(
                            TabTitleProvider(8, galbeRioAdapter, stream)
                        )
                        downloadTask.addOnProgressListener(
                            SuccessCallbackAdapter(FacesetJobCallback(holder, 12))
                        )
                        downloadTask.addOnCompleteListener(TaskCompletionHandler(holder, galbeRioAdapter, downloadRef, 3))
                        // A transfer that fails before streaming leaves the stream to be closed here.
                        downloadTask.addOnFailureListener { stream.close() }
                    }
                } else {
                    // When no MediaStore row was created, the owner's downloadStarted flag is set
                    // back to false and no download is begun.
                    galbeRioAdapter.tabNavigationJobs.downloadStarted = false
                }
            }

            // ------------------------------------------------------------------ branch 2
            // Image download continuation  (captureA=contentResolver, B=folderUri, C=downloadRef, D=imagePreviewPopUp)
            2 -> {
                p1 as StorageMetadata
                val contentResolver = captureA as ContentResolver
                val folderUri = captureB as Uri
                val downloadRef = captureC as StorageReference
                val imagePreviewPopUp = captureD as JobSingleImagePreviewPopUp
                // Unlike branch 1, no MediaStore row is inserted here. folderUri is opened
                // directly in read-write mode, and nothing starts if the resolver gives back no
                // stream.
                val stream = contentResolver.openOutputStream(folderUri, "rw")
                if (stream != null) {
                    // The CompletionListener keeps both the popup and downloadRef.
                    downloadRef.getStream(
                        TabTitleProvider(9, imagePreviewPopUp, stream)
                    ).addOnCompleteListener(
                        CompletionListener(4, imagePreviewPopUp, downloadRef)
                    ).addOnFailureListener { stream.close() }
                }
            }

            // ------------------------------------------------------------------ branch 3
            // Purchases listener registration  (captureA=userPurchasesWithCreditsRefListener, B=closeQueuePage,
            // C=mediaPicker, D=renraraTab)
            3 -> {
                val docRef = p1 as DocumentReference
                val userPurchasesWithCreditsRefListener = captureA as Ref.ObjectRef<Any?>
                val closeQueuePage = captureB as ConstraintLayout
                val mediaPicker = captureC as ConstraintLayout
                val renraraTab = captureD as Renrara
                // The registration that addSnapshotListener returns is stored in the shared Ref. The same Ref is
                // also passed into the PurchaseCompletionListener, so the caller and the listener
                // read one holder.
                userPurchasesWithCreditsRefListener.element = docRef.addSnapshotListener(
                    PurchaseCompletionListener(
                        renraraTab,
                        userPurchasesWithCreditsRefListener,
                        closeQueuePage,
                        mediaPicker,
                        0
                    )
                )
            }

            // ------------------------------------------------------------------ branch else
            // Adds the faces detected in one image  (captureA=activity, B=sourceBitmap,
            // C=originalFileName, D=faceDetector)
            else -> {
                val faces = p1 as List<Face>
                val activity = captureA as FaceSetEditor
                val sourceBitmap = captureB as Ref.ObjectRef<Bitmap>
                val originalFileName = captureC as String
                val faceDetector = captureD as FaceDetector

                val sharedData = activity.saveData
                // baseId is read once, before the loop. Every face of this image therefore shares
                // it in its file name, even though faceSetCounter grows with each stored face.
                val baseId = sharedData.faceSetCounter

                var faceIndex = 0
                // An empty face list skips the loop, so the image adds nothing but still advances
                // or finishes below.
                for (face in faces) {
                    faceIndex++

                    val faceFileName = FaceSetUtils.formatFaceFileName(baseId, faceIndex - 1)

                    // Example: with a counter of 5 and three faces all extracted, the names are
                    // built from (5,0), (5,1) and (5,2), the map keys are 5, 6 and 7, and the
                    // counter ends at 8. If a face gives no entry, the counter stays the same but
                    // faceIndex still moves on, so the next name skips that index.
                    val croppedInfo = FaceSetUtils.createFaceSetMaps(
                        activity,
                        sourceBitmap.element,
                        originalFileName,
                        face,
                        faceFileName,
                        activity.faceModelId,
                        sharedData.faceSetCounter,
                        faceIndex - 1,
                        3840
                    ).get(0) as HashMap<*, *>?

                    // Take the first extracted face from the returned map
                    val extractedFace = croppedInfo?.values?.firstOrNull() as IaeExtractedFace?

                    if (extractedFace != null) {
                        // Register the face in the shared data structure
                        sharedData.extractedFaces.put(sharedData.faceSetCounter, extractedFace)
                        // The counter goes up right after the put, so the next face's key and its
                        // faceSetCounter argument each move on by one.
                        sharedData.faceSetCounter = sharedData.faceSetCounter + 1
                        activity.updateFaceCount()
                        activity.faceList.add(extractedFace)

                        // Notify the faces list adapter about the new entry
                        val facesRecyclerView =
                            activity.findViewById<RecyclerView>(2131296702)
                        // The index passed is the position of the newest entry. For example, after
                        // the eighth face is put, size is 8 and 7 is sent.
                        facesRecyclerView.adapter?.notifyItemInserted(
                            sharedData.extractedFaces.size - 1
                        )

                        activity.faceModelName
                        activity.faceModelId
                    }
                }

                // Move to the next image or finish
                val uris = activity.pendingUris
                // Example: with three pending URIs, an index of 1 sets bitmapUrisToExtractIndex to 2
                // (which extracts the next image). An index of 2 (the last one) or an empty list
                // calls finishExtraction(true).
                if (uris.isEmpty() || activity.bitmapUrisToExtractIndex >= uris.size - 1) {
                    activity.finishExtraction(true)
                } else {
                    activity.bitmapUrisToExtractIndex = activity.bitmapUrisToExtractIndex + 1
                }

                faceDetector.close()
            }
        }
    }
}
