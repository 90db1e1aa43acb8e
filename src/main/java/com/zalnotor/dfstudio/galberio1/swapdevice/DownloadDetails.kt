/*
 * Holds what a download needs: the storage metadata, storage reference, destination file and
 * whether a download is required.
 */
package com.zalnotor.dfstudio.galberio1.swapdevice

import com.google.firebase.storage.StorageMetadata
import com.google.firebase.storage.StorageReference
import java.io.File

data class DownloadDetails(
    val storageMetaData: StorageMetadata,
    val storageRef: StorageReference,
    val destFile: File,
    val downloadRequired: Boolean
) {
    /**
     * Prints under the name V6DownloadDetails.
     */
    override fun toString(): String =
        "V6DownloadDetails(storageMetaData=$storageMetaData, storageRef=$storageRef, destFile=$destFile, downloadRequired=$downloadRequired)"
}
