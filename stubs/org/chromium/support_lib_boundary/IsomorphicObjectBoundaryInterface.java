// Stand-in for AndroidX WebKit's boundary interface org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface (declaration only).
package org.chromium.support_lib_boundary;

import java.util.concurrent.Callable;

public interface IsomorphicObjectBoundaryInterface {
    Object getOrCreatePeer(Callable<Object> peerCreator);
}
