// Stand-in for the TensorFlow Lite Support Library's org.tensorflow.lite.support.image.ImageOperator.
package org.tensorflow.lite.support.image;

import org.tensorflow.lite.support.common.Operator;

public interface ImageOperator extends Operator<TensorImage> {
    @Override
    TensorImage apply(TensorImage image);
}
