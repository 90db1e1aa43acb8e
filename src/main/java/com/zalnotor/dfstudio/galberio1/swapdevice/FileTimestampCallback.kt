/*
 * Callback whose kind decides whether it stamps the file with a time from storage metadata (kind
 * 0) or only reads the file's length.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.firebase.storage.StorageMetadata
import java.io.File

/**
 * Sets the last modified time of a downloaded file from its storage metadata, or reads the size of an uploaded file.
 */
class FileTimestampCallback(val file: File, val kind: Int) : (Any?) -> Unit {

    override fun invoke(response: Any?) {
        when (kind) {
            0 -> {
                // Throws ClassCastException unless the response is that metadata object.
                val storageMetadata = response as StorageMetadata

                // Set the last modified time from the file's storage metadata
                val timeMs = storageMetadata.updatedTimeMillis
                file.setLastModified(timeMs)

                val fileName = file.absolutePath
                val isFile = file.isFile
                val size = file.length()
                val lastModified = file.lastModified()
            }
            else -> {
                // File.length returns 0 when the file does not exist.
                val fileSize: Long = file!!.length()
            }
        }
    }
}
