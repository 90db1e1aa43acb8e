// Stand-in for TensorFlow Lite org.tensorflow.lite.gpu.CompatibilityList: whether the GPU delegate runs here (it never does on this host).
package org.tensorflow.lite.gpu;

import java.io.Closeable;

public class CompatibilityList implements Closeable {
    public CompatibilityList() {}

    public boolean isDelegateSupportedOnThisDevice() {
        return false;
    }

    @Override
    public void close() {}
}
