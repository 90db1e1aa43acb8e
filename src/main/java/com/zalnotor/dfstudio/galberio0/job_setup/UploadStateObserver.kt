/*
 * Drives the upload tab from integer values, with mode choosing the role: mode 0 maps upload-state
 * codes to control, progress bar and status text changes and reports a status to the view model,
 * mode 1 moves the progress bar, and other modes treat the value as a 1-based counter over
 * selectedPaths. The counter path checks that the chosen file opens, uploads it to Firebase
 * Storage under the user's job folder, records fractional progress, and on success writes newValue
 * + 1 back to uploadCount. Progress goes to UploadProgressCallback 1 and completion to
 * UploadCompleteListener, which writes the source fields to the job and raises uploadCount.
 * Failures set uploadState to 804 and refresh the selection, and a counter past the last path
 * sets 803 and resets uploadCount to 0.
 */
package com.zalnotor.dfstudio.galberio0.job_setup

import android.net.Uri
import android.view.View
import com.google.firebase.storage.FirebaseStorage
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// mode 0 observes the upload state, mode 1 the upload progress, any other mode the upload counter
class UploadStateObserver(val uploadTab: JobSetupTabUpload, val mode: Int) : ObservableProperty<Int>(0) {
    override fun afterChange(
        property: KProperty<*>,
        oldValue: Int,
        newValue: Int
    ) {
        when (this.mode) {
            0 -> {
                // Every state branch requires the tab's view to be non-null, so bindings are only
                // touched while it exists, and codes other than 801 to 804 change nothing.
                if (newValue == 801 && this.uploadTab.view != null) {
                    this.uploadTab.binding.resultText.visibility = View.INVISIBLE

                    this.uploadTab.binding.progressBar.visibility = View.INVISIBLE

                    uploadTab.viewModel.resolution.value = 201
                } else if (newValue == 802 && this.uploadTab.view != null) {
                    // State 802 locks the image, upload and pick controls while the upload runs.
                    this.uploadTab.binding.previewImage.isClickable = false
                    this.uploadTab.binding.thirdButton.isEnabled = false
                    this.uploadTab.binding.firstButton.isEnabled = false

                    // The bar restarts at 0 with "Uploading..." only if either widget was hidden,
                    // so the 802 set again for each file of a multi-file upload keeps the bar and
                    // text as they are.
                    if (this.uploadTab.binding.progressBar.visibility == View.INVISIBLE || this.uploadTab.binding.resultText.visibility == View.INVISIBLE) {
                        this.uploadTab.binding.progressBar.setProgress(0, false)
                        this.uploadTab.binding.resultText.text = "Uploading..."
                        this.uploadTab.binding.progressBar.visibility = View.VISIBLE
                        this.uploadTab.binding.resultText.visibility = View.VISIBLE
                    }

                    uploadTab.viewModel.resolution.value = 201
                } else if (newValue == 803 && this.uploadTab.view != null) {
                    // State 803 re-enables the image and the select button but keeps the upload
                    // button disabled.
                    this.uploadTab.binding.resultText.text = "Upload successful!"
                    this.uploadTab.binding.previewImage.isClickable = true
                    this.uploadTab.binding.thirdButton.isEnabled = true
                    this.uploadTab.binding.firstButton.isEnabled = false

                    uploadTab.viewModel.resolution.value = 202
                } else if (newValue == 804 && this.uploadTab.view != null) {
                    // State 804 re-enables every control and starts the pulse animation.
                    this.uploadTab.binding.resultText.text = "Upload failed!"
                    this.uploadTab.binding.previewImage.isClickable = true
                    this.uploadTab.binding.thirdButton.isEnabled = true
                    this.uploadTab.binding.firstButton.isEnabled = true
                    this.uploadTab.startPulseAnimation()

                    uploadTab.viewModel.resolution.value = 201
                }
            }

            1 -> {
                if (this.uploadTab.view != null) {
                    // Progress is set with animation, and only while the view exists.
                    this.uploadTab.binding.progressBar.setProgress(newValue, true)

                    "Uploading $newValue%"
                }
            }

            else -> {
                // A counter value of 0 does nothing, and neither does an empty selectedPaths.
                if (newValue != 0) {
                    // With 3 selected paths, counters 1 to 3 upload selectedPaths[0] to
                    // selectedPaths[2], and counter 4 ends the run.
                    if (uploadTab.selectedPaths.isNotEmpty() && newValue > uploadTab.selectedPaths.size) {
                        // every selected file has been uploaded
                        uploadTab.uploadState = 803

                        uploadTab.uploadCount = 0
                    } else if (uploadTab.selectedPaths.isNotEmpty()) {
                        val tempUploadState = uploadTab.selectedPaths.size

                        // Once uploadState is 804, later counter values start no upload.
                        if (uploadTab.uploadState != 804) {
                            uploadTab.uploadState = 802

                            val contentResolver = uploadTab.context?.contentResolver

                            if (contentResolver != null) {
                                // All video types share source.mp4, multipleImage names files by
                                // zero-based index so counter 2 writes source1.jpg, and any other
                                // type writes source.jpg; currentUser must be non-null here.
                                val reference = when (uploadTab.uploadType) {
                                    "singleVideo" ->
                                        FirebaseStorage.getInstance().reference.child(
                                            "/users/${uploadTab.currentUser!!.uid}/jobs/${uploadTab.jobId}/source.mp4"
                                        )
                                    "singleVideoLarge" ->
                                        FirebaseStorage.getInstance().reference.child(
                                            "/users/${uploadTab.currentUser!!.uid}/jobs/${uploadTab.jobId}/source.mp4"
                                        )
                                    "singleVideoSmall" ->
                                        FirebaseStorage.getInstance().reference.child(
                                            "/users/${uploadTab.currentUser!!.uid}/jobs/${uploadTab.jobId}/source.mp4"
                                        )
                                    "multipleImage" ->
                                        FirebaseStorage.getInstance().reference.child(
                                            "/users/${uploadTab.currentUser!!.uid}/jobs/${uploadTab.jobId}/source${newValue - 1}.jpg"
                                        )
                                    else -> FirebaseStorage.getInstance().reference.child(
                                        "/users/${uploadTab.currentUser!!.uid}/jobs/${uploadTab.jobId}/source.jpg"
                                    )
                                }

                                // make sure the selected file can be opened before uploading it
                                try {
                                    // If opening the URI throws, the run goes to 804 and refreshes
                                    // the selection before any upload starts.
                                    val stream = contentResolver.openInputStream(
                                        Uri.parse(
                                            uploadTab.selectedPaths[newValue - 1]
                                        )
                                    )
                                    stream?.close()
                                } catch (e: java.lang.Exception) {
                                    e.message

                                    uploadTab.refreshSelection()

                                    uploadTab.uploadState = 804

                                    return
                                }

                                val uploadTask = reference.putFile(
                                    Uri.parse(
                                        uploadTab.selectedPaths[newValue - 1]
                                    )
                                )

                                // The listeners get this tab and the file's zero-based index.
                                uploadTask.addOnProgressListener(
                                    SuccessCallbackAdapter(UploadProgressCallback(uploadTab, newValue - 1, 1))
                                )

                                // Only a successful upload (and its job update) advances the
                                // counter, so files go one at a time and in order.
                                uploadTask.addOnCompleteListener(UploadCompleteListener(uploadTab, newValue - 1))
                            } else {
                                // Without a context there is no content resolver, so the upload
                                // fails at once.
                                uploadTab.uploadState = 804
                            }
                        }
                    }
                }
            }
        }
    }
}
