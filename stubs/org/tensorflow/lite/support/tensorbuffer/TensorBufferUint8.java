// Stand-in for the TensorFlow Lite Support Library's org.tensorflow.lite.support.tensorbuffer.TensorBufferUint8 (values clamped to 0..255).
package org.tensorflow.lite.support.tensorbuffer;

import org.tensorflow.lite.DataType;

public final class TensorBufferUint8 extends TensorBuffer {
    TensorBufferUint8(int[] shape) { super(shape); }

    TensorBufferUint8() { super(); }

    @Override public DataType getDataType() { return DataType.UINT8; }

    @Override public int getTypeSize() { return 1; }

    @Override
    public float[] getFloatArray() {
        float[] values = new float[flatSize];
        for (int i = 0; i < flatSize; i++) values[i] = buffer.get(i) & 0xff;
        return values;
    }

    @Override public float getFloatValue(int absIndex) { return buffer.get(absIndex) & 0xff; }

    @Override
    public int[] getIntArray() {
        int[] values = new int[flatSize];
        for (int i = 0; i < flatSize; i++) values[i] = buffer.get(i) & 0xff;
        return values;
    }

    @Override public int getIntValue(int absIndex) { return buffer.get(absIndex) & 0xff; }

    @Override
    public void loadArray(int[] src, int[] shape) {
        if (src.length != computeFlatSize(shape)) {
            throw new IllegalArgumentException("The size of the array to be loaded does not match the specified shape.");
        }
        resize(shape);
        for (int i = 0; i < src.length; i++) buffer.put(i, (byte) Math.max(0, Math.min(255, src[i])));
    }

    @Override
    public void loadArray(float[] src, int[] shape) {
        int[] values = new int[src.length];
        for (int i = 0; i < src.length; i++) values[i] = (int) src[i];
        loadArray(values, shape);
    }
}
