/*
 * Copies a finished stream download into the given zip file in 4096-byte chunks, then starts the
 * reference's d() task and passes the zip to FileLoader.compress once that task succeeds. The face
 * model id is published through mutableUnused immediately, before the d() task completes.
 */
package com.zalnotor.dfstudio.galberio1.v6

import com.google.firebase.storage.StreamDownloadTask
import com.google.firebase.storage.j
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

private suspend fun V6DeepfakeStudio.downloadFaceModelZip(
    faceSetZipFile: File,
    fileUrl: StreamDownloadTask.TaskSnapshot,
    fileRef: j,
    faceModelId: String
) {
    val outputStream = FileOutputStream(faceSetZipFile)
    val inputStream = fileUrl.stream
    // Copy the downloaded stream into the zip file; I/O errors are only printed.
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
    } finally {
        // The finally block releases the input stream even when copying throws, while use closes
        // the output stream.
        inputStream.close()
    }
    val unZipFolder = fileRef.d()
    unZipFolder.addOnSuccessListener {
        FileLoader.compress(faceSetZipFile, false)
    }

    mutableUnused.value = faceModelId

}
