// Stand-in for AndroidX WebKit's boundary interface org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface (declaration only).
package org.chromium.support_lib_boundary;

public interface JsReplyProxyBoundaryInterface extends IsomorphicObjectBoundaryInterface {
    void postMessage(String message);
}
