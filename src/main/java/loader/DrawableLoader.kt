/*
 * Folders of the V6 video swap under the app's files folder, and a stream copy. Everything lives in
 * files/video_deepfake_files: the picked source and its trimmed copies, extracted_frames (the video's
 * frames), extracted_faces (the faces cut from them, with mask/ and mask_eyes/), swapped_faces (the
 * model's output faces), merged_frames (the frames with the swapped faces composited, which are
 * merged back into the video) and temp. The callers name the same folders in several ways; each
 * name below returns its folder without creating it.
 */
package loader

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream

object DrawableLoader {

    @JvmStatic
    fun getVideoDirectory(context: Context): File = File(context.filesDir, "video_deepfake_files")

    @JvmStatic
    fun getVideoFilesFolder(context: Context): File = getVideoDirectory(context)

    @JvmStatic
    fun outputDir(context: Context): File = getVideoDirectory(context)

    @JvmStatic
    fun getFramesDirectory(context: Context): File = File(getVideoDirectory(context), "extracted_frames")

    @JvmStatic
    fun getFramesDir(context: Context): File = getFramesDirectory(context)

    @JvmStatic
    fun framesDir(context: Context): File = getFramesDirectory(context)

    @JvmStatic
    fun sourceFramesDir(context: Context): File = getFramesDirectory(context)

    @JvmStatic
    fun getImageDir(context: Context): File = getFacesDir(context)

    @JvmStatic
    fun getFacesDir(context: Context): File = File(getVideoDirectory(context), "extracted_faces")

    @JvmStatic
    fun getExtractedFacesDir(context: Context): File = getFacesDir(context)

    @JvmStatic
    fun getExtractedFacesFolder(context: Context): File = getFacesDir(context)

    @JvmStatic
    fun getFaceSetDir(context: Context): File = getFacesDir(context)

    @JvmStatic
    fun swapWorkDir(context: Context): File = getFacesDir(context)

    @JvmStatic
    fun swappedFacesDir(context: Context): File = File(getVideoDirectory(context), "swapped_faces")

    @JvmStatic
    fun mergedFramesDir(context: Context): File = File(getVideoDirectory(context), "merged_frames")

    @JvmStatic
    fun swappedFramesDir(context: Context): File = mergedFramesDir(context)

    @JvmStatic
    fun swapFramesDir(context: Context): File = mergedFramesDir(context)

    @JvmStatic
    fun swapOutputDir(context: Context): File = mergedFramesDir(context)

    @JvmStatic
    fun swapResultsDir(context: Context): File = mergedFramesDir(context)

    @JvmStatic
    fun getCacheDirectory(context: Context): File = File(getVideoDirectory(context), "temp")

    @JvmStatic
    fun getTempDir(context: Context): File = getCacheDirectory(context)

    /**
     * Copies the whole input into the output in chunks of bufferSize bytes and closes both.
     */
    @JvmStatic
    fun copyStream(input: InputStream, output: OutputStream, bufferSize: Int) {
        input.use { inp ->
            output.use { out ->
                inp.copyTo(out, bufferSize)
                out.flush()
            }
        }
    }
}
