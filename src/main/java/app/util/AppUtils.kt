package app.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.util.Log
import com.zalnotor.dfstudio.galberio1.IaeExtractedFace

/**
 * The app's small helpers, called as AppUtils.x(...): log lines, and the image helpers that blend a
 * swapped face into a frame, match its colours, composite it and add the watermark.
 */
object AppUtils {
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, format: String, vararg args: Any?) {
        Log.w(tag, String.format(format, *args))
    }
    /**
     * Blends [swapped] into [base] through [mask] (white = swapped): the mask is softened with a box blur of
     * radius blendParams[0] pixels and scaled by the weight blendParams[1]; blendParams[2] is the blend mode
     * (0 = linear, the only one). The images and the mask are brought to base's size. Returns a new bitmap.
     */
    @JvmStatic
    fun blendSwappedFace(base: Bitmap, swapped: Bitmap, mask: Bitmap, blendParams: List<Any>): Bitmap {
        val w = base.width
        val h = base.height
        val radius = (blendParams.getOrNull(0) as? Number)?.toInt() ?: 0
        val weight = (blendParams.getOrNull(1) as? Number)?.toFloat() ?: 1f
        val top = if (swapped.width == w && swapped.height == h) swapped else Bitmap.createScaledBitmap(swapped, w, h, true)
        val m = if (mask.width == w && mask.height == h) mask else Bitmap.createScaledBitmap(mask, w, h, true)
        val basePix = IntArray(w * h)
        val topPix = IntArray(w * h)
        val maskPix = IntArray(w * h)
        base.getPixels(basePix, 0, w, 0, 0, w, h)
        top.getPixels(topPix, 0, w, 0, 0, w, h)
        m.getPixels(maskPix, 0, w, 0, 0, w, h)
        var alpha = FloatArray(w * h) { Color.red(maskPix[it]) / 255f }
        if (radius > 0) {
            alpha = boxBlur(alpha, w, h, radius)
        }
        val out = IntArray(w * h)
        for (i in 0 until w * h) {
            val a = (alpha[i] * weight).coerceIn(0f, 1f)
            val b = basePix[i]
            val t = topPix[i]
            out[i] = Color.argb(
                Color.alpha(b),
                (Color.red(b) * (1 - a) + Color.red(t) * a).toInt(),
                (Color.green(b) * (1 - a) + Color.green(t) * a).toInt(),
                (Color.blue(b) * (1 - a) + Color.blue(t) * a).toInt()
            )
        }
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(out, 0, w, 0, 0, w, h)
        return result
    }

    /** Separable box blur of a w×h plane. */
    private fun boxBlur(src: FloatArray, w: Int, h: Int, r: Int): FloatArray {
        val tmp = FloatArray(w * h)
        val dst = FloatArray(w * h)
        for (y in 0 until h) for (x in 0 until w) {
            var sum = 0f; var n = 0
            for (k in -r..r) { val xx = x + k; if (xx in 0 until w) { sum += src[y * w + xx]; n++ } }
            tmp[y * w + x] = sum / n
        }
        for (y in 0 until h) for (x in 0 until w) {
            var sum = 0f; var n = 0
            for (k in -r..r) { val yy = y + k; if (yy in 0 until h) { sum += tmp[yy * w + x]; n++ } }
            dst[y * w + x] = sum / n
        }
        return dst
    }

    /**
     * Gives [target] the colours of [source]: each RGB channel of target is shifted and scaled so that its
     * mean and standard deviation match source's (clipped to 0..255 when [clip]). Returns a new bitmap of
     * target's size.
     */
    @JvmStatic
    fun transferColor(source: Bitmap, target: Bitmap, clip: Boolean): Bitmap {
        val sPix = IntArray(source.width * source.height)
        source.getPixels(sPix, 0, source.width, 0, 0, source.width, source.height)
        val w = target.width
        val h = target.height
        val tPix = IntArray(w * h)
        target.getPixels(tPix, 0, w, 0, 0, w, h)
        val channels = listOf<(Int) -> Int>({ Color.red(it) }, { Color.green(it) }, { Color.blue(it) })
        val scale = FloatArray(3)
        val shift = FloatArray(3)
        for (c in 0 until 3) {
            val (sMean, sStd) = meanStd(sPix, channels[c])
            val (tMean, tStd) = meanStd(tPix, channels[c])
            scale[c] = if (tStd > 0f) sStd / tStd else 1f
            shift[c] = sMean - tMean * scale[c]
        }
        val out = IntArray(w * h)
        for (i in tPix.indices) {
            val p = tPix[i]
            val v = IntArray(3) { c ->
                val x = channels[c](p) * scale[c] + shift[c]
                (if (clip) x.coerceIn(0f, 255f) else x).toInt() and 0xff
            }
            out[i] = Color.argb(Color.alpha(p), v[0], v[1], v[2])
        }
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        result.setPixels(out, 0, w, 0, 0, w, h)
        return result
    }

    private fun meanStd(pix: IntArray, channel: (Int) -> Int): Pair<Float, Float> {
        if (pix.isEmpty()) return Pair(0f, 0f)
        var sum = 0.0
        var sq = 0.0
        for (p in pix) { val v = channel(p).toDouble(); sum += v; sq += v * v }
        val mean = sum / pix.size
        return Pair(mean.toFloat(), Math.sqrt(Math.max(0.0, sq / pix.size - mean * mean)).toFloat())
    }

    /**
     * Returns a copy of [bitmap] with the app's name written in its lower right corner (semi-opaque
     * white on a dark shadow, its height about a twentieth of the image's).
     */
    @JvmStatic
    fun addWatermark(context: Context, bitmap: Bitmap): Bitmap {
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val label = context.applicationInfo.loadLabel(context.packageManager).toString()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(160, 255, 255, 255)
            textSize = Math.max(12f, result.height / 20f)
            setShadowLayer(2f, 1f, 1f, Color.argb(160, 0, 0, 0))
        }
        val margin = paint.textSize / 2
        Canvas(result).drawText(label, result.width - paint.measureText(label) - margin, result.height - margin, paint)
        return result
    }

    /**
     * Puts a swapped face back into the frame it was cut from. [sourceBitmap] is the face crop made by
     * FaceSetUtils.cropFaceBitmap (a square of faceInfo.width pixels around faceInfo's centre, turned by
     * faceRotationZ, scaled to the crop's size), [outputBitmap] the model's face for it and [maskBitmap] the
     * crop of the face mask. blendingConfig = (feather radius, blend weight, blend mode, colour weight):
     * the output takes the crop's colours when the colour weight is not 0, is blended into the crop through
     * the feathered mask, and is drawn over [destinationBitmap] through the same mask with the crop's
     * transform undone. Returns a new bitmap.
     */
    @JvmStatic
    fun compositeFace(
        destinationBitmap: Bitmap,
        sourceBitmap: Bitmap,
        outputBitmap: Bitmap,
        maskBitmap: Bitmap,
        faceInfo: IaeExtractedFace,
        blendingConfig: List<Any>
    ): Bitmap {
        val w = sourceBitmap.width
        val h = sourceBitmap.height
        var output = if (outputBitmap.width == w && outputBitmap.height == h) outputBitmap else Bitmap.createScaledBitmap(outputBitmap, w, h, true)
        val colorWeight = (blendingConfig.getOrNull(3) as? Number)?.toFloat() ?: 0f
        if (colorWeight != 0f) {
            output = transferColor(sourceBitmap, output, true)
        }
        val face = blendSwappedFace(sourceBitmap, output, maskBitmap, blendingConfig)
        // The face keeps only what lies inside the feathered mask, so the frame around it is untouched.
        val radius = (blendingConfig.getOrNull(0) as? Number)?.toInt() ?: 0
        val weight = (blendingConfig.getOrNull(1) as? Number)?.toFloat() ?: 1f
        val mask = if (maskBitmap.width == w && maskBitmap.height == h) maskBitmap else Bitmap.createScaledBitmap(maskBitmap, w, h, true)
        val maskPix = IntArray(w * h)
        mask.getPixels(maskPix, 0, w, 0, 0, w, h)
        var alpha = FloatArray(w * h) { Color.red(maskPix[it]) / 255f * (Color.alpha(maskPix[it]) / 255f) }
        if (radius > 0) {
            alpha = boxBlur(alpha, w, h, radius)
        }
        val facePix = IntArray(w * h)
        face.getPixels(facePix, 0, w, 0, 0, w, h)
        for (i in facePix.indices) {
            val a = Math.min(Color.alpha(facePix[i]) / 255f, (alpha[i] * weight).coerceIn(0f, 1f))
            facePix[i] = (facePix[i] and 0x00ffffff) or ((a * 255).toInt() shl 24)
        }
        val cut = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        cut.setPixels(facePix, 0, w, 0, 0, w, h)
        // Undo cropFaceBitmap: back to the crop's size, turn back, centre on the face's place in the frame.
        val side = if (faceInfo.width > 0f) faceInfo.width else w.toFloat()
        val half = Math.rint(side / 2.0).toFloat()
        val matrix = Matrix()
        matrix.postScale(side / w, side / h)
        matrix.postRotate(-faceInfo.faceRotationZ, half, half)
        matrix.postTranslate(faceInfo.originalFaceCenterX - half, faceInfo.originalFaceCenterY - half)
        val result = destinationBitmap.copy(Bitmap.Config.ARGB_8888, true)
        Canvas(result).drawBitmap(cut, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return result
    }
}
