/*
 * Gathers static helpers for several callers. Signal builders turn ad-related views into
 * JSONObjects: sizes and offsets go through DisplayUnits' density converter, and optional fields
 * are switched on by flags read from SettingsHolder. A group of recursive functions rewrites a
 * Filter tree into disjunctive normal form; toDisjunctiveNormalForm drives flattenFilter,
 * combineFilters and distributeFilter, and each of them calls validateFilter first. Model helpers
 * build an Interpreter from files/models with loadInterpreter, feed it checkpoint paths with
 * restoreCheckpoints, and run it on bitmaps prepared by bitmapToTensorBuffer in
 * inferPredictedBitmap. No field is kept between calls; the only shared state read is the
 * SettingsHolder, DisplayUnits and AdsGlobals singletons.
 */
package app.signals

import android.app.KeyguardManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import app.tasks.CompositeFilter
import app.tasks.FieldFilter
import app.tasks.Filter
import app.tasks.KeyFieldFilter
import app.util.DocumentValue

import com.google.android.gms.internal.ads.zzbbw
import com.google.android.gms.internal.ads.zzfel
import com.google.android.gms.internal.ads.zzfui
import com.google.android.gms.internal.ads.zzfvh
import com.google.firebase.firestore.core.CompositeFilter.Operator as CompositeOperator
import com.google.firebase.firestore.core.FieldFilter.Operator as FieldOperator

import app.ads.AdsGlobals

import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.nio.FloatBuffer
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashMap

import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.support.common.ops.NormalizeOp
import org.tensorflow.lite.support.image.ImageProcessor
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.image.ops.ResizeOp
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer
import org.json.JSONException
import org.json.JSONObject

import app.adconfig.DisplayUnits
import app.adconfig.SettingsHolder
import app.adutil.LockScreenChecker
import app.adutil.WarningLogger
import app.adclient.FirestoreLogger
import app.checks.Preconditions
import app.media.ScanOptions
import app.sessions.Channel
import app.sessions.Session
import app.sessions.SessionConfig

/**
 * Subclasses supply only the session and channel callbacks declared below. Every concrete helper
 * lives in the companion object and is called without an instance.
 */
abstract class SignalUtils {
    abstract fun onRemoveKeys(keys: Set<Any?>?)

    abstract fun onThreadAssigned(channel: Channel?, thread: Thread?)

    abstract fun isEquivalent(session: Session, first: Any?, second: Any?): Boolean

    abstract fun onChannelUpdated(channelOld: Channel?, channelNew: Channel?)

    abstract fun isSameChannel(session: Session, channelOld: Channel?, channelNew: Channel?): Boolean

    abstract fun isConfigCompatible(session: Session, config1: SessionConfig?, config2: SessionConfig?): Boolean

    companion object {
        /**
         * Returns null when no handler is given. Otherwise it returns a dynamic proxy loaded by
         * SignalUtils' class loader that implements only c and routes every call to the handler.
         * java.lang.reflect.Proxy throws IllegalArgumentException when c is not an interface.
         */
        fun createProxy(c: Class<*>, invocationHandler: InvocationHandler?): Any? {
            return if (invocationHandler == null) {
                null
            } else c.cast(
                Proxy.newProxyInstance(
                    SignalUtils::class.java.classLoader,
                    arrayOf<Class<*>>(c),
                    invocationHandler
                )
            )
        }

        /**
         * Turns an exclusive end into the inclusive end IntRange expects, so (0, 5) becomes
         * IntRange(0, 4, 1). An end of Int.MIN_VALUE would wrap around when decremented, so that
         * case returns IntRange.EMPTY instead.
         */
        fun toExclusiveRange(start: Int, endEx: Int): IntRange {
            return if (endEx <= Int.MIN_VALUE) {
                IntRange.EMPTY
            } else IntRange(start, endEx - 1)
        }

        /**
         * The message comes before the condition, the reverse of the usual order. A false b throws
         * IllegalArgumentException carrying errorMessage, which may be null.
         */
        fun checkArgument(errorMessage: String?, b: Boolean) {
            if (!b) {
                throw IllegalArgumentException(errorMessage)
            }
        }

        /**
         * Zero passes; only negative values throw, and the exception carries no message.
         */
        fun checkNonNegative(i: Int) {
            if (i < 0) {
                throw IllegalArgumentException()
            }
        }

        /**
         * Throws NullPointerException with the given message when o is null and does nothing
         * otherwise.
         */
        fun checkNotNull(o: Any?, errorMessage: String?) {
            if (o == null) {
                throw NullPointerException(errorMessage)
            }
        }

        /**
         * With a null view the result is an empty JSONObject. Otherwise it reports whether
         * LockScreenChecker allows the view on the lock screen and whether the keyguard is
         * currently locked.
         */
        fun getLockScreenSignals(context: Context?, view: View?): JSONObject {
            val json = JSONObject()
            if (view != null) {
                try {
                    AdsGlobals.instance.lockScreenChecker
                    json.put(
                        "can_show_on_lock_screen",
                        LockScreenChecker.canShowOnLockScreen(view)
                    )
                    // The value is false when context is null, or when the "keyguard" system
                    // service is missing or is not a KeyguardManager. The safe call plus the
                    // comparison with true turns a null into false.
                    json.put(
                        "is_keyguard_locked",
                        context != null && (context.getSystemService("keyguard") as? KeyguardManager)?.isKeyguardLocked == true
                    )
                } catch (e: JSONException) {
                    // Only JSON failures are caught here, so the returned object may hold the
                    // first key without the second.
                    FirestoreLogger.logMessage("Unable to get lock screen information")
                }
            }
            return json
        }

        /**
         * Maps a LayoutParams dimension to a code: WRAP_CONTENT (-2) gives 4, MATCH_PARENT (-1)
         * gives 3, and any explicit size gives 2. Callers subtract 1, so the reported values are
         * 3, 2 and 1.
         */
        fun getLayoutType(layout: Int): Int {
            return if (layout != -2) if (layout != -1) 2 else 3 else 4
        }

        /**
         * Examples traced through the code: "a/b/c" gives "a/b", "a" gives "", "/a" gives "/"
         * because the root slash is kept, and "/" alone gives "" because nothing follows the root.
         */
        fun getParentPath(path: String): String {
            val lastSlashIndex = path.lastIndexOf(File.separatorChar)
            //  Look at everything up to the last '/', ensuring the root slash isn't trimmed.
            // Ignore the root slash, if present.
            val rootLen = if (path.length == 0 || path[0] != '/') 0 else 1

            // If there is no slash past the root, return the root or an empty string.
            if (lastSlashIndex < rootLen) {
                // The root is returned only when something follows it; otherwise the empty string
                // is returned.
                return if (rootLen > 0 && path.length > rootLen) {
                    path.substring(0, rootLen)
                } else ""
            }

            // Trim everything from the last slash.
            return path.substring(0, lastSlashIndex)
        }

        /**
         * Collects the direct children whose name ends in ".jpg". A directory that cannot be
         * listed, is not a directory, or is empty makes this throw FileNotFoundException instead
         * of returning an empty list.
         */
        fun listJpegFiles(aDirectory: File?): ArrayList<File> {
            val directoryListing: Array<File>?
            val jpegFiles = ArrayList<File>()
            if (aDirectory != null) directoryListing = aDirectory.listFiles() else directoryListing = null
            if (directoryListing != null && !directoryListing.isEmpty()) {
                for (childFile in directoryListing!!) {
                    // The suffix test is case-sensitive, so "photo.JPG" and "photo.jpeg" are left
                    // out.
                    if (childFile.getName().endsWith(".jpg")) {
                        jpegFiles.add(childFile)
                    }
                }
            } else {
                aDirectory!!.getAbsolutePath()
                aDirectory.exists()
                throw FileNotFoundException()
            }
            return jpegFiles
        }

        /**
         * Resizes the bitmap to width×height and then normalizes it from 0..255 to 0..1,
         * wrapping the result in a FLOAT32 TensorImage. It returns the resulting buffer, which
         * inferPredictedBitmap copies into the interpreter's input.
         */
        fun bitmapToTensorBuffer(bitmap: Bitmap, width: Int, height: Int): TensorBuffer {
            val transforms = ImageProcessor.Builder()
            transforms.add(ResizeOp(height, width, ResizeOp.ResizeMethod.BILINEAR))
            val normalization = NormalizeOp(0f, 255f)
            transforms.add(normalization)

            val processor = transforms.build()
            val tensorImg = TensorImage(DataType.FLOAT32)
            tensorImg.load(bitmap)
            var tensor: Any? = tensorImg
            // The operators run in the order they were added to the pipeline: resize first, then
            // normalize. Each one takes the previous result, so changing the order changes the
            // values fed to the model.
            tensor = processor.process(tensor as TensorImage)
            return (tensor as TensorImage).getTensorBuffer()
        }

        /**
         * Runs the same resize-and-normalize pipeline on the image and on the mask. It then packs
         * the two into one float array with four values per pixel. Both buffers are read as three
         * floats per pixel, so each must hold at least width*height*3 values.
         */
        fun buildMaskedInput(bitmap: Bitmap, mask: Bitmap, width: Int, height: Int): FloatArray {
            val transforms = ImageProcessor.Builder()
            transforms.add(ResizeOp(height, width, ResizeOp.ResizeMethod.BILINEAR))
            val normalization = NormalizeOp(0f, 255f)
            transforms.add(normalization)

            val appTransforms = transforms.build()

            // Tensor image.
            val tensorImg = TensorImage(DataType.FLOAT32)
            tensorImg.load(bitmap)
            var tensor: Any = tensorImg
            tensor = appTransforms.process(tensor as TensorImage)
            // Mask.
            val tensorMask = TensorImage(DataType.FLOAT32)
            tensorMask.load(mask)
            var maskTensor: Any = tensorMask
            maskTensor = appTransforms.process(maskTensor as TensorImage)

            val rTensor = (tensor as TensorImage).getTensorBuffer().getFloatArray()
            val maskTensorData = (maskTensor as TensorImage).getTensorBuffer().getFloatArray()

            // Interleave the three image channels with the first mask channel.
            val array = FloatArray(width * height * 4)
            var j = 0
            // Example for width 2 and height 1: the output is [r0, g0, b0, m0, r1, g1, b1, m1].
            // Each pixel's three image values are followed by one mask value, and j advances by 4
            // per pixel.
            for (i in 0 until width * height) {
                array[j] = rTensor[i * 3]
                array[j + 1] = rTensor[i * 3 + 1]
                array[j + 2] = rTensor[i * 3 + 2]
                // Only the first of the mask's three values per pixel is kept; the other two are
                // dropped.
                array[j + 3] = maskTensorData[i * 3]
                j += 4
            }

            return array
        }

        /**
         * Runs the interpreter's "infer" signature on the target bitmap, and on the source bitmap
         * when the model takes one. It returns the output map with "predicted_target" replaced by
         * an ARGB_8888 bitmap built from the predicted floats.
         */
        fun inferPredictedBitmap(interpreter: Interpreter, targetBitmap: Bitmap, sourceBitmap: Bitmap): HashMap<String, Any> {
            var sourceAvailable = true
            //Check if source input is required for the model
            try{
                // This call is a probe. If the lookup throws for "source_truth", the source input is
                // treated as absent, and every later source buffer and map entry is skipped.
                interpreter.getInputTensorFromSignature("source_truth", "infer")
            }catch(e: Exception){
                sourceAvailable = false
            }

            // The code takes the values at indices 1, 2 and 3 of the input's shape as height, width
            // and channels. All buffers below are sized width*height*channels from them.
            val inputTensor = interpreter.getInputTensorFromSignature("target_truth", "infer")
            // Create Float Buffer to Store Input Data
            val width = inputTensor.shape()[2]
            val height = inputTensor.shape()[1]
            val channels = inputTensor.shape()[3]
            // The source buffer is allocated even when no source is used; it is then simply never
            // filled or passed.
            val inputBufferFloatTarget = FloatBuffer.allocate(width*height*channels)
            val inputBufferFloatSource = FloatBuffer.allocate(width*height*channels)

            // Load Target and Source into float buffer
            val inputBufferTargetFloat = SignalUtils.bitmapToTensorBuffer(targetBitmap, width, height)
            // put requires the transformed image to have at most width*height*channels floats; a
            // larger array makes FloatBuffer.put throw BufferOverflowException.
            inputBufferFloatTarget.put(inputBufferTargetFloat.getFloatArray())

            if(sourceAvailable){
                val inputBufferSourceFloat = SignalUtils.bitmapToTensorBuffer(sourceBitmap, width, height)
                inputBufferFloatSource.put(inputBufferSourceFloat.getFloatArray())
            }
            // After put, the position sits at the end of the data. Rewinding lets the interpreter
            // read from index 0; without it the input would look empty.
            inputBufferFloatTarget.rewind()
            if(sourceAvailable){
                inputBufferFloatSource.rewind()
            }

            // Create HashMaps
            val inputTensors = HashMap<String, Any>()
            // The map keys must match the input names of the "infer" signature; the source key is
            // added only when the probe above succeeded.
            inputTensors.put("target_truth", inputBufferFloatTarget)
            if(sourceAvailable){
                inputTensors.put("source_truth", inputBufferFloatSource)
            }
            val outputTensors = HashMap<String, Any>()
            val outputBufferFloatTarget = FloatBuffer.allocate(width*height*channels)
            val outputBufferFloatSource = FloatBuffer.allocate(width*height*channels)
            // Output buffers are pre-sized to the same shape as the inputs, so a model whose
            // outputs have a different size would not fit them.
            outputTensors.put("predicted_target", outputBufferFloatTarget)
            if(sourceAvailable){
                outputTensors.put("predicted_source", outputBufferFloatSource)
            }

           // The interpreter writes the predicted values into the FloatBuffers held in
           // outputTensors.
           interpreter.runSignature(inputTensors, outputTensors, "infer")
            outputBufferFloatTarget.rewind()
            if(sourceAvailable){
                outputBufferFloatSource.rewind()
            }
           // FloatBuffer.allocate makes a heap buffer, so array() returns its backing array, which
           // already holds the written floats.
           val predImgFloat = outputBufferFloatTarget!!.array()
           val outputImg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
           val pix = IntArray(width*height)
           // Alpha starts at 255 and changes only when the model outputs four channels, so
           // three-channel output gives opaque pixels.
           var b = 255; var r = 255; var g = 255; var a = 255;
           var count = 0;
           // count walks the flat array pixel by pixel, advancing by channels each time. With four
           // channels the values are read in the order a, r, g, b; with three, in the order r, g,
           // b.
           for(i in 0..(width * height - 1)){
               if(channels == 4){
                   // When channels is 4, the alpha float is read first and clamped the same way as
                   // the colour values.
                   a = (predImgFloat[count]*255).toInt(); count++
                   if(a<0){a=0}else if(a>255){a=255}
               }
               // Each float is scaled by 255, truncated toward zero and clamped. For example, 0.5
               // gives 127, 1.2 gives 306 and then 255, and -0.1 gives -25 and then 0.
               r = (predImgFloat[count]*255).toInt(); count++
               if(r<0){r=0}else if(r>255){r=255}
               g = (predImgFloat[count]*255).toInt(); count++;
               if(g<0){g=0}else if(g>255){g=255}
               b = (predImgFloat[count]*255).toInt(); count++;
               if(b<0){b=0}else if(b>255){b=255}
               // Color.argb packs the four clamped bytes into one ARGB int for this pixel.
               pix[i] = Color.argb(a, r, g, b)
           }
           // The stride equals width because pix holds rows back to back with no padding.
           outputImg.setPixels(pix,0,width,0,0,width,height)
           // Only the target entry becomes a Bitmap. "predicted_source", when present, stays a raw
           // FloatBuffer in the returned map.
           outputTensors["predicted_target"] = outputImg
           return outputTensors
       }

        /**
         * Draws orig rotated and shifted onto a canvas of the same size, then onto a square canvas
         * of side width*scale with optional mirroring, and finally rescales the result back to the
         * original width×height.
         */
        fun rotateAndScale(orig: Bitmap, angle: Float, ty: Float, scale: Float, flip: Int): Bitmap {
            val width = orig.width
            val height = orig.height
            // Rotate around the center, then translate.
            val mtx = Matrix()
            // The pivot is the centre rounded to whole pixels, so a 101-pixel-wide bitmap pivots
            // at x = 50.0 (rint(50.5) rounds to even) rather than 50.5.
            mtx.postRotate(
                angle,
                Math.rint(width / 2.0).toFloat(),
                Math.rint(height / 2.0).toFloat()
            )
            // The shift is (ty-1) times each dimension. For example, ty = 1 gives no shift, and ty
            // = 0.9 on a 100×80 bitmap shifts by (-10, -8).
            mtx.postTranslate(ty * width - width, ty * height - height)

            // Apply antialiasing.
            val paint = Paint()
            // Anti-aliasing, bitmap filtering and dithering smooth the edges produced by
            // non-right-angle rotation and scaling in both draws.
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            paint.isDither = true

            // Rotate copy into bitmap.
            var bmap2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            // Parts that rotate outside the width×height canvas are clipped here, before any
            // scaling.
            val c = Canvas(bmap2)
            c.drawBitmap(orig, mtx, paint)

            // Translate back and scale.
            val mtx2 = Matrix()
            // Both sides of the square canvas derive from width only. For a 100×80 bitmap with
            // scale 1.2, orgscale is 120 and the canvas is 120×120.
            val orgscale = width * scale
            // Centres the copy on the larger canvas. In the 100×80, scale 1.2 example the offsets
            // are (10, 20).
            mtx2.postTranslate(((orgscale - width) / 2).toFloat(), ((orgscale - height) / 2).toFloat())
            // Only the value 1 mirrors horizontally. The mirror pivots on the original centre
            // after the centring shift, and any other value leaves the image unflipped.
            if (flip == 1) {
                mtx2.postScale(
                    -1f,
                    1f,
                    Math.rint(width / 2.0).toFloat(),
                    Math.rint(height / 2.0).toFloat()
                )
            }

            // Draw the translated copy into the scaled output.
            var bmap3 = Bitmap.createBitmap(
                orgscale.toInt(),
                orgscale.toInt(),
                Bitmap.Config.ARGB_8888
            )
            val scalec = Canvas(bmap3)
            bmap2!!.setHasAlpha(true)
            scalec.drawBitmap(bmap2!!, mtx2, paint)
            // Filtered scaling brings the square canvas back to width×height, so a non-square
            // input gets squeezed along one axis.
            bmap3 = Bitmap.createScaledBitmap(bmap3, width, height, true)
            return bmap3
        }


        /**
         * Builds one JSON entry per asset id with its frame and visible bounds relative to
         * parentView, and for TextViews their text style. The media view entry "3010" also gets
         * flag-gated extras. With a null map or a null parent the result is empty.
         */
        fun getAssetViewsSignals(
            context: Context?,
            assetIdsToViews: Map<String?, WeakReference<View?>?>?,
            assetsToClickableViews: Map<String?, Any?>?,
            parentView: View?,
            scaleType: ImageView.ScaleType?
        ): JSONObject {
            val jsonObject = JSONObject()
            if (assetIdsToViews != null && parentView != null) {
                // The parent's screen position is read once and subtracted from every asset's
                // position, so x and y are offsets inside the ad view.
                val adViewCoords = IntArray(2)
                parentView.getLocationOnScreen(adViewCoords)
                for ((key, value) in assetIdsToViews) {
                    // Assets whose weak reference has already been cleared are left out of the
                    // result entirely.
                    val assetView = value!!.get()
                    if (assetView != null) {
                        val viewCoords = IntArray(2)
                        assetView.getLocationOnScreen(viewCoords)
                        val jsonView = JSONObject()
                        val frameJson = JSONObject()
                        try {
                            // Sizes use the measured dimensions, so they are zero for a view that
                            // has not yet been measured.
                            frameJson.put("width", DisplayUnits.instance.densityConverter.convert(context, assetView.measuredWidth))
                            frameJson.put("height", DisplayUnits.instance.densityConverter.convert(context, assetView.measuredHeight))
                            frameJson.put("x", DisplayUnits.instance.densityConverter.convert(context, viewCoords[0] - adViewCoords[0]))
                            frameJson.put("y", DisplayUnits.instance.densityConverter.convert(context, viewCoords[1] - adViewCoords[1]))
                            frameJson.put("relative_to", "ad_view")

                            jsonView.put("frame", frameJson)

                            val visSizeRect = Rect()
                            // getLocalVisibleRect returns false when no part of the view is
                            // visible. In that case a zero-size box is placed at the asset's
                            // offset so the "visible_bounds" key is always present.
                            if (assetView.getLocalVisibleRect(visSizeRect)) {
                                val visibleBoundsJson = rectToJson(context, visSizeRect)
                                jsonView.put("visible_bounds", visibleBoundsJson)
                            } else {  // Asset has been removed from UI
                                val visibleBoundsRect = JSONObject()
                                visibleBoundsRect.put("width", 0)
                                visibleBoundsRect.put("height", 0)
                                visibleBoundsRect.put("x", DisplayUnits.instance.densityConverter.convert(context, viewCoords[0] - adViewCoords[0]))
                                visibleBoundsRect.put("y", DisplayUnits.instance.densityConverter.convert(context, viewCoords[1] - adViewCoords[1]))
                                visibleBoundsRect.put("relative_to", "ad_view")
                                jsonView.put("visible_bounds", visibleBoundsRect)
                            }
                            // Only add these fields if this is the mediaview.
                            if (key == "3010") {
                                // Each of these blocks is switched on by its own Boolean flag from
                                // SettingsHolder; a flag value that is not a Boolean makes the
                                // cast throw.
                                if (SettingsHolder.instance.flags.zza(zzbbw.zzhe) as Boolean) {
                                    jsonView.put(
                                        "mediaview_graphics_matrix",
                                        assetView.getMatrix().toShortString()
                                    )
                                }
                                if (SettingsHolder.instance.flags.zza(zzbbw.zzhf) as Boolean) {
                                    val p = assetView.getLayoutParams()
                                    // getLayoutType minus 1 reports 3 for WRAP_CONTENT, 2 for
                                    // MATCH_PARENT and 1 for a fixed size.
                                    jsonView.put("view_width_layout_type", getLayoutType(p.width) - 1)
                                    jsonView.put("view_height_layout_type", getLayoutType(p.height) - 1)
                                }
                                if (SettingsHolder.instance.flags.zza(zzbbw.zzhg) as Boolean) {
                                    // Collects view ids from the asset upward. For example, an
                                    // asset with id 5 inside a parent with id 7 inside a root
                                    // without an id gives "5/7/-1".
                                    val parentVHList: MutableList<Int?> = ArrayList<Int?>()
                                    parentVHList.add(assetView.getId())
                                    var next = assetView.getParent()
                                    // The walk stops at the first parent that is not a View, such
                                    // as the window root, so every id in the path belongs to a
                                    // View.
                                    while (next is View) {
                                        parentVHList.add((next as View).getId())
                                        next = next.parent
                                    }
                                    jsonView.put(
                                        "view_path",
                                        TextUtils.join("/", parentVHList)
                                    )
                                }
                                if (scaleType != null) {
                                    // The ordinal depends on the declaration order of
                                    // ImageView.ScaleType, so reordering that enum would change
                                    // the reported value.
                                    jsonView.put("mediaview_scale_type", scaleType.ordinal)
                                }
                            }
                            // Only add these fields if this is a text view
                            if (assetView is TextView) {
                                // Text colour is the current ARGB int, and font size is in pixels
                                // as returned by getTextSize.
                                jsonView.put("text_color", assetView.currentTextColor)
                                jsonView.put("font_size", assetView.textSize)
                                jsonView.put("text", assetView.getText())
                            }
                            // An asset counts as clickable only if its id is also a key of the
                            // clickable map and the view itself is clickable.
                            jsonView.put(
                                "is_clickable",
                                assetsToClickableViews != null &&
                                        assetsToClickableViews.containsKey(key) &&
                                        assetView.isClickable()
                            )
                            jsonObject.put(key, jsonView)
                        } catch (jsone: JSONException) {
                            // A JSON failure drops only this asset's entry; the loop continues
                            // with the remaining assets.
                            FirestoreLogger.logMessage(
                                    "Unable to get asset views information"
                            )
                        }
                    }
                }
            }
            return jsonObject
        }

        /**
         * Reports whether view sits inside scrolling content. A flag chooses between looking for a
         * ScrollView ancestor and looking for an AdapterView ancestor that knows the view's
         * position. Any exception leaves the JSONObject empty.
         */
        fun getScrollViewSignals(view: View?): JSONObject {
            // Default return value used if there is an error in the process of retrieval
            val jsonObject = JSONObject()
            if (view != null) {
                try {
                    // The flag is cast to Boolean. When it is true, only ScrollView ancestors
                    // count and AdapterView is not checked; when it is false, the reverse holds.
                    if (SettingsHolder.instance.flags.zza(zzbbw.zzhd) as Boolean) {
                        AdsGlobals.instance.lockScreenChecker
                        var parent = view.getParent()
                        // Climbs the parent chain until a ScrollView is found or the chain ends; a
                        // non-null parent afterward means one was found.
                        while (parent != null && parent !is ScrollView) {
                            parent = parent.getParent()
                        }
                        jsonObject.put(
                            "contained_in_scroll_view",
                            parent != null
                        )
                    } else {
                        AdsGlobals.instance.lockScreenChecker
                        var parent = view.getParent()
                        while (parent != null && parent !is AdapterView<*>) {
                            parent = parent.getParent()
                        }
                        // Being under an AdapterView is not enough. The view must also map to a
                        // valid adapter position, otherwise the result is -1 and the flag is
                        // false.
                        val adapterViewPosition =
                            if (parent == null) -1 else (parent as AdapterView<*>).getPositionForView(
                                view
                            )
                        // AdapterView.INVALID_POSITION is -1
                        jsonObject.put(
                            "contained_in_scroll_view",
                            adapterViewPosition != AdapterView.INVALID_POSITION
                        )
                    }
                } catch (jsone: java.lang.Exception) {
                    // Do nothing, leaving default values
                }
            }
            return jsonObject
        }

        /**
         * Returns a JSONObject with the asset id and a "click_point" holding the view-relative x,
         * y and the screen-relative start_x, start_y. The only case that returns null is failure
         * to create the outer object itself.
         */
        fun getClickSignals(assetId: String?, context: Context, click_screen: Point?, click_view: Point?): JSONObject? {
            var clickSignals: JSONObject? = null
            try {
                clickSignals = JSONObject()
                var clickPoint: JSONObject? = null
                try {
                    val point = JSONObject()
                    // A null click_view or click_screen throws NullPointerException. That is not a
                    // JSONException, so it skips the inner catch, the outer catch logs it, and the
                    // result is an empty object without "asset_id".
                    point.put("x", DisplayUnits.instance.densityConverter.convert(context, click_view!!.x))
                    point.put("y", DisplayUnits.instance.densityConverter.convert(context, click_view!!.y))
                    point.put("start_x", DisplayUnits.instance.densityConverter.convert(context, click_screen!!.x))
                    point.put("start_y", DisplayUnits.instance.densityConverter.convert(context, click_screen!!.y))
                    clickPoint = point
                } catch (e: JSONException) {
                    FirestoreLogger.logError(
                            "Error occurred while putting signals into JSON object.",
                        e
                    )
                }
                // JSONObject.put with a null value removes the key, so after an inner JSON failure
                // the result carries "asset_id" but no "click_point".
                clickSignals.put("click_point", clickPoint)
                clickSignals.put("asset_id", assetId)
            } catch (e: Exception) {
                FirestoreLogger.logError(
                        "Error occurred while grabbing click signals.",
                    e
                )
            }
            return clickSignals
        }

        /**
         * Builds wrap-content window params at position (0, 0) with a transparent pixel format,
         * application window type and top-start gravity. The window flags come from an Int setting
         * in SettingsHolder.
         */
        fun createOverlayLayoutParams(): WindowManager.LayoutParams {
            val layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, 0, 0,
                PixelFormat.TRANSPARENT
            )
            layoutParams.flags = SettingsHolder.instance.flags.zza(zzbbw.zzhj) as Int
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION
            layoutParams.gravity = Gravity.TOP or Gravity.START
            return layoutParams
        }


        /**
         * Example traced through the code: (a|b)&c has DNF terms a|b and c. The conjunction is not
         * in DNF, so it is combined pairwise; distributeFilter then turns c with a|b into
         * (c&a)|(c&b). Each recursion level first rewrites its children, so the input depth bounds
         * the stack depth.
         */
        fun toDisjunctiveNormalForm(filter: Filter): Filter {
            validateFilter(filter)
            if (filter is FieldFilter) {
                // FieldFilter consists of single term.
                return filter
            }
            // A composite filter with a single term is converted through that term.
            if (filter.getFilters().size == 1) {
                // Unwrapping a single-term composite keeps its operator from appearing in the
                // output, since one term means the same under AND or OR.
                val term: Filter = filter.getFilters()[0]!!
                return toDisjunctiveNormalForm(term)
            }
            // From this point on the composite filter contains at least 2 terms.

            //  1. Convert all terms within the compositeFilter to DNF.
            val terms: MutableList<Filter> = ArrayList<Filter>()
            // Every term is converted before combining, so the pairwise step below only ever sees
            // DNF operands.
            for (term in filter.getFilters()) {
                terms.add(toDisjunctiveNormalForm(term))
            }
            //  2. Form a new CompositeFilter from the DNF terms.
            val compositeFilter = flattenFilter(CompositeFilter(terms, (filter as CompositeFilter).operator))
            // When flattening alone reaches DNF, for example a|(b&c), the tree is returned without
            // distribution.
            if (isDnfForm(compositeFilter)) {
                return compositeFilter
            } else {
                // Reaching this branch implies a conjunction with at least two terms: a field
                // filter, a disjunction of DNF terms or a single term would already have passed
                // isDnfForm. The asserts check those assumptions rather than handle them.
                Preconditions.hardAssert(compositeFilter is CompositeFilter, "field filters are already in DNF form.")
                val conjunction = compositeFilter as CompositeFilter
                Preconditions.hardAssert(
                    conjunction.isConjunction(),
                    "Disjunction of filters all of which are already in DNF form is itself in DNF form."
                )
                Preconditions.hardAssert(
                    conjunction.getFilters().size > 1,
                    "Single-filter composite filters are already in DNF form."
                )

                //  3. Combine the terms pairwise.
                var result: Filter
                // Folds the terms from left to right. For example, t0&t1&t2 becomes
                // combine(combine(t0, t1), t2), and each fold result is flattened before the next
                // step.
                result = conjunction.getFilters()[0]!!
                for (i in 1 until conjunction.getFilters().size) {
                    result = combineFilters(result, conjunction.getFilters()[i]!!)
                }
                return result
            }
        }

        /**
         * True for a single field filter, for an AND of field filters only, or for an OR whose
         * every term is either a field filter or such a flat AND. For example, a|(b&c) passes
         * while a&(b|c) fails.
         */
        fun isDnfForm(filter: Filter): Boolean {
            if (filter is FieldFilter) {
                return true
            }
            // A conjunction of field filters is already in DNF form.
            if (isFlatConjunction(filter)) {
                return true
            }
            // Otherwise DNF form is a disjunction of FieldFilters and conjunctions of FieldFilters.
            if (filter is CompositeFilter) {
                // Reference equality is enough here because the operator is an enum constant.
                if (filter.operator === CompositeOperator.OR) {
                    for (term in filter.getFilters()) {
                        if (term is FieldFilter) {
                            continue
                        }
                        if (isFlatConjunction(term)) {
                            continue
                        }
                        return false
                    }
                    // All terms of the filter are FieldFilters or conjunctions of FieldFilter terms.
                    return true
                }
            }
            return false
        }

        // Checks if filter is a conjunction whose terms contain no CompositeFilter.
        fun isFlatConjunction(filter: Filter): Boolean {
            // A composite with no terms passes the loop, so it counts as flat exactly when its
            // operator is a conjunction.
            if (filter is CompositeFilter) {
                for (term in filter.filters) {
                    if (term is CompositeFilter) {
                        return false
                    }
                }
                return filter.isConjunction()
            }
            return false
        }


        /**
         * Removes single-term wrappers and splices a child's terms into its parent when both share
         * an operator. For example, a|(b|(c|d)) becomes a|b|c|d because the children are flattened
         * first, while a|(b&c) keeps its grouping.
         */
        fun flattenFilter(filter: Filter): Filter {
            validateFilter(filter)
            if (filter is FieldFilter) {
                return filter
            }
            val compositeF = filter as CompositeFilter

            // Return right away if only 1 filter.
            if (compositeF.getFilters().size == 1) {
                // The lone child is flattened and returned without its wrapper, so the wrapper's
                // operator is lost, which is harmless for one term.
                val singleFilter = compositeF.getFilters().get(
                    0
                )
                return flattenFilter(singleFilter)
            }

            // Only flatten if some term is itself a compositeFilter.
            var hasCompositeSubfilter = false
            for (term in compositeF.filters) {
                if (term is CompositeFilter) {
                    hasCompositeSubfilter = true
                    break
                }
            }

            // Also flatten if all child filters are of the same Operator, i.e. a|(b|(c|d)).
            // Combine criteria into the root.
            if (hasCompositeSubfilter) {
                // Children are flattened first, so a nested same-operator chain has already
                // collapsed into one level before the splicing below.
                val newFilters: MutableList<Filter> = ArrayList<Filter>()
                for (term in compositeF.getFilters()) {
                    newFilters.add(flattenFilter(term))
                }

                val actualCompositeF =
                    newFilters

                val combinedFilters: MutableList<Filter> = ArrayList<Filter>()
                for (term in actualCompositeF) {
                    if (term is FieldFilter) {
                        combinedFilters.add(term)
                    } else if (term is CompositeFilter) {
                        // Only combine subfilters of the same type. When a and b don't match, use parenthesis.
                        // E.g. a|(b&c|d) is not rewritten as a|b&c|d
                        if (term.operator == compositeF.operator) {
                            // Splicing is valid only because both levels share the operator: (b|c)
                            // inside an OR adds b and c directly.
                            combinedFilters.addAll(term.getFilters())
                        } else {
                            combinedFilters.add(term)
                        }
                    }
                }

                // Splicing can leave a single term, which is returned bare rather than wrapped in
                // a one-item composite.
                if (combinedFilters.size == 1) {
                    return combinedFilters.get(0)!!
                }
                return CompositeFilter(combinedFilters, compositeF.operator)
            }

            return compositeF
        }


    /**
     * Builds the AND of two filters and returns it in flattened DNF. Two field filters make a
     * plain AND, a field filter is distributed into a composite, two ANDs are concatenated, and an
     * OR is distributed over the other operand term by term.
     */
    fun combineFilters(leftFilter: Filter, rightFilter: Filter): Filter {
        validateFilter(leftFilter)
        validateFilter(rightFilter)

        var flattenedToBeReturned: Filter
        if (leftFilter is FieldFilter && rightFilter is FieldFilter) {
            // Pass through combination of FieldFilter (a&b).
            flattenedToBeReturned =
                CompositeFilter(
                    Arrays.asList<Filter>(
                        leftFilter, rightFilter
                    ),
                    CompositeOperator.AND
                )
        } else if (leftFilter is FieldFilter && rightFilter is CompositeFilter) {
            // Distribute FieldFilter in the CompositeFilter as conjunction.
            val compositeFilter = rightFilter
            // Operand order is swapped here, so the field filter appears first inside each
            // conjunct, as in c&a rather than a&c.
            flattenedToBeReturned = distributeFilter(leftFilter, compositeFilter)
        } else if (leftFilter is CompositeFilter && rightFilter is FieldFilter) {
            // Distribute FieldFilter in the CompositeFilter as conjunction.
            val compositeFilter = leftFilter
            flattenedToBeReturned =
                distributeFilter(rightFilter, compositeFilter)
        } else {
            // CompositeFilter + CompositeFilter
            val leftCompositeFilter = leftFilter as CompositeFilter
            val rightCompositeFilter =
                rightFilter as CompositeFilter
            // Empty composites are rejected by assertion before the distribution, because an empty
            // OR would otherwise produce no terms.
            Preconditions.hardAssert(
                !(leftCompositeFilter.getFilters().isEmpty()
                        || rightCompositeFilter.getFilters().isEmpty()),
                "Found an empty composite filter"
            )
            val leftIsConjunction =
                leftCompositeFilter.isConjunction()
            // Example: (a&b) with (c&d) gives a&b&c&d with no distribution.
            if (leftIsConjunction && rightCompositeFilter.isConjunction()) {
                // Pass through combination of conjunctions (a&b)&(c&d).
                val mergedFilters: MutableList<Filter> =
                    ArrayList<Filter>(
                        leftCompositeFilter.filters
                    )
                mergedFilters.addAll(rightCompositeFilter.getFilters())
                flattenedToBeReturned =
                    CompositeFilter(
                        mergedFilters,
                        leftCompositeFilter.operator
                    )
            } else {
                // Distribute the disjunction over the other filter.
                val firstOfDisjunction: CompositeFilter
                val secondOfDisjunction: CompositeFilter
                // When both operands are ORs, the left one is split. When only one is an OR, it is
                // chosen, so distribution always runs over a disjunction.
                if (leftCompositeFilter.operator === CompositeOperator.OR) {
                    firstOfDisjunction = leftCompositeFilter
                    secondOfDisjunction = rightCompositeFilter
                } else {
                    firstOfDisjunction = rightCompositeFilter
                    secondOfDisjunction = leftCompositeFilter
                }
                // Conjunction of two disjunctions (a|b)&(c|d) gets distributed as (a&c)|(a&d)|(b&c)|(b&d)
                val newFilters: MutableList<Filter> = ArrayList<Filter>()
                // Each term of the disjunction is ANDed with the whole other operand recursively.
                // For example, (a|b)&(c|d) gives (a&(c|d))|(b&(c|d)), which unfolds into
                // (a&c)|(a&d)|(b&c)|(b&d).
                for (filter in firstOfDisjunction.getFilters()) {
                    val newFilter = combineFilters(
                        filter,
                        secondOfDisjunction
                    )
                    newFilters.add(newFilter)
                }
                flattenedToBeReturned =
                    CompositeFilter(
                        newFilters,
                        CompositeOperator.OR
                    )
            }
        }
        // The final flatten merges nested ORs produced by the recursion into one disjunction and
        // removes single-term wrappers.
        return flattenFilter(flattenedToBeReturned)
    }

    /**
     * Only FieldFilter and CompositeFilter instances pass; any other Filter subtype fails the hard
     * assertion, so every function that calls this accepts only those two shapes.
     */
    fun validateFilter(filter: Filter) {
        Preconditions.hardAssert(
            filter is FieldFilter || filter is CompositeFilter,
            "Only field filters and composite filters are accepted."
        )
    }

    /**
     * ANDs a single field filter into a composite. A conjunction just gets the field appended, so
     * (a&b) with c gives a&b&c. A disjunction is distributed, so (a|b) with c gives (c&a)|(c&b).
     */
    fun distributeFilter(filter: FieldFilter, compositeFilter: CompositeFilter): CompositeFilter {
        if (compositeFilter.isConjunction()) {
            val appended: List<Filter> = Collections.singletonList<Filter>(filter)
            val newFilters: MutableList<Filter> = ArrayList<Filter>(compositeFilter.filters)
            // The new list copies the composite's terms, so the input filter is left unchanged.
            newFilters.addAll(appended)
            return CompositeFilter(
                newFilters,
                compositeFilter.operator
            )
        }

        val newFilters: MutableList<Filter> = ArrayList<Filter>()
        // Each term goes back through combineFilters, so terms that are themselves composites are
        // distributed recursively.
        for (term in compositeFilter.getFilters()) {
            // Break the product with each factor individually.
            newFilters.add(
                combineFilters(
                    filter,
                    term
                )
            )
        }
        // Construct the new sum of products.
        return CompositeFilter(
            newFilters,
            CompositeOperator.OR
        )
    }

    /**
     * Rewrites every KeyFieldFilter in the tree as an OR of EQUAL filters, one per value in its
     * array. Other field filters are kept, and composites are rebuilt with the same operator
     * around their rewritten children.
     */
    fun expandKeyFilters(filter: Filter): Filter {
        validateFilter(filter)
        val ret = ArrayList<Filter>()
        if (filter is FieldFilter) {
            if (filter is KeyFieldFilter) {
                // The filter's value must hold an array; each element becomes its own equality on
                // the same field. For example, key in [x, y] becomes key==x | key==y.
                val dv: List<DocumentValue> = filter.value.getArrayValue().getValuesList()
                for (d in dv) ret.add(
                    FieldFilter.create(filter.field, FieldOperator.EQUAL, d))
                // An empty array gives an OR with no terms. combineFilters later asserts against
                // such empty composites.
                return CompositeFilter(ret, CompositeOperator.OR)
            }

            // Otherwise, this is a regular FieldFilter
            return filter
        }

        val c_f = filter as CompositeFilter

        // Composites are always rebuilt even when nothing inside changes, so the result is a new
        // tree and never the input instance.
        for (subIter in c_f.getFilters()) {
            ret.add(
                expandKeyFilters(subIter)
            )
        }

        return CompositeFilter(ret, c_f.operator)
    }

    /**
     * Looks for files/models/<modelFileName>.tflite and builds an Interpreter from it with a
     * four-thread options object. It returns null when the file is absent, when construction
     * throws, or when the follow-up allocateTensors() throws.
     */
    fun loadInterpreter(context: Context, modelFileName: String): Interpreter? {
        val instantModelsDir = File(context.getFilesDir(), "models")
        val tfliteModel = File(instantModelsDir, modelFileName + ".tflite")
        // A path that exists but is not a regular file fails this test as well; delete is
        // attempted and the method returns null.
        if (!tfliteModel.isFile() || !tfliteModel.exists()) {
            tfliteModel.delete()
            return null
        }
        val compatList = CompatibilityList()
        val options: Interpreter.Options = Interpreter.Options()
        options.setNumThreads(4)


        compatList.isDelegateSupportedOnThisDevice()
        compatList.close()

        var interpreter: Interpreter? = null
        try {
            // Construction errors are swallowed here; the null check below turns them into a null
            // return.
            interpreter = Interpreter(tfliteModel, options)
        } catch (e: Exception) {
        }
        if (interpreter == null) {
            return null
        }

        try {
            // An exception from allocateTensors() is treated as an unusable interpreter, and the
            // method returns null rather than the half-ready instance.
            interpreter!!.allocateTensors()
        } catch (e: Exception) {
            interpreter!!.close()
            return null
        }
        return interpreter
    }

    /**
     * Returns a three-way result. false means no dfsModel.ckpt exists under
     * files/models/<faceModelId>; null means the "restore" call threw, including a
     * NullPointerException from a null interpreter; true means the main checkpoint was restored.
     */
    fun restoreCheckpoints(context: Context, interpreter: Interpreter?, faceModelId: String): Boolean? {
        val instantModelsDir = File(context.getFilesDir(), "models")
        val instantModelDir = File(instantModelsDir, faceModelId)
        val checkpoint = File(instantModelDir, "dfsModel.ckpt")
        // Without the main checkpoint nothing is sent to the interpreter, and the optional opt
        // checkpoint is not looked at.
        if (!checkpoint.isFile() || !checkpoint.exists()) {
            // No checkpoint to load.
            checkpoint.delete()
            checkpoint.absolutePath
            return false
        }

        val inputs = HashMap<String, Any>()
        // The model's restore signatures take the checkpoint as a file path string under the
        // "checkpoint_path" key, with no outputs expected.
        inputs.put("checkpoint_path", checkpoint.absolutePath)


        // Try loading the checkpoints
        try {
            interpreter!!.runSignature(
                inputs,
                HashMap<String, Any>(),
                "restore"
            )
            checkpoint.absolutePath
            checkpoint.length()
        } catch (e: Exception) {
            return null
        }
        // load opt.
        val optFile = File(instantModelDir, "dfsModel.ckpt.opt")
        // A missing dfsModel.ckpt.opt still returns true, because the main checkpoint has already
        // been restored.
        if (!optFile.isFile() || !optFile.exists()) {
            // It's ok if the opt checkpoint doesn't exist.
            optFile.delete()
            optFile.absolutePath
            return true
        }

        val optInputs =
            HashMap<String, Any>()
        optInputs.put("checkpoint_path", optFile.absolutePath)

        // Try loading the opt checkpoints
        try {
            // A failure here also returns true, the same as success, so callers cannot tell
            // whether the opt state was restored.
            interpreter!!.runSignature(
                optInputs, HashMap<String, Any>(), "restore_opt"
            )
            optFile.absolutePath
            optFile.length()
        } catch (e: Exception) {
            return true
        }

        return true
    }

        /**
         * A path is excluded in three cases: when excludeHidden is set and its immediate parent
         * directory name starts with '.', when any excluded pattern matches the whole path, or
         * when checkNoMedia is set and a .nomedia file sits in that same parent directory.
         */
        fun isMediaExcluded(path: String, options: ScanOptions): Boolean {
            val parent = getParentPath(path)

            // If the media is within the excluded hidden paths
            if (options.excludeHidden) {
                // Find the last segment of the parent path.
                val lastSlash = parent.lastIndexOf(File.separatorChar)

                // Ignore the root slash, if present.
                val rootLen = if (parent.length == 0 || parent[0] != '/') 0 else 1

                // Check if the containing directory is hidden.
                val firstpart = if (lastSlash < rootLen) parent.substring(rootLen) else parent.substring(lastSlash + 1)
                // Only the nearest directory is tested. For "/a/.cache/p.jpg" the segment is
                // ".cache", which is excluded, while "/.a/b/p.jpg" is not excluded because its
                // nearest segment is "b".
                if (firstpart.startsWith(".")) {
                    return true
                }
            }

            // If the media is within the excluded paths
            val excluded = options.excludedPatterns
            if (excluded != null) {
                for (e in excluded) {
                    // Each entry is reset onto the full path, and matches() requires the whole
                    // path to match, not just a part of it.
                    if (e.reset(path).matches()) {
                        return true
                    }
                }
            }

            // if .noMedia file exists
            if (options.checkNoMedia) {
                // Only the immediate parent is checked. A .nomedia file higher up the tree does
                // not exclude the media.
                val noMediaFile = File(parent, ".nomedia")
                return noMediaFile.exists()
            }

            return false
        }

        /**
         * Accepts only URIs whose scheme is exactly "file", compared case-sensitively, and which
         * have a path; anything else throws IllegalArgumentException naming the URI.
         */
        fun uriToFile(uri: Uri): File {
            if (uri.scheme != "file") {
                throw IllegalArgumentException("Uri lacks 'file' scheme: $uri")
            }

            val path = uri.path
            if (path == null) {
                throw IllegalArgumentException("Uri path is null: $uri")
            }

            return File(path)
        }

        /**
         * Prefers the application context, so the returned preferences do not keep a short-lived
         * context alive. Mode 0 is Context.MODE_PRIVATE, and a null context throws
         * NullPointerException.
         */
        fun getMessagingPreferences(context: Context?): SharedPreferences {
            var context = context
            val app = context!!.getApplicationContext()
            if (app != null) {
                context = app
            }
            return context.getSharedPreferences("com.google.firebase.messaging", 0)
        }

        /**
         * Returns false only when the first flag is true, the second flag is false and m is above
         * the fixed threshold; every other combination returns true.
         */
        fun isVersionSupported(m: Int): Boolean {
            if (SettingsHolder.instance.flags.zza(zzbbw.zzdd) as Boolean) {
                if (!(SettingsHolder.instance.flags.zza(zzbbw.zzde) as Boolean) && m > 15299999) {
                    return false
                }
            }
            return true
        }

        /**
         * A false adConfig.zzN always denies. After that, one flag can decide the answer directly
         * through a second flag. Otherwise the package is allowed only when its name appears in
         * the flag string as one of the ';'-separated entries.
         */
        fun isAllowedForPackage(context: Context?, adConfig: zzfel): Boolean {
            if (!adConfig.zzN) {
                return false
            }
            if (SettingsHolder.instance.flags.zza(zzbbw.zzhh) as Boolean) {
                return SettingsHolder.instance.flags.zza(zzbbw.zzhk) as Boolean
            }
            val packageWhitelist = SettingsHolder.instance.flags.zza(zzbbw.zzhi) as String
            if (!packageWhitelist.isEmpty() && context != null) {
                val packageName = context.getPackageName()
                // Matching is exact and case-sensitive against the whole entry, so an empty
                // whitelist or a null context denies.
                val packages =
                    zzfvh.zzb(zzfui.zzc(';')).zzc(packageWhitelist) as Iterable<String>
                for (s in packages) {
                    if (s == packageName) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Reports the container's frame in window space, the smallest width and height among the
         * container and its ViewGroup ancestors, its visible bounds, a template type read from the
         * parent, and flag-gated layout types. A null container gives an empty object.
         */
        fun getNativeAdViewSignals(v: Context, container: View?): JSONObject {
            // Default return value that is used if there is an error in the process of retrieval
            val returnJsonObj = JSONObject()
            if (container != null) {
                try {
                    // Get the bounding box of the container
                    val containerBoundingBoxCoords = IntArray(2)
                    container.getLocationOnScreen(containerBoundingBoxCoords)
                    // Find the smallest view measure of the layered structure of the container
                    val denominators =
                        intArrayOf(container.measuredWidth, container.measuredHeight)
                    // Each dimension is the minimum over the container and every ViewGroup
                    // ancestor. For example, a 300×250 container in a 320×200 parent gives
                    // 300×200.
                    var parent = container.getParent()
                    while (parent is ViewGroup) {
                        val aParent = parent as ViewGroup
                        denominators[0] = Math.min(aParent.measuredWidth, denominators[0])
                        denominators[1] = Math.min(aParent.measuredHeight, denominators[1])
                        // Traverse upward the layered structure
                        parent = parent.getParent()
                    }
                    val frameJson = JSONObject()
                    frameJson.put(
                        "width",
                        DisplayUnits.instance.densityConverter.convert(v, container.measuredWidth)
                    )
                    frameJson.put(
                        "height",
                        DisplayUnits.instance.densityConverter.convert(v, container.measuredHeight)
                    )
                    // These coordinates are absolute screen positions from getLocationOnScreen and
                    // are not offset by any parent.
                    frameJson.put("x", DisplayUnits.instance.densityConverter.convert(v, containerBoundingBoxCoords[0]))
                    frameJson.put("y", DisplayUnits.instance.densityConverter.convert(v, containerBoundingBoxCoords[1]))
                    frameJson.put(
                        "maximum_visible_width",
                        DisplayUnits.instance.densityConverter.convert(v, denominators[0])
                    )
                    frameJson.put(
                        "maximum_visible_height",
                        DisplayUnits.instance.densityConverter.convert(v, denominators[1])
                    )
                    frameJson.put("relative_to", "window")
                    returnJsonObj.put("frame", frameJson)

                    val visSizeRect = Rect()
                    // getGlobalVisibleRect returns false when no part of the container is on
                    // screen. The fallback then reports a zero-size box at the container's
                    // position, so "visible_bounds" is always present.
                    val visibleBoundsNotEmpty = container.getGlobalVisibleRect(visSizeRect)
                    if (visibleBoundsNotEmpty) {
                        val visibleBoundsRect = rectToJson(v, visSizeRect)
                        returnJsonObj.put("visible_bounds", visibleBoundsRect)
                    } else {
                        val visibleBoundsRect = JSONObject()
                        visibleBoundsRect.put("width", 0)
                        visibleBoundsRect.put("height", 0)
                        visibleBoundsRect.put(
                            "x", DisplayUnits.instance.densityConverter
                                .convert(v, containerBoundingBoxCoords[0])
                        )
                        visibleBoundsRect.put(
                            "y", DisplayUnits.instance.densityConverter
                                .convert(v, containerBoundingBoxCoords[1])
                        )
                        visibleBoundsRect.put("relative_to", "window")
                        returnJsonObj.put("visible_bounds", visibleBoundsRect)
                    }
                } catch (jsone: java.lang.Exception) {
                    // Any failure in the frame block leaves whatever keys were already written,
                    // and the template and layout steps below still run.
                    FirestoreLogger.logMessage(
                            "Unable to get native ad view bounding box"
                    )
                }

                // The template type is read reflectively from the parent view, if it provides one.
                var templateType: String = ""
                // Only the direct parent is asked. A parent without a public getTemplateTypeName
                // method gives an empty string silently; the other reflection failures are logged.
                val templateTypeViewGroup = container.getParent()
                if (templateTypeViewGroup != null) {
                    try {
                        templateType = templateTypeViewGroup.javaClass
                            .getMethod("getTemplateTypeName")
                            .invoke(templateTypeViewGroup) as String
                    } catch (e: NoSuchMethodException) {
                        templateType = ""
                    } catch (e: SecurityException) {
                        FirestoreLogger.logError("Cannot access method getTemplateTypeName: ", e)
                        templateType = ""
                    } catch (e: java.lang.IllegalAccessException) {
                        FirestoreLogger.logError("Cannot access method getTemplateTypeName: ", e)
                        templateType = ""
                    } catch (e: InvocationTargetException) {
                        FirestoreLogger.logError("Cannot access method getTemplateTypeName: ", e)
                        templateType = ""
                    }
                }
                try {
                    val nativeJSTemplateType: Int
                    // "small_template" maps to 1 and "medium_template" to 2; every other name,
                    // including the empty default, maps to 0.
                    when (templateType) {
                        "small_template" -> nativeJSTemplateType = 1
                        "medium_template" -> nativeJSTemplateType = 2
                        else -> nativeJSTemplateType = 0
                    }
                    returnJsonObj.put("native_template_type", nativeJSTemplateType)
                } catch (jsone: JSONException) {
                    FirestoreLogger.logError(
                            "Could not log native template signal to JSON",
                        jsone
                    )
                }
                // Uses the same flag and the same minus-one layout codes as the media view entry
                // in getAssetViewsSignals.
                if (SettingsHolder.instance.flags.zza(zzbbw.zzhf) as Boolean) {
                    try {
                        val containerLayoutParams = container.getLayoutParams()
                        returnJsonObj.put(
                            "view_width_layout_type",
                            getLayoutType(containerLayoutParams.width) - 1
                        )
                        returnJsonObj.put(
                            "view_height_layout_type",
                            getLayoutType(containerLayoutParams.height) - 1
                        )
                    } catch (jsone: java.lang.Exception) {
                        WarningLogger.log(
                            "Unable to get native ad view layout types"
                        )
                    }
                }
            }
            return returnJsonObj
        }


    /**
     * Converts rect to width, height, x and y through the density converter. Because left and top
     * are used directly, the position is in whatever space rect was measured in, and relative_to
     * is always reported as "self".
     */
    @Throws(JSONException::class)
    fun rectToJson(context: Context?, rect: Rect): JSONObject {
        val boundsJson = JSONObject()
        boundsJson.put("width", DisplayUnits.instance.densityConverter.convert(context, rect.right - rect.left))
        boundsJson.put("height", DisplayUnits.instance.densityConverter.convert(context, rect.bottom - rect.top))
        boundsJson.put("x", DisplayUnits.instance.densityConverter.convert(context, rect.left))
        boundsJson.put("y", DisplayUnits.instance.densityConverter.convert(context, rect.top))
        boundsJson.put("relative_to", "self")
        return boundsJson
    }
    }
}
