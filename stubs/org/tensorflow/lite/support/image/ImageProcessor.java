// Stand-in for the TensorFlow Lite Support Library's org.tensorflow.lite.support.image.ImageProcessor: runs image and tensor operators in the order added.
package org.tensorflow.lite.support.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.tensorflow.lite.support.common.Operator;
import org.tensorflow.lite.support.common.TensorOperator;

/**
 * This stub offers only process, while the library's ImageProcessor also has inverseTransform and
 * updateNumberOfRotations.
 */
public class ImageProcessor {
    private final List<Operator<TensorImage>> operatorList;

    private ImageProcessor(List<Operator<TensorImage>> operators) {
        this.operatorList = Collections.unmodifiableList(new ArrayList<>(operators));
    }

    public TensorImage process(TensorImage image) {
        for (Operator<TensorImage> operator : operatorList) {
            image = operator.apply(image);
        }
        return image;
    }

    public static class Builder {
        private final List<Operator<TensorImage>> operators = new ArrayList<>();

        public Builder() {}

        public Builder add(ImageOperator op) {
            operators.add(op);
            return this;
        }

        /** A tensor operator works on the image's tensor buffer. */
        public Builder add(TensorOperator op) {
            operators.add(image -> {
                image.load(op.apply(image.getTensorBuffer()));
                return image;
            });
            return this;
        }

        public ImageProcessor build() {
            if (operators.isEmpty()) {
                throw new IllegalStateException("No operator has been added.");
            }
            return new ImageProcessor(operators);
        }
    }
}
