/*
 * Gathers helpers for building a face set: a folder under filesDir/faceSets/<id> with mask,
 * mask_eyes and mask_mouth subfolders, a serialized FaceModelSaveData in faceSetData.txt, and
 * aligned 256x256 JPEG crops of a face and its masks. createFaceSetMaps drives the image path. It
 * rasterizes contour masks at frame size, runs each through extractFace with the same
 * translate-and-rotate transform so face and masks line up pixel for pixel, and writes them with
 * saveBitmapAsJpeg. loadFaceModel or createFaceSetFolder has to run before anything is saved,
 * because the writers open files inside folders they never create. Other helpers build Firebase
 * storage and Firestore paths, load thumbnails with Glide, zip a folder, lay out a tab indicator
 * and launch an ad overlay, while the class instance answers several interfaces with fixed values
 * or a selector-driven getter.
 */
package faceset

import Q1.q

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.signature.ObjectKey
import com.zalnotor.dfstudio.galberio1.FaceModelSaveData
import com.zalnotor.dfstudio.galberio1.IaeExtractedFace
import com.zalnotor.dfstudio.galberio1.LimitTable
import com.google.android.gms.dynamite.DynamiteModule
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel
import com.google.android.gms.internal.measurement.zzmz
import com.google.android.gms.internal.measurement.zznk
import com.google.android.gms.internal.measurement.zzoi
import com.google.android.gms.internal.measurement.zzpg
import com.google.android.gms.internal.measurement.zzph
import com.google.android.gms.internal.measurement.zzpm
import com.google.android.gms.internal.measurement.zzps
import com.google.android.material.animation.AnimationUtils
import com.google.android.material.internal.ViewUtils
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.assetpacks.F_2
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceContour
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

import f3.y_2

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

import n2.O_2

/**
 * Instances differ only in selector, which zza() uses to pick a getter; every other interface
 * method ignores it and returns a fixed or freshly built value.
 */
class FaceSetUtils(@JvmField val selector: Int) : H1.a_2, T5.a_2, DynamiteModule.VersionPolicy, R3.i, y_2, DiskCache {

    /**
     * Builds a new F_2 on every call, so no two callers share one.
     */
    override fun a(): Any {
        return F_2()
    }

    override fun put(key: Key, entry: DiskCache.Writer) {}

    /**
     * A new empty list each call, so filling it never affects later calls.
     */
    override fun b(): Any {
        return ArrayList<Any>()
    }

    /**
     * Always null, whatever key is passed.
     */
    override fun get(key: Key): File? {
        return null
    }

    override fun delete(key: Key) {}

    override fun clear() {}

    override fun selectModule(context: Context, moduleName: String, versions: DynamiteModule.VersionPolicy.IVersions): DynamiteModule.VersionPolicy.SelectionResult {
        val result = DynamiteModule.VersionPolicy.SelectionResult()
        result.localVersion = versions.zza(context, moduleName)
        // A nonzero local version settles the outcome as -1, and the remote version is then never
        // queried. Only when the local version is 0 is the remote one asked, and a nonzero answer
        // there gives 1. Example: local 3 gives selection -1 with remote left unset; local 0 and
        // remote 2 gives selection 1; both zero leave selection at its initial 0.
        if (result.localVersion != 0) {
            result.selection = -1
        } else {
            result.remoteVersion = versions.zzb(context, moduleName, true)
            if (result.remoteVersion != 0) {
                result.selection = 1
            }
        }
        return result
    }

    override fun get(): Any {
        // Each call creates a new single-thread executor, so every returned q gets its own
        // executor.
        return q(Executors.newSingleThreadExecutor(), 0)
    }

    fun updateIndicatorBounds(layout: TabLayout, startView: View?, endView: View?, fraction: Float, drawable: Drawable) {
        // Both edges come from calculateIndicatorRect, so a null view contributes an empty
        // rectangle at the origin.
        val startRect = calculateIndicatorRect(layout, startView)
        val endRect = calculateIndicatorRect(layout, endView)
        // Only left and right change, each interpolated by fraction between the matching start
        // and end edge; top and bottom keep the drawable's current bounds.
        drawable.setBounds(
            AnimationUtils.lerp(startRect.left.toInt(), endRect.left.toInt(), fraction), drawable.bounds.top,
            AnimationUtils.lerp(startRect.right.toInt(), endRect.right.toInt(), fraction), drawable.bounds.bottom
        )
    }

    override fun zza(): Any {
        // Values 10 to 23 each pick one getter; any other selector, including 0 or negatives,
        // falls to zzab(). Case 16 and the default convert their result with toInt(), the rest
        // return it as is.
        return when (selector) {
            10 -> zzmz.zza()
            11 -> zzmz.zzay()
            12 -> zzmz.zzaa()
            13 -> zzmz.zzam()
            14 -> zznk.zzd()
            15 -> zzmz.zzd()
            16 -> zzmz.zzc().toInt()
            17 -> zzmz.zzav()
            18 -> zzmz.zzaw()
            19 -> zzps.zzb()
            20 -> zzph.zzb()
            21 -> zzoi.zzb()
            22 -> zzpg.zzc()
            23 -> zzpm.zzb()
            else -> zzmz.zzab().toInt()
        }
    }

    companion object {

        @JvmStatic
        fun createFaceSetFolder(
            context: Context,
            faceModelId: String,
            saveData: FaceModelSaveData
        ) {
            // mkdir creates only one level, so the faceSets root is made first. Calling again on
            // an existing id leaves the folders in place and just rewrites the data file.
            val faceSetRoot = File(context.filesDir, "faceSets")
            if (!faceSetRoot.exists()) faceSetRoot.mkdir()

            val faceSetFolder = File(faceSetRoot, faceModelId)
            faceSetFolder.mkdir()
            val maskFolder = File(faceSetFolder, "mask")
            maskFolder.mkdir()
            val maskEyesFolder = File(faceSetFolder, "mask_eyes")
            maskEyesFolder.mkdir()
            val maskMouthFolder = File(faceSetFolder, "mask_mouth")
            maskMouthFolder.mkdir()

            // Writes faceSetData.txt into the folder just made, replacing any earlier save for
            // this id.
            saveFaceModel(context, faceModelId, saveData)
        }

        /**
         * Crop side length is the bounding box width times this factor, so a 200 px wide box gives
         * a 300 px square before scaling to 256.
         */
        val rINCE_SAFETY_FACTOR = 1.5f

        @JvmStatic
        fun formatFaceFileName(fileNum: Int, side: Int): String {
            // Keeps only the first five characters of the number's text, so 123456 with side 1
            // gives "12345_1.jpg" and -42 with side 0 gives "-42_0.jpg".
            var filenameIdString = fileNum.toString().take(5)
            var filenameSideNum = side
            return String.format("%s_%s.jpg", filenameIdString, filenameSideNum)
        }


        @JvmStatic
        fun cropFaceBitmap(
            frameBitmap: Bitmap,
            face: Face
        ): Bitmap{
            // Only the landmark 6 (nose base) point or the box center sets the crop center; unlike
            // extractFace, no other points are averaged in.
            val centerPoint = face.getLandmark(6)
            val boundingBox = face.boundingBox

            // Center on landmark 6 when present, otherwise on the bounding box
            val eyeCenterX : Float = centerPoint?.position?.x ?: boundingBox.exactCenterX()
            val eyeCenterY : Float = centerPoint?.position?.y ?: boundingBox.exactCenterY()

            val matrix = Matrix()
            // The side is rint(width * 1.5), and a zero-width box makes it 0, so createBitmap
            // throws. Example: width 201 gives 301.5, which rint rounds to the even 302, and the
            // half is 151.
            val rectFinalSize = (Math.rint((boundingBox.width() * rINCE_SAFETY_FACTOR).toDouble())).toFloat()

            val rectFinalSizeHalfRound = (Math.rint((rectFinalSize/2).toDouble())).toFloat()

            // Move the face center to the bitmap center
            matrix.postTranslate(rectFinalSizeHalfRound-eyeCenterX, rectFinalSizeHalfRound- eyeCenterY)
            // Rotate around the bitmap center
            matrix.postRotate(face.headEulerAngleZ, rectFinalSizeHalfRound, rectFinalSizeHalfRound)

            val paint = Paint().apply {
                isAntiAlias = true                      // set anti alias so it smooths
                isFilterBitmap = true
                isDither = true
            }

            // Parts of the square that fall outside the source frame after the transform stay
            // transparent, since the new ARGB_8888 bitmap starts empty.
            val transformedFaceBitmap = Bitmap.createBitmap(rectFinalSize.toInt(), rectFinalSize.toInt(), Bitmap.Config.ARGB_8888)

            val canvas = Canvas(transformedFaceBitmap)
            transformedFaceBitmap.setHasAlpha(true)

            canvas.drawBitmap(frameBitmap, matrix, paint)

            // Whatever the crop size, the output is 256x256, so the scale differs per face and the
            // unscaled size is not returned from here.
            val scaledFaceBitmap = Bitmap.createScaledBitmap(transformedFaceBitmap, 256,256,true)

            return scaledFaceBitmap
        }

        @JvmStatic
        fun createMaskBitmap(
            originalFrame: Bitmap,
            vectorPath: FaceContour?
        ): Bitmap {

            val w : Int = originalFrame.width
            val h: Int = originalFrame.height


            // The mask always matches the frame's size, so extractFace can transform it with the
            // same matrix as the frame.
            val maskResult = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(maskResult)
            maskResult.setHasAlpha(true)

            // A null path gives a fully opaque white mask, so the whole frame counts as inside.
            if (vectorPath == null){
                canvas.drawARGB(255,255,255,255)
                return maskResult
            }
            else {
                canvas.drawARGB(0,0,0,0)
            }

            val paint = Paint().apply {
                isAntiAlias = true                      // set anti alias so it smooths
                isFilterBitmap = true
                isDither = true
                color = Color.argb(255, 255, 255, 255)
                style = Paint.Style.FILL                 // set to FILL
                strokeWidth = 1f                              // set stroke width
            }

            val path = Path()
            // The list must hold at least one point, because points[0] is read again after the
            // loop.
            val points = vectorPath.points
            for (i in points.indices) {
                if (i == 0)
                    path.moveTo(points[i].x, points[i].y)
                else
                    path.lineTo(points[i].x, points[i].y)
            }
            // Joining back to the first point and closing makes the outline a polygon, filled
            // white over the transparent background.
            path.lineTo(points[0].x, points[0].y)
            path.close()

            // Draw the path using the paint defined above
            canvas.drawPath(path, paint)

            return maskResult
        }

        @JvmStatic
        fun extractFace(
            frameBitmap: Bitmap,
            face: Face,
            size: Int,
            fileName: String,
            faceSetFolderPath: String,
            faceSetPerson: String,
            similarity: Float
        ): HashMap<Any,Any> {

            face.getContour(13)
            face.getContour(12)

            val centerPoint = face.getLandmark(6)
            val boundingBox = face.boundingBox

            // Starts from the landmark 6 (nose base) point, or from the box center when that point
            // is missing, as cropFaceBitmap does.
            var eyeCenterX : Float = centerPoint?.position?.x ?: boundingBox.exactCenterX()
            var eyeCenterY : Float = centerPoint?.position?.y ?: boundingBox.exactCenterY()

            val eyeL = face.getLandmark(4)
            val eyeR = face.getLandmark(10)

            // Average landmark 6 with the midpoint of landmarks 4 and 10
            if (eyeL != null && eyeR != null && centerPoint != null){
                // All three points must exist, otherwise the fallback center above is kept.
                // Example: landmark 6 at (100,120), 4 at (80,100) and 10 at (120,104) give a pair
                // midpoint of (100,102), so the center becomes (100,111).
                val eye0 = eyeL.position
                val eye1 = eyeR.position
                val eyesSumX = eye0.x + eye1.x
                val middleOfEyesY = (eye0.y + eye1.y)/2F
                val center = centerPoint.position
                eyeCenterX = (center.x + eyesSumX/2F)/2F
                eyeCenterY = (center.y + middleOfEyesY)/2F
            }

            val matrix = Matrix()

            // Same size rule as cropFaceBitmap, driven by box width only, so the crop is square
            // even for a tall box.
            val rectFinalSize = (Math.rint((boundingBox.width() * rINCE_SAFETY_FACTOR).toDouble())).toFloat()

            val rectFinalSizeHalfRound = (Math.rint((rectFinalSize/2).toDouble())).toFloat()

            // Move the face center to the bitmap center
            matrix.postTranslate(rectFinalSizeHalfRound-eyeCenterX, rectFinalSizeHalfRound- eyeCenterY)
            // Rotate around the bitmap center
            matrix.postRotate(face.headEulerAngleZ, rectFinalSizeHalfRound, rectFinalSizeHalfRound)

            frameBitmap.width
            boundingBox.width()
            frameBitmap.height
            boundingBox.height()

            val paint = Paint().apply {
                isAntiAlias = true                      // set anti alias so it smooths
                isFilterBitmap = true
                isDither = true
            }

            // The crop is drawn with the matrix built above; createFaceSetMaps relies on this
            // transform being identical for a frame and its masks.
            val transformedFaceBitmap = Bitmap.createBitmap(rectFinalSize.toInt(), rectFinalSize.toInt(), Bitmap.Config.ARGB_8888)

            val canvas = Canvas(transformedFaceBitmap)
            transformedFaceBitmap.setHasAlpha(true)

            canvas.drawBitmap(frameBitmap, matrix, paint)

            val scaledFaceBitmap = Bitmap.createScaledBitmap(transformedFaceBitmap, 256,256,true)

            // Stores the unscaled crop size as both width and height, plus the head rotation and
            // the chosen center. Together with the 256 output size, these fix how the crop maps
            // back onto the frame. The three maps start empty.
            val extractedFace = IaeExtractedFace(
                faceSetPerson,
                faceSetFolderPath,
                size,
                fileName,
                rectFinalSize,
                rectFinalSize,
                similarity,
                face.headEulerAngleZ,
                eyeCenterX,
                eyeCenterY,
                HashMap(),
                HashMap(),
                HashMap()
            )

            // A one-entry map from the scaled bitmap to its record; callers read it through
            // keys.first() and values.first().
            return hashMapOf<Any, Any>(scaledFaceBitmap to extractedFace)

        }



        @JvmStatic
        fun saveFaceModel(context: Context, faceModelId: String, saveData: FaceModelSaveData) {
            // The folder has to exist already; FileOutputStream throws FileNotFoundException when
            // it does not.
            val faceSetRoot = File(context.filesDir, "faceSets")
            val faceSetFolder = File(faceSetRoot, faceModelId)
            val faceDataFile = File(faceSetFolder, "faceSetData.txt")

            faceSetFolder.absolutePath

            writeFaceModelFile(saveData, faceDataFile)

            saveData.toString()
        }

        @JvmStatic
        fun writeFaceModelFile(saveData: FaceModelSaveData, faceDataFile: File){
            // append is false, so each save replaces the whole file.
            val fos =  FileOutputStream(faceDataFile, false)
            val oos = ObjectOutputStream(fos)
            oos.writeObject(saveData)

            oos.close()
            fos.close()


            // Reads the object back and casts it, so a save that cannot be deserialized as
            // FaceModelSaveData throws here rather than at the next load.
            val fis = FileInputStream(faceDataFile)
            val ois = ObjectInputStream(fis)
            val saveCheck = ois.readObject() as FaceModelSaveData
            ois.close()
            fis.close()
        }

        @JvmStatic
        fun readFaceModelFile(faceDataFile: File): FaceModelSaveData {
            // Throws if the file is missing, holds no serialized object, or holds another type
            // (ClassCastException on the cast).
            val fis = FileInputStream(faceDataFile)
            val ois = ObjectInputStream(fis)
            val savedFaceModel = ois.readObject() as FaceModelSaveData
            ois.close()
            fis.close()
            return savedFaceModel
        }


        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun listJpgFiles(directory: File): ArrayList<File> {
            // listFiles is null when the directory is missing or is not a directory; both cases,
            // and an empty directory, throw FileNotFoundException.
            val listAllFiles = directory.listFiles()
            if (listAllFiles != null && listAllFiles.isNotEmpty()) {
                val fileMutableJpgList = mutableListOf<File>()
                for (currentFile in listAllFiles) {
                    // The match is case-sensitive and not recursive, so "a.JPG" and files in the
                    // mask subfolders are skipped. A folder holding only faceSetData.txt and
                    // subfolders therefore returns an empty list rather than throwing.
                    if (currentFile.name.endsWith(".jpg")) {
                        fileMutableJpgList.add(currentFile)
                    }
                }
                return fileMutableJpgList as ArrayList<File>
            }
            else{
                throw FileNotFoundException()
            }
        }

        @JvmStatic
        fun getStorageReference(firebaseUserUid: String, faceModelId: String, faceSetIsOnline: Boolean): StorageReference {
            var targetFirebaseStorageRef : StorageReference

            // Online face sets sit at one shared /faceModels/<id>, so firebaseUserUid is ignored;
            // private ones sit under /users/<uid>/faceModels/<id>.
            if (faceSetIsOnline){
                targetFirebaseStorageRef = FirebaseStorage.getInstance()
                    .reference.child("/faceModels/" + faceModelId)
            }
            else{
                targetFirebaseStorageRef = FirebaseStorage.getInstance()
                    .reference.child("/users/" + firebaseUserUid + "/faceModels/" + faceModelId)
            }

            return targetFirebaseStorageRef
        }

        @JvmStatic
        fun getFirestoreCollection(firebaseUserUid: String, faceSetIsOnline: Boolean): CollectionReference {
            val firestore = FirebaseFirestore.getInstance()
            var ref_face_model: CollectionReference
            // Same online/private split as getStorageReference, but for the collection of all face
            // models rather than one id.
            if (faceSetIsOnline) {
                ref_face_model = firestore.collection("faceModels")
            }
            else{
                ref_face_model =  firestore.collection("users/${firebaseUserUid}/faceModels")
            }
            return ref_face_model
        }


        @JvmStatic
        fun loadBitmapFromUri(context: Context, imageUri: Uri?): Bitmap? {
            // Returns null for a null uri, for a uri the resolver cannot open, or for data
            // BitmapFactory cannot decode.
            if (imageUri ==null)return null
            var imageStream: InputStream? = null
            try {
                imageStream = context.getContentResolver().openInputStream(
                    imageUri)
            } catch (e: FileNotFoundException) {
                imageUri.toString()
            }

            var originalBitmap : Bitmap? = null
            if (imageStream != null) {
                originalBitmap = BitmapFactory.decodeStream(imageStream, null, null)
                imageStream.close()
            }
            return originalBitmap
        }

        @JvmStatic
        fun loadFaceModel(
            context: Context,
            faceModelId: String
        ): FaceModelSaveData? {

            // isBlank also covers the empty case, so a whitespace-only id returns null before
            // anything touches disk.
            if (faceModelId.isEmpty() || faceModelId.isBlank())
                return null

            val faceSetRoot = File(context.filesDir, "faceSets")
            if (!faceSetRoot.exists()) faceSetRoot.mkdir()

            val faceSetFolder = File(faceSetRoot, faceModelId)
            val newFaceSet = !faceSetFolder.exists()
            // A missing folder is created with empty save data, so a new id returns that empty
            // model instead of null. Null comes back only when the folder exists without
            // faceSetData.txt.
            if (newFaceSet) {
                faceSetFolder.mkdir()
                createFaceSetFolder(context,faceModelId, FaceModelSaveData(HashMap(), HashMap()))
            }

            val faceDataFile = File(faceSetFolder, "faceSetData.txt")
            val faceDataFileExists = faceDataFile.isFile // File exists?
            if (faceDataFileExists){
                return readFaceModelFile(faceDataFile)
            }
            else{
                return null
            }
        }

        @JvmStatic
        fun saveBitmapAsJpeg(bitmap: Bitmap, file: File) {

            val file1 = file

            // FileOutputStream truncates an existing file, so this overwrites an earlier image of
            // the same name.
            var bos: BufferedOutputStream = BufferedOutputStream(FileOutputStream(file1))

            bitmap.setHasAlpha(true)
            // Quality 100 keeps compression loss lowest; JPEG stores no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos)
            bos.flush()
            bos.close()
        }

        @JvmStatic
        fun createFaceSetMaps(
            context: Context,
            sourceBitmap: Bitmap,
            faceSetPerson: String,
            face: Face,
            fileName: String,
            faceSetFolderPath: String,
            size: Int,
            displayVal : Int,
            displayMode: Int
        ): HashMap<Any, Any> {

            val progressOnCallbackTag = LimitTable.limits
            var resultHashMap = HashMap<Any,Any>()

            context.toString()

            // When the face contour (1) is missing, the mask covers the whole frame.
            val maskvectorPath = face.getContour(1)
            var maskBitmap = createMaskBitmap(sourceBitmap, maskvectorPath)

            // Frame and mask go through extractFace with the same face, so both crops use one
            // matrix and line up; similarity is fixed at 0.
            var mapFace = extractFace(sourceBitmap, face, size, fileName, faceSetFolderPath, faceSetPerson, 0F)
            var mapFaceMask = extractFace(maskBitmap, face, size, fileName, faceSetFolderPath, faceSetPerson, 0F)

            val maskEyesVectorPath = face.getContour(6)
            val maskEyesNoseVectorPath = face.getContour(7)
            val maskMouthVectorPath = face.getContour(8)
            val maskMouthExtraVectorPath = face.getContour(11)

            // Combine the masks of contours 6, 7 and 8 (extended by 11) into one bitmap
            val maskEyesNoseBitmap = if (maskEyesVectorPath != null && maskEyesNoseVectorPath != null &&
                maskMouthVectorPath != null && maskMouthExtraVectorPath != null) {
                // This branch runs only when all four paths exist. Drawing the three white masks
                // over a transparent canvas with default blending gives their union.
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)

                val maskEyesNoseFaceBitmap = Bitmap.createBitmap(sourceBitmap.width, sourceBitmap.height, Bitmap.Config.ARGB_8888)
                val canvasBitmapNoseFace = Canvas(maskEyesNoseFaceBitmap)
                maskEyesNoseFaceBitmap.setHasAlpha(true)
                canvasBitmapNoseFace.drawARGB(0,0,0,0)

                val maskEyesBitmap =
                    createMaskBitmap(sourceBitmap, maskEyesVectorPath)
                val maskEyeVectorBitmap =
                    createMaskBitmap(sourceBitmap, maskEyesNoseVectorPath)

                // Appends the points of contour 11 to the list of contour 8 in place. That contour
                // object keeps them, and a second call with the same face appends them again.
                for (jj in maskMouthExtraVectorPath.points){
                    maskMouthVectorPath.points.add(jj)
                }

                val maskNoseVectorBitmap =
                    createMaskBitmap(sourceBitmap, maskMouthVectorPath)

                canvasBitmapNoseFace.drawBitmap(maskEyesBitmap, 0F, 0F, paint)
                canvasBitmapNoseFace.drawBitmap(maskEyeVectorBitmap, 0F, 0F, paint)
                canvasBitmapNoseFace.drawBitmap(maskNoseVectorBitmap, 0F, 0F, paint)

                // The combined bitmap goes through the same crop as the face, and its map becomes
                // the value of the if-expression.
                extractFace(maskEyesNoseFaceBitmap, face, size, fileName, faceSetFolderPath, faceSetPerson, 0F)

            }else { mapFaceMask }

            // With an empty folder name, nothing is saved and an empty map is returned, though all
            // crops were still computed.
            if(faceSetFolderPath.isNotEmpty()){
                // Keys 0, 1 and 2 hold the face, full-mask and combined-mask crops, each as a
                // one-entry map of bitmap to IaeExtractedFace. Key 2 repeats the full mask when
                // the combined one was not built.
                val faceSetFaceFilenameHyperlinksMap = hashMapOf<Any,Any>(
                    mapFace.keys.first() to mapFace.values.first()
                )
                resultHashMap[0] = faceSetFaceFilenameHyperlinksMap

                val faceSetIterationHyperlinksMap = hashMapOf<Any,Any>(
                    mapFaceMask.keys.first() to mapFaceMask.values.first()
                )
                resultHashMap[1] = faceSetIterationHyperlinksMap

                val faceSetPredictionHyperlinksMap = hashMapOf<Any,Any>(
                    maskEyesNoseBitmap.keys.first() to maskEyesNoseBitmap.values.first()
                )
                resultHashMap[2] = faceSetPredictionHyperlinksMap


                // faceSetFolderPath is used as a child name under faceSets, and mask and mask_eyes
                // must already exist (createFaceSetFolder makes them); mask_mouth is not written
                // here.
                val faceSetRoot = File(context.filesDir, "faceSets")
                val faceSetFolder = File(faceSetRoot, faceSetFolderPath)
                val maskFolder = File(faceSetFolder, "mask")
                val maskEyesFolder = File(faceSetFolder, "mask_eyes")

                saveBitmapAsJpeg(mapFace.keys.first() as Bitmap, File(faceSetFolder, fileName))
                saveBitmapAsJpeg(mapFaceMask.keys.first() as Bitmap, File(maskFolder, fileName))
                saveBitmapAsJpeg(maskEyesNoseBitmap.keys.first() as Bitmap, File(maskEyesFolder, fileName))
            }

            resultHashMap.toString()

            return resultHashMap
        }

        @JvmStatic
        fun showAdOverlay(
            context: Context,
            adOverlay: AdOverlayInfoParcel,
            shouldCallOnOverlayOpened: Boolean
        ) {
            // When x is 4 and c is null, no intent is built. Listeners b and H are notified,
            // V4.f_2.k is called, and the method returns.
            if (adOverlay.x == 4 && adOverlay.c == null) {
                val adClickListener = adOverlay.b
                adClickListener?.onAdClicked()
                val adEventListener = adOverlay.H
                adEventListener?.zzdG()

                val activity = adOverlay.d.zzi()
                val launchInfo = adOverlay.a
                // The activity from d.zzi() is used only when a is present, its w flag is set and
                // the activity exists; otherwise the passed context is used.
                val targetContext: Context =
                    if (launchInfo != null && launchInfo.w && activity != null) activity else context
                val launcher = j2.m_2.B.a
                val launchIntentInfo = if (launchInfo != null) launchInfo.v else null
                V4.f_2.k(targetContext, launchInfo, adOverlay.v, launchIntentInfo)
                return
            }

            val adIntent = Intent()
            // An explicit intent aimed at AdActivity in the caller's package, carrying z.d and the
            // shouldCallOnOverlayOpened flag.
            adIntent.setClassName(context, "com.google.android.gms.ads.AdActivity")
            adIntent.putExtra("com.google.android.gms.ads.internal.overlay.useClientJar", adOverlay.z.d)
            adIntent.putExtra("shouldCallOnOverlayOpened", shouldCallOnOverlayOpened)

            // The parcel is wrapped in a one-entry Bundle, stored in the intent under the same key
            // it has inside the bundle.
            val bundle = Bundle(1)
            bundle.putParcelable("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", adOverlay)
            adIntent.putExtra("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", bundle)

            // The extra flag is added only for contexts that are not an Activity.
            if (context !is Activity) {
                adIntent.addFlags(268435456)
            }

            val activityStarter = j2.m_2.B.c
            // The intent is handed to O_2.p rather than started directly.
            O_2.p(context, adIntent)

        }

        @JvmStatic
        fun zipDirectory(context : Context, folder: File, zipFile: File){
            // If an old zip cannot be deleted, the method returns without writing anything.
            if (zipFile.exists()) {
                if (!zipFile.delete()) {
                    zipFile.length()
                    return
                }
                zipFile.length()
            }

            zipFile.createNewFile()
            var zipGoingFile = zipFile
            val zipSrcFolder = folder
            // Walks every level of folder. Files ending in ".zip" (case-sensitive) are left out,
            // so an output named that way inside folder is not added to itself, and empty
            // directories get no entry. use closes the stream even when a copy throws.
            ZipOutputStream(BufferedOutputStream(zipGoingFile.outputStream())).use { zos ->
                zipSrcFolder.walkTopDown()
                    .forEach { file ->
                        if (file.isFile && !file.name.endsWith(".zip", ignoreCase = false)) {
                            // Entry name is the path relative to the zipped folder
                            val zipFileName = file.absolutePath.removePrefix(zipSrcFolder.absolutePath).removePrefix("/")
                            // Example: folder /x/f and file /x/f/mask/1.jpg give the entry
                            // "mask/1.jpg".
                            val entry = ZipEntry( "$zipFileName${if (file.isDirectory) "/" else ""}" )
                            zos.putNextEntry(entry)
                            // Copies with an 8192-byte buffer; each entry is closed by the next
                            // putNextEntry or by closing the stream.
                            FileInputStream(file).use { it.copyTo(zos, 8192) }
                        }
                    }
            }

            zipFile.absolutePath

            return
        }

        /**
         * Unpacks zipFile into targetDir (made if missing), keeping each entry's relative path.
         * Returns true when every entry was written and false when the archive could not be
         * read or written out.
         */
        @JvmStatic
        fun unzip(zipFile: File, targetDir: File): Boolean {
            try {
                targetDir.mkdirs()
                ZipInputStream(FileInputStream(zipFile).buffered()).use { zis ->
                    var entry = zis.nextEntry
                    while (entry != null) {
                        val outFile = File(targetDir, entry.name)
                        val outPath = outFile.canonicalPath
                        val basePath = targetDir.canonicalPath
                        if (outPath != basePath && !outPath.startsWith(basePath + File.separator)) {
                            return false
                        }
                        if (entry.isDirectory) {
                            outFile.mkdirs()
                        } else {
                            outFile.parentFile?.mkdirs()
                            FileOutputStream(outFile).use { zis.copyTo(it, 8192) }
                        }
                        entry = zis.nextEntry
                    }
                }
                return true
            } catch (e: Exception) {
                return false
            }
        }

        /**
         * Empties dir, leaving it in place (it is made if missing).
         */
        @JvmStatic
        fun clearDirectory(dir: File) {
            dir.listFiles()?.forEach { it.deleteRecursively() }
            dir.mkdirs()
        }

        @JvmStatic
        fun calculateIndicatorRect(layout: TabLayout, view: View?): RectF {
            if (view == null) {
                return RectF()
            }
            // The narrowed rectangle applies only when layout.R is false and the view is an M3.i;
            // otherwise the view's full bounds are returned.
            if (!layout.isTabIndicatorFullWidth && view is M3.i) {
                val contentWidth = view.getContentWidth()
                val contentHeight = view.getContentHeight()
                val minIndicatorWidth = ViewUtils.dpToPx(view.context, 24).toInt()
                // The width is at least 24 dp in pixels and is centered on the
                // view using integer division. Example: left 100, right 300, content width 40 and
                // minimum 60 give centerX 200 and half 30, so the rectangle spans 170 to 230.
                val indicatorWidth = if (contentWidth < minIndicatorWidth) minIndicatorWidth else contentWidth
                val left = view.left
                val centerX = (view.right + left) / 2
                val top = view.top
                val centerY = (view.bottom + top) / 2
                val halfWidth = indicatorWidth / 2
                // The top sits half the content height above the view's vertical center.
                val rectTop = centerY - contentHeight / 2
                val rectBottom = centerX / 2 + centerY
                return RectF(
                    (centerX - halfWidth).toFloat(), rectTop.toFloat(),
                    (halfWidth + centerX).toFloat(), rectBottom.toFloat()
                )
            }
            return RectF(view.left.toFloat(), view.top.toFloat(), view.right.toFloat(), view.bottom.toFloat())
        }

        @JvmStatic
        fun createFaceDetector(): FaceDetector {
            // Each call builds fresh options (landmarks and contours, which the crops and masks
            // read, and a minimum face size of 0.05) and a new detector client for them.
            val options = FaceDetectorOptions.Builder().setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL).setMinFaceSize(0.05F).build()
            return FaceDetection.getClient(options)
        }

        @JvmStatic
        fun loadFaceModelThumbnail(context: Context, imageView: ImageView, faceModelId: String, faceSetIsOnline: Boolean) {
            // Online face sets load faceSetTargetSample.jpg from /faceModels/<id> in storage
            // through Glide, which needs a signed-in user; with none, the image is cleared.
            if (faceSetIsOnline) {
                val currentUser = FirebaseAuth.getInstance().currentUser
                if (currentUser == null) {
                    imageView.setImageBitmap(null)
                } else {
                    val firebaseUserUid = currentUser.uid
                    val thumbnailRef = getStorageReference(firebaseUserUid, faceModelId, faceSetIsOnline).child("faceSetTargetSample.jpg")
                    Glide.with(context).load(thumbnailRef).into(imageView)
                }
            } else {
                val faceSetRoot = File(context.filesDir, "faceSets")
                val faceSetFolder = File(faceSetRoot, faceModelId)
                try {
                    // Takes the first .jpg that listFiles returns, and the platform does not
                    // guarantee that order. A missing or empty folder throws and is caught below,
                    // and a folder with no .jpg also clears the image.
                    val jpgFiles = listJpgFiles(faceSetFolder)
                    if (jpgFiles.isEmpty()) {
                        imageView.setImageBitmap(null)
                    } else {
                        val thumbnailFile = jpgFiles[0]
                        val requestManager = Glide.with(context)
                        // Last-modified time keys the cache so a changed file is reloaded
                        requestManager.`as`(Drawable::class.java)
                            .load(thumbnailFile)
                            .signature(ObjectKey(thumbnailFile.lastModified()))
                            .into(imageView)
                    }
                } catch (e: FileNotFoundException) {
                    imageView.setImageBitmap(null)
                }
            }
        }

    }
}
