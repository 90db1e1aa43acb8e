// Stand-in for the TensorFlow Lite Support Library's org.tensorflow.lite.support.tensorbuffer.TensorBuffer: a shaped block of tensor data.
package org.tensorflow.lite.support.tensorbuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import org.tensorflow.lite.DataType;

public abstract class TensorBuffer {
    protected ByteBuffer buffer;
    protected int[] shape;
    protected int flatSize = -1;
    protected final boolean isDynamic;

    protected TensorBuffer(int[] shape) {
        isDynamic = false;
        allocateMemory(shape);
    }

    protected TensorBuffer() {
        isDynamic = true;
        allocateMemory(new int[] {0});
    }

    public static TensorBuffer createFixedSize(int[] shape, DataType dataType) {
        switch (dataType) {
            case FLOAT32: return new TensorBufferFloat(shape);
            case UINT8: return new TensorBufferUint8(shape);
            default: throw new AssertionError("TensorBuffer does not support data type: " + dataType);
        }
    }

    public static TensorBuffer createDynamic(DataType dataType) {
        switch (dataType) {
            case FLOAT32: return new TensorBufferFloat();
            case UINT8: return new TensorBufferUint8();
            default: throw new AssertionError("TensorBuffer does not support data type: " + dataType);
        }
    }

    public static TensorBuffer createFrom(TensorBuffer buffer, DataType dataType) {
        TensorBuffer result = buffer.isDynamic() ? createDynamic(dataType) : createFixedSize(buffer.getShape(), dataType);
        if (buffer.getDataType() == DataType.FLOAT32 && dataType == DataType.FLOAT32) {
            result.loadArray(buffer.getFloatArray(), buffer.getShape());
        } else {
            result.loadArray(buffer.getIntArray(), buffer.getShape());
        }
        return result;
    }

    protected static int computeFlatSize(int[] shape) {
        int size = 1;
        for (int d : shape) size *= d;
        return size;
    }

    protected void allocateMemory(int[] newShape) {
        if (newShape == null) {
            throw new NullPointerException("TensorBuffer shape cannot be null.");
        }
        for (int d : newShape) {
            if (d < 0) throw new IllegalArgumentException("Values in TensorBuffer shape should be non-negative.");
        }
        int newFlatSize = computeFlatSize(newShape);
        shape = newShape.clone();
        if (flatSize == newFlatSize) {
            return;
        }
        flatSize = newFlatSize;
        buffer = ByteBuffer.allocateDirect(flatSize * getTypeSize()).order(ByteOrder.nativeOrder());
    }

    /** Fits the buffer to a shape before loading into it: a fixed-size buffer only takes its own size. */
    protected void resize(int[] shape) {
        if (isDynamic) {
            allocateMemory(shape);
        } else {
            // Only the element count is checked here, so a fixed buffer of shape [6] accepts a
            // load with shape [2, 3]; the library's TensorBuffer instead requires the new shape to
            // equal the current one.
            if (computeFlatSize(shape) != flatSize) {
                throw new IllegalArgumentException("The size of the array to be loaded does not match the specified shape.");
            }
            this.shape = shape.clone();
        }
    }

    public ByteBuffer getBuffer() {
        buffer.rewind();
        return buffer;
    }

    public int getFlatSize() { return flatSize; }

    public int[] getShape() { return Arrays.copyOf(shape, shape.length); }

    public boolean isDynamic() { return isDynamic; }

    public abstract DataType getDataType();

    public abstract float[] getFloatArray();

    public abstract float getFloatValue(int absIndex);

    public abstract int[] getIntArray();

    public abstract int getIntValue(int absIndex);

    public abstract int getTypeSize();

    public abstract void loadArray(int[] src, int[] shape);

    public abstract void loadArray(float[] src, int[] shape);

    public void loadArray(int[] src) { loadArray(src, shape); }

    public void loadArray(float[] src) { loadArray(src, shape); }

    public void loadBuffer(ByteBuffer source, int[] shape) {
        int size = computeFlatSize(shape);
        if (source.limit() != getTypeSize() * size) {
            throw new IllegalArgumentException("The size of byte buffer and the shape do not match.");
        }
        resize(shape);
        source.rewind();
        buffer.rewind();
        // The source bytes are copied into this buffer's own direct storage, whereas the library's
        // loadBuffer keeps a reference to the caller's ByteBuffer instead of copying it.
        buffer.put(source);
        source.rewind();
    }

    public void loadBuffer(ByteBuffer source) { loadBuffer(source, shape); }
}
