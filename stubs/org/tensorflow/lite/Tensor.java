// Stand-in for TensorFlow Lite org.tensorflow.lite.Tensor: a model tensor's name, type and shape.
package org.tensorflow.lite;

public interface Tensor {
    DataType dataType();

    int numDimensions();

    int numBytes();

    int numElements();

    int[] shape();

    int[] shapeSignature();

    int index();

    String name();
}
