/*
 * One callback serves three uses, chosen by kind: 0 toggles two layouts from a Boolean, 1 reports
 * image upload progress to a V6SwapImageOnlineManager, and any other kind reports video upload
 * progress to a V6SwapOnlineManager. The types of file, target and the argument all depend on kind,
 * so a mismatch throws ClassCastException.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.firebase.storage.UploadTask.TaskSnapshot as y_2
import com.zalnotor.dfstudio.galberio1.v6.V6SwapOnlineManager
import java.io.File

class UploadProgressCallback(val kind:Int,val file:Any,val target:Any):Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
            when (kind) {
                0 -> {
                    val isUploading = p1 as Boolean
                    // True shows both layouts, while false hides target but keeps its space and
                    // removes file from layout.
                    if (isUploading){
                        (file as ConstraintLayout).visibility = View.VISIBLE
                        (target as ConstraintLayout).visibility = View.VISIBLE
                    }else{
                        (target as ConstraintLayout).visibility = View.INVISIBLE
                        (file as ConstraintLayout).visibility = View.GONE
                    }
                }
                1 -> {
                    val task = p1 as y_2
                    val totalSize = (file as File).length() * 1.0
                    val uploadedSize = task.bytesTransferred * 1.0

                    (target as V6SwapImageOnlineManager).let{
                        it.uploadState.value = "Uploading image"
                        // The percentage is uploadedSize over the file length times 100, so 524288
                        // of 2097152 gives 25.0. An empty file divides by 0.0 and yields Infinity
                        // or NaN.
                        it.downloadProgress.value = uploadedSize / totalSize * 100
                        // Both sizes are divided by 1024 twice, which turns File.length bytes into
                        // MiB; 2097152 becomes 2.0.
                        it.jobError.value = uploadedSize / 1024 / 1024
                        it.swapResult.value = totalSize / 1024 / 1024
                    }
                }

                else -> {
                    val task = p1 as y_2
                    val totalSize = (file as File).length() * 1.0
                    val uploadedSize = task.bytesTransferred * 1.0
                    (target as V6SwapOnlineManager).let{
                            it.jobStatus.value = "Uploading video"
                            it.progress.value = uploadedSize / totalSize * 100
                            it.swapResult.value = uploadedSize / 1024 / 1024
                            it.queueInfo.value = totalSize / 1024 / 1024
                        }
                    }
            }
        }
}
