// Stand-in for the TensorFlow Lite Support Library's org.tensorflow.lite.support.common.Operator.
package org.tensorflow.lite.support.common;

public interface Operator<T> {
    T apply(T x);
}
