// Stand-in for the TensorFlow Lite Support Library's org.tensorflow.lite.support.common.TensorOperator.
package org.tensorflow.lite.support.common;

import org.tensorflow.lite.support.tensorbuffer.TensorBuffer;

public interface TensorOperator extends Operator<TensorBuffer> {
    @Override
    TensorBuffer apply(TensorBuffer input);
}
