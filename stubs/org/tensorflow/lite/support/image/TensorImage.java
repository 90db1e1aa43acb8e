// Stand-in for the TensorFlow Lite Support Library's org.tensorflow.lite.support.image.TensorImage: an RGB image held as a bitmap or as a [height, width, 3] tensor buffer.
package org.tensorflow.lite.support.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * Only RGB images are handled here, while the library's TensorImage also takes grayscale and YUV
 * images through its color space types and has more load methods.
 */
public class TensorImage {
    private final DataType dataType;
    private Bitmap bitmap;
    private TensorBuffer tensorBuffer;

    public TensorImage() {
        this(DataType.UINT8);
    }

    public TensorImage(DataType dataType) {
        if (dataType != DataType.UINT8 && dataType != DataType.FLOAT32) {
            throw new IllegalArgumentException("Illegal data type for TensorImage: Only FLOAT32 and UINT8 are accepted");
        }
        this.dataType = dataType;
    }

    public static TensorImage fromBitmap(Bitmap bitmap) {
        TensorImage image = new TensorImage();
        image.load(bitmap);
        return image;
    }

    public void load(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Only supports loading ARGB_8888 bitmaps.");
        }
        this.bitmap = bitmap;
        this.tensorBuffer = null;
    }

    /** A buffer of shape [height, width, 3] (a leading batch of 1 is allowed). */
    public void load(TensorBuffer buffer) {
        int[] shape = buffer.getShape();
        boolean image = (shape.length == 3 && shape[2] == 3) || (shape.length == 4 && shape[0] == 1 && shape[3] == 3);
        if (!image) {
            throw new IllegalArgumentException("Only supports image shape in (h, w, c) or (1, h, w, c), and channels representing R, G, B in order.");
        }
        this.tensorBuffer = buffer;
        this.bitmap = null;
    }

    public DataType getDataType() { return dataType; }

    /**
     * If nothing has been loaded, this stub fails with a NullPointerException on the tensor
     * buffer, while the library throws an IllegalStateException; getHeight does the same.
     */
    public int getWidth() {
        if (bitmap != null) return bitmap.getWidth();
        int[] shape = tensorBuffer.getShape();
        return shape[shape.length - 2];
    }

    public int getHeight() {
        if (bitmap != null) return bitmap.getHeight();
        int[] shape = tensorBuffer.getShape();
        return shape[shape.length - 3];
    }

    public Bitmap getBitmap() {
        if (bitmap != null) return bitmap;
        if (tensorBuffer == null) throw new IllegalStateException("No image has been loaded yet.");
        int width = getWidth(), height = getHeight();
        float[] values = tensorBuffer.getFloatArray();
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = Color.rgb(clamp(values[3 * i]), clamp(values[3 * i + 1]), clamp(values[3 * i + 2]));
        }
        Bitmap made = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        made.setPixels(pixels, 0, width, 0, 0, width, height);
        return made;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    /** The image's values (0..255 per channel until an operator changes them) in this image's data type. */
    public TensorBuffer getTensorBuffer() {
        if (tensorBuffer == null) {
            if (bitmap == null) throw new IllegalStateException("No image has been loaded yet.");
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] rgb = new int[width * height * 3];
            for (int i = 0; i < pixels.length; i++) {
                rgb[3 * i] = (pixels[i] >> 16) & 0xff;
                rgb[3 * i + 1] = (pixels[i] >> 8) & 0xff;
                rgb[3 * i + 2] = pixels[i] & 0xff;
            }
            TensorBuffer buffer = TensorBuffer.createFixedSize(new int[] {height, width, 3}, dataType);
            buffer.loadArray(rgb);
            return buffer;
        }
        return tensorBuffer.getDataType() == dataType ? tensorBuffer : TensorBuffer.createFrom(tensorBuffer, dataType);
    }

    public java.nio.ByteBuffer getBuffer() { return getTensorBuffer().getBuffer(); }
}
