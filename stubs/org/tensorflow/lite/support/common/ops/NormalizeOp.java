// Stand-in for the TensorFlow Lite Support Library's org.tensorflow.lite.support.common.ops.NormalizeOp: (x - mean) / stddev per channel, as FLOAT32.
package org.tensorflow.lite.support.common.ops;

import org.tensorflow.lite.DataType;
import org.tensorflow.lite.support.common.TensorOperator;
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

/**
 * The library returns the input untouched when every mean is 0 and every stddev is 1, but this
 * stub always normalizes and returns a new FLOAT32 buffer.
 */
public class NormalizeOp implements TensorOperator {
    private final float[] mean;
    private final float[] stddev;

    public NormalizeOp(float mean, float stddev) {
        this(new float[] {mean}, new float[] {stddev});
    }

    public NormalizeOp(float[] mean, float[] stddev) {
        if (mean == null || stddev == null || mean.length == 0 || mean.length != stddev.length) {
            throw new IllegalArgumentException("Per channel normalization requires same number of means and stddevs, and at least one.");
        }
        for (float s : stddev) {
            if (s == 0f) throw new IllegalArgumentException("Stddev cannot be zero.");
        }
        this.mean = mean.clone();
        this.stddev = stddev.clone();
    }

    @Override
    public TensorBuffer apply(TensorBuffer input) {
        int[] shape = input.getShape();
        int channels = mean.length;
        if (channels > 1 && (shape.length == 0 || shape[shape.length - 1] != channels)) {
            throw new IllegalArgumentException("Number of means (stddevs) is not same with number of channels.");
        }
        float[] values = input.getFloatArray();
        for (int i = 0; i < values.length; i++) {
            int c = i % channels;
            values[i] = (values[i] - mean[c]) / stddev[c];
        }
        TensorBuffer output = input.isDynamic()
                ? TensorBuffer.createDynamic(DataType.FLOAT32)
                : TensorBuffer.createFixedSize(shape, DataType.FLOAT32);
        output.loadArray(values, shape);
        return output;
    }
}
