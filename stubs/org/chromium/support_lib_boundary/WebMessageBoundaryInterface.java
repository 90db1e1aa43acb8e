// Stand-in for AndroidX WebKit's boundary interface org.chromium.support_lib_boundary.WebMessageBoundaryInterface (declaration only).
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebMessageBoundaryInterface extends FeatureFlagHolderBoundaryInterface {
    String getData();

    InvocationHandler getMessagePayload();

    InvocationHandler[] getPorts();
}
