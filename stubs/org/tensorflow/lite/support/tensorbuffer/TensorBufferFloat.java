// Stand-in for the TensorFlow Lite Support Library's org.tensorflow.lite.support.tensorbuffer.TensorBufferFloat.
package org.tensorflow.lite.support.tensorbuffer;

import org.tensorflow.lite.DataType;

public final class TensorBufferFloat extends TensorBuffer {
    TensorBufferFloat(int[] shape) { super(shape); }

    TensorBufferFloat() { super(); }

    @Override public DataType getDataType() { return DataType.FLOAT32; }

    @Override public int getTypeSize() { return 4; }

    @Override
    public float[] getFloatArray() {
        float[] values = new float[flatSize];
        buffer.rewind();
        buffer.asFloatBuffer().get(values);
        return values;
    }

    @Override public float getFloatValue(int absIndex) { return buffer.getFloat(absIndex * 4); }

    @Override
    public int[] getIntArray() {
        float[] values = getFloatArray();
        int[] ints = new int[values.length];
        for (int i = 0; i < values.length; i++) ints[i] = (int) values[i];
        return ints;
    }

    @Override public int getIntValue(int absIndex) { return (int) getFloatValue(absIndex); }

    @Override
    public void loadArray(float[] src, int[] shape) {
        if (src.length != computeFlatSize(shape)) {
            throw new IllegalArgumentException("The size of the array to be loaded does not match the specified shape.");
        }
        resize(shape);
        buffer.rewind();
        buffer.asFloatBuffer().put(src);
    }

    @Override
    public void loadArray(int[] src, int[] shape) {
        float[] values = new float[src.length];
        for (int i = 0; i < src.length; i++) values[i] = src[i];
        loadArray(values, shape);
    }
}
