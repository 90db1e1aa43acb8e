/*
 * Copies a finished stream download into the given zip file in 4096-byte chunks, then reads the
 * reference's metadata and unpacks the zip into its folder once that succeeds. The face model id
 * is posted through mutableUnused at once, before the metadata arrives.
 */
package com.zalnotor.dfstudio.galberio1.v6

import com.google.firebase.storage.StreamDownloadTask
import com.google.firebase.storage.StorageReference
import com.zalnotor.dfstudio.galberio1.swapdevice.V6DeepfakeStudio
import faceset.FaceSetUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

suspend fun V6DeepfakeStudio.downloadFaceModelZip(
    faceSetZipFile: File,
    fileUrl: StreamDownloadTask.TaskSnapshot,
    fileRef: StorageReference,
    faceModelId: String
) {
    val outputStream = FileOutputStream(faceSetZipFile)
    val inputStream = fileUrl.stream
    // Copy the downloaded stream into the zip file; on an I/O error it is printed, the
    // error shown and nothing is unpacked.
    try {
        outputStream.use { fos ->
            val buffer = ByteArray(4096)
            while (true) {
                val read = inputStream.read(buffer)
                if (read == -1) {
                    break
                }
                fos.write(buffer, 0, read)
            }
            fos.flush()
        }
    } catch (e: IOException) {
        e.printStackTrace()
        showDefaultError()
        showProgress("", false)
        return
    } finally {
        // The finally block releases the input stream even when copying throws, while use closes
        // the output stream.
        inputStream.close()
    }
    val unZipFolder = fileRef.metadata
    unZipFolder.addOnSuccessListener {
        FaceSetUtils.unzip(faceSetZipFile, faceSetZipFile.parentFile!!)
    }

    mutableUnused.postValue(faceModelId)

}
