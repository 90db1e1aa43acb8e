/*
 * Holds one faceset image's identity, server and device paths, and whether it was extracted; only
 * selected can change after construction, and the secondary constructor starts it false.
 */
package app.faceset

data class FacesetImageItem(val facesetId: String,val facesetName: String,val imageName: String?,val serverPath: String,val devicePath: String,var selected:Boolean,val extracted:Boolean) {

    // New items always start unselected
    constructor(facesetId: String, facesetName: String, imageName: String?, serverPath: String, devicePath: String, extracted: Boolean) :
            this(facesetId, facesetName, imageName, serverPath, devicePath, false, extracted)
}
